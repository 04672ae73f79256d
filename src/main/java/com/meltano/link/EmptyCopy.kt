/*
 * Holds a title, subtitle, footer and a list of string-string-Int triples.
 */
package com.meltano.link

import kotlin.Triple

data class EmptyCopy(
    val title: String,
    val subtitle: String,
    val bullets: List<Triple<String, String, Int>>,
    val footer: String
)
