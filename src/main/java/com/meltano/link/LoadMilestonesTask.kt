package com.meltano.link

import android.view.View

/**
 * Does network work in run(), so it must run on a worker thread after the fragment's
 * onViewCreated.
 */
class LoadMilestonesTask(private val fragment: WalletFragment, private val view: View) : Runnable {
    override fun run() {
        val res  = fragment.apiClient.get("/api/coins/milestones")
        if (!res.ok) return
        val json = res.jsonOrNull() ?: return
        val arr  = json.optJSONArray("milestones") ?: return
        // A missing field reads as 0; both lists are built from the same array, so their indices
        // line up.
        val days = (0 until arr.length()).map { arr.getJSONObject(it).optInt("days_required") }
        val rewards = (0 until arr.length()).map { arr.getJSONObject(it).optInt("coin_reward_free") }
        // Both lists are set before the bar is recomputed, on the UI thread.
        // Null once the fragment is detached (the user left the screen): nothing is left to update.
        fragment.activity?.runOnUiThread {
            fragment.milestones = days
            fragment.milestoneRewardFree = rewards
            fragment.updateMilestoneBar(view)
        }
    }
}
