package com.meltano.link

import org.json.JSONObject

/**
 * Passes the tapped bookmark object unchanged to the activity's openBookmarkDetail.
 */
internal class SpeedDialOpenBookmark(private val activity: HomeActivity) : (JSONObject) -> Unit {
    override fun invoke(bm: JSONObject) {
        activity.openBookmarkDetail(bm)
    }
}
