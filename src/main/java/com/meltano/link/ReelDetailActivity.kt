package com.meltano.link

/** First form, so that Home can open it: Reel detail (the detail screens issue replaces it). */
class ReelDetailActivity : BaseActivity()
