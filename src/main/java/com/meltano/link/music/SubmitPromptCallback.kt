package com.meltano.link.music

/** No-op callback used when submitting the prompt. */
object SubmitPromptCallback: () -> Unit {
    /**
     * Does nothing; callers that require a completion callback can pass this.
     */
    override fun invoke() {
    }
}
