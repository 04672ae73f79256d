package com.meltano.link

/** First form, so that Home can open it: Shop detail (the detail screens issue replaces it). */
class ShopDetailActivity : BaseActivity()
