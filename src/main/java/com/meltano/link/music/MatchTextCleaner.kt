package com.meltano.link.music

/**
 * Lowercases, replaces every character other than Devanagari, ASCII letters,
 * digits and spaces with a space, and trims the result.
 */
object MatchTextCleaner: (String) -> String {
    /**
     * Removed characters become spaces rather than deletions: "a, b" yields "a  b".
     */
    override fun invoke(str: String): String {
        return str.lowercase()
            .replace(Regex("[^\\u0900-\\u097fa-zA-Z0-9 ]"), " ")
            .trim()
    }
}
