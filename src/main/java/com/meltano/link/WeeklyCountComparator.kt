package com.meltano.link

import org.json.JSONObject

/**
 * Orders pairs by the weekly count stored in statsJson under each pair's second value.
 */
class WeeklyCountComparator(
    private val statsJson: JSONObject,
    private val weekNum: Int,
    private val year: Int,
) : Comparator<Pair<String, String>> {
    // Descending by this week's count: the second argument is compared first.
    override fun compare(o1: Pair<String, String>, o2: Pair<String, String>): Int {
        // A pair counts 0 if it has no stats object or if its "wn"/"yr" differ from weekNum and
        // year, so counts from other weeks rank as zero.
        val secondCount = run {
            val st = statsJson.optJSONObject(o2.second)
            if (st != null && st.optInt("wn", -1) == weekNum && st.optInt("yr", -1) == year)
                st.optInt("wc", 0)
            else 0
        }
        val firstCount = run {
            val st = statsJson.optJSONObject(o1.second)
            if (st != null && st.optInt("wn", -1) == weekNum && st.optInt("yr", -1) == year)
                st.optInt("wc", 0)
            else 0
        }
        // With counts 5 for o1 and 2 for o2, compareValues(2, 5) is negative, so o1 sorts first.
        return compareValues(secondCount, firstCount)
    }
}
