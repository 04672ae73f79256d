package com.meltano.link

/**
 * First form of the Add screen, so that Home's speed dial can open it; AddBookmarkActivity.kt (the adding
 * issue) replaces it, and this file goes.
 */
class AddBookmarkActivity : BaseActivity()
