/*
 * Pairs a timestamp string with its label as one immutable row.
 */
package com.meltano.link

data class SkimRow(val timestamp: String, val label: String)
