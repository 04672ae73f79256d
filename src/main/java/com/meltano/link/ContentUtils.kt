/*
 * Sorts a URL into YouTube and Instagram content kinds by substring matching, and picks which
 * detail activity opens a bookmark. resolveDetailActivity checks intent tags first, in a fixed
 * priority. It falls back to URL type and source_platform only when no tag case matches.
 * isPlayable is true only for YouTube videos, YouTube shorts and Instagram reels.
 */
package com.meltano.link

import org.json.JSONObject

object ContentUtils {

    enum class ContentType {
        YOUTUBE_VIDEO, YOUTUBE_SHORT, INSTAGRAM_REEL, INSTAGRAM_POST, OTHER
    }

    fun getContentType(url: String): ContentType {
        val u = url.lowercase()
        return when {
            // Shorts are tested before the general youtube.com check because shorts URLs also
            // contain youtube.com; in the other order they would be classed as regular videos.
            // Matching looks anywhere in the lowercased text, query strings included.
            u.contains("youtube.com/shorts/") -> ContentType.YOUTUBE_SHORT
            u.contains("youtube.com") || u.contains("youtu.be") -> ContentType.YOUTUBE_VIDEO
            u.contains("instagram.com/reel/") || u.contains("instagram.com/reels/") -> ContentType.INSTAGRAM_REEL
            u.contains("instagram.com/p/") -> ContentType.INSTAGRAM_POST
            else -> ContentType.OTHER
        }
    }

    fun isPlayable(url: String): Boolean =
        when (getContentType(url)) {
            ContentType.YOUTUBE_VIDEO,
            ContentType.YOUTUBE_SHORT,
            ContentType.INSTAGRAM_REEL -> true
            else -> false
        }

    /**
     * Returns the activity class that should open a bookmark's detail page.
     */
    fun resolveDetailActivity(bm: JSONObject, url: String): Class<*> {
        // Collect tag slugs from nested tags array
        val tagSlugs = mutableSetOf<String>()
        val tagsArr = bm.optJSONArray("tags")
        if (tagsArr != null) {
            for (i in 0 until tagsArr.length()) {
                // getJSONObject throws if an element is not an object, while optString yields an
                // empty string for a missing slug.
                tagSlugs.add(tagsArr.getJSONObject(i).optString("slug"))
            }
        }

        when {
            // The order of these cases sets priority, so a bookmark tagged both intent-read and
            // intent-buy opens ReadDetailActivity. intent-revisit applies only to Instagram posts;
            // on other URLs it falls through to the next cases.
            tagSlugs.contains("intent-read")   -> return ReadDetailActivity::class.java
            tagSlugs.contains("intent-buy")    -> return ShopDetailActivity::class.java
            tagSlugs.contains("intent-reel")   -> return ReelDetailActivity::class.java
            tagSlugs.contains("intent-revisit") && getContentType(url) == ContentType.INSTAGRAM_POST ->
                return ReelDetailActivity::class.java
            // With intent-watch, an Instagram post opens BookmarkDetailActivity, whereas the
            // untagged fallback sends posts to ReelDetailActivity.
            tagSlugs.contains("intent-watch") -> {
                return when (getContentType(url)) {
                    ContentType.YOUTUBE_SHORT, ContentType.INSTAGRAM_REEL ->
                        ReelDetailActivity::class.java
                    ContentType.INSTAGRAM_POST ->
                        BookmarkDetailActivity::class.java
                    else ->
                        WatchDetailActivity::class.java
                }
            }
        }

        // Fall back to source_platform / URL
        val platform = bm.optString("source_platform", "").lowercase()
        val u = url.lowercase()
        return when (getContentType(url)) {
            ContentType.YOUTUBE_VIDEO                            -> WatchDetailActivity::class.java
            ContentType.YOUTUBE_SHORT, ContentType.INSTAGRAM_REEL,
            ContentType.INSTAGRAM_POST                           -> ReelDetailActivity::class.java
            ContentType.OTHER -> when {
                // These shop checks run only for OTHER URLs. A lowercased source_platform match or
                // a URL containing "amazon." or "flipkart." opens ShopDetailActivity; any other
                // link opens BookmarkDetailActivity.
                platform in listOf("amazon", "flipkart")                -> ShopDetailActivity::class.java
                u.contains("amazon.") || u.contains("flipkart.")        -> ShopDetailActivity::class.java
                else                                                    -> BookmarkDetailActivity::class.java
            }
        }
    }
}
