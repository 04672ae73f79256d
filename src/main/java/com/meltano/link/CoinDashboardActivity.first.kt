package com.meltano.link

/**
 * First form of the coin dashboard, so that Home's coin chip can open it; CoinDashboardActivity.kt (the
 * coins issue) replaces it, and this file goes.
 */
class CoinDashboardActivity : BaseActivity()
