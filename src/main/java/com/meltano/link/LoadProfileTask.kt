/*
 * Fetches the profile on whatever thread runs this task and fills the wallet's coin totals, streak
 * numbers and freeze count, then plays the fragment's reveal and fade animations. A failed
 * request, an unparsable body or a missing coins object ends the task without touching the UI. The
 * streak count is put in the root view's tag before updateMilestoneBar runs, because that method
 * reads it from there.
 */
package com.meltano.link

import android.view.View
import android.widget.TextView

class LoadProfileTask(private val fragment: WalletFragment, private val view: View) : Runnable {
    override fun run() {
        val res  = fragment.apiClient.get("/api/profile")
        if (!res.ok) return
        val json = res.jsonOrNull() ?: return
        val coins  = json.optJSONObject("coins") ?: return
        // The streak object is optional: when it is absent, the current, longest and freeze values
        // each fall back to 0 and the UI is still updated.
        val streak = json.optJSONObject("streak")
        val balance   = coins.optInt("balance",         0)
        val earned    = coins.optInt("lifetime_earned",  0)
        val spent     = coins.optInt("lifetime_spent",   0)
        val current   = streak?.optInt("current",        0) ?: 0
        val longest   = streak?.optInt("longest",         0) ?: 0
        val freezes   = streak?.optInt("freeze_tokens",   0) ?: 0
        // Null once the fragment is detached (the user left the screen): nothing is left to update.
        fragment.activity?.runOnUiThread {
            // This uses the public animateCountUp overload with a prefix, so only the balance
            // counts up behind the coin icon.
            fragment.animateCountUp(view.findViewById(R.id.tvBalance), "🪙 ", balance, 800L)
            fragment.animateCountUp(view.findViewById(R.id.tvEarned),  "", earned,  700L)
            fragment.animateCountUp(view.findViewById(R.id.tvSpent),   "", spent,   700L)
            view.findViewById<TextView>(R.id.tvStreakCurrent).text  = "🔥 $current"
            view.findViewById<TextView>(R.id.tvStreakLongest).text   = "$longest"
            view.findViewById<TextView>(R.id.tvFreezeTokens).text   = "$freezes freeze tokens"
            fragment.animateHeroReveal(view.findViewById(R.id.heroCardClip))
            fragment.fadeUpDelayed(view.findViewById(R.id.streakCard), 220L)
            fragment.fadeUpDelayed(view.findViewById(R.id.tvActivityHeader), 340L)
            view.setTag(current)   // Used by milestone bar updater
            fragment.updateMilestoneBar(view)
        }
    }
}
