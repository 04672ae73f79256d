package com.meltano.link

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Economy screen, page 1 of CoinDashboardActivity: every operation's earn and cost on the free and the
 * pro plan, side by side (EconomyAdapter).
 */
class EconomyFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_economy, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val apiClient = (requireActivity() as CoinDashboardActivity).sharedApiClient
        val ctx  = requireContext()
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        list.layoutManager = LinearLayoutManager(ctx)

        Thread {
            val res = apiClient.get("/api/gamification/economy")
            // On failure the table stays empty.
            val arr = (if (res.ok) res.jsonOrNull() else null)?.optJSONArray("operations") ?: return@Thread
            val items = (0 until arr.length()).map { arr.getJSONObject(it) }
            activity?.runOnUiThread {
                list.adapter = EconomyAdapter(items, ThemeManager.colorText(ctx),
                    ThemeManager.colorSub(ctx), ThemeManager.getAccentColor(ctx))
            }
        }.start()
    }
}
