package com.meltano.link

/** Callback for AI search that intentionally does nothing. */
internal object AiSearchNoOp : () -> Unit {
    /**
     * A singleton, so every caller shares this one stateless instance.
     */
    override fun invoke() {}
}
