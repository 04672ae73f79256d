package com.meltano.link

/**
 * Invoking this has no effect; it fills a () -> Unit slot.
 */
internal object BookmarksByFolderNoOp2 : () -> Unit { override fun invoke() {} }
