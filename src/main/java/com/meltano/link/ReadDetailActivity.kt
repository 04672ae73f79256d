package com.meltano.link

/** First form, so that Home can open it: Read detail (the detail screens issue replaces it). */
class ReadDetailActivity : BaseActivity()
