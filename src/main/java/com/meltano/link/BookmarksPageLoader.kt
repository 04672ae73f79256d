/*
 * Fetches one page of up to 20 bookmarks for the current sort, search, filter and hub, and hands
 * it to HomeActivity on the UI thread. The request and JSON parsing run in invoke before
 * runOnUiThread, so it is meant to run off the main thread. Success, a non-ok response and an
 * exception each clear the filter chip, sort and swipe-refresh loading states, so no spinner is
 * left running.
 */
package com.meltano.link

import android.net.Uri
import org.json.JSONObject

internal class BookmarksPageLoader(
        private val offset: Int,
        private val activity: HomeActivity,
        private val search: String,
        private val intentParam: String,
        private val inlineParam: String,
        private val hubParam: String,
        private val replaceAll: Boolean,
        private val loadAlerts: Boolean,
        private val token: String
) : () -> Unit {
    override fun invoke() {
        try {
            // The page size is fixed at 20, and the offset and the activity's active sort order
            // are passed as given.
            var url = "/api/bookmarks?limit=20&offset=$offset&sort=${activity.activeSortOrder}"
            if (search.isNotBlank()) url += "&search=${Uri.encode(search)}"
            // Only one filter is added, in this order of precedence: shared, then tracked, then
            // reminders (read from inlineParam only), then intent. For example, intentParam "work"
            // with a blank inlineParam adds "&intent=intent-work".
            if (intentParam == "shared" || inlineParam == "shared") url += "&only_shared=true"
            else if (intentParam == "tracked" || inlineParam == "tracked")
                    url += "&tracked=true"
            else if (inlineParam == "reminders") url += "&only_reminders=true"
            else if (intentParam.isNotBlank()) url += "&intent=${Uri.encode("intent-$intentParam")}"
            // The hub parameter is added on top of whichever filter was chosen above.
            if (hubParam.isNotBlank()) url += "&hub=${Uri.encode(hubParam)}"
            val res = activity.apiClient.get(url)
            if (res.ok) {
                val json = JSONObject(res.body)
                // A missing bookmarks array counts as an empty page, and a missing total counts as
                // 0.
                val arr = json.optJSONArray("bookmarks") ?: org.json.JSONArray()
                activity.totalBookmarks = json.optInt("total", 0)
                // Only the unfiltered first page is saved as the regular bookmarks cache, so a
                // search, filter or hub view never overwrites it.
                if (offset == 0 &&
                                search.isBlank() &&
                                intentParam.isBlank() &&
                                inlineParam.isBlank() &&
                                hubParam.isBlank()
                ) activity.cacheManager.saveRegularBookmarks(json)
                // While Explore is open its first page is its data, kept for a return to the tab.
                if (offset == 0 && activity.exploreOpen) ExploreCache.set(json.put("hub", hubParam))
                // Each raw bookmark passes through applyFallbackTitle before it reaches the list.
                val items = (0 until arr.length()).map {
                    activity.applyFallbackTitle(arr.getJSONObject(it))
                }
                activity.runOnUiThread {
                    activity.clearFilterChipLoading()
                    activity.sortReloading = false
                    // With replaceAll the list becomes just this page; otherwise the page is
                    // appended to the bookmarks already held.
                    activity.regularBookmarks =
                            if (!replaceAll) activity.regularBookmarks + items else items
                    activity.mergeAndRender(replaceAll)
                    // The captioning call gets the whole list, and its callback renders again with
                    // replaceAll false, so the current list is kept.
                    activity.captionInstagramBookmarks(activity.regularBookmarks) { activity.mergeAndRender(false) }
                    activity.hubSwipeRefresh.isRefreshing = false
                    activity.swipeRefresh.isRefreshing = false
                    // Chip counts are refreshed only on a full replace, and the alert badge only
                    // when loadAlerts was requested.
                    if (replaceAll) activity.updateChipCounts()
                    if (loadAlerts) activity.loadAlertBadge(token, true)
                }
            } else activity.runOnUiThread {
                // A refused page ends the loading as a failed one does.
                activity.clearFilterChipLoading()
                activity.sortReloading = false
                activity.hubSwipeRefresh.isRefreshing = false
                activity.swipeRefresh.isRefreshing = false
            }
        } catch (e: Exception) {
            android.util.Log.e("AvanHome", "Bookmarks fetch error", e)
            activity.runOnUiThread {
                activity.clearFilterChipLoading()
                activity.sortReloading = false
                activity.hubSwipeRefresh.isRefreshing = false
                activity.swipeRefresh.isRefreshing = false
            }
        }
    }
}
