package com.meltano.link

/** First form, so that Home can open it: Watch detail (the detail screens issue replaces it). */
class WatchDetailActivity : BaseActivity()
