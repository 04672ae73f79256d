package com.meltano.link

/** Callback for AI search that intentionally does nothing. */
internal object AiSearchNoOpSecond : () -> Unit {
    /**
     * Behaves exactly like AiSearchNoOpFirst, as a separate object.
     */
    override fun invoke() {}
}
