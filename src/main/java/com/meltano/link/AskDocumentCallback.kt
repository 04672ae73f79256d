package com.meltano.link

/**
 * Forwards the document content to the activity's question handler.
 */
class AskDocumentCallback(
    private val activity: ReaderActivity,
    private val question: String
) : (String, Int, String, String) -> Unit {
    override fun invoke(content: String, pageIndex: Int, mode: String, image: String) {
        // The question fixed at construction is passed ahead of the four values the caller
        // supplies.
        activity.askDocument(question, content, pageIndex, mode, image)
    }
}
