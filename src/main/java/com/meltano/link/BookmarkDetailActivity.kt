package com.meltano.link

/** First form, so that Home can open it: The generic bookmark detail (the detail screens issue replaces it). */
class BookmarkDetailActivity : BaseActivity()
