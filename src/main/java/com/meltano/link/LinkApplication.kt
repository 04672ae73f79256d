package com.meltano.link

import android.app.Application
import androidx.work.Configuration

/** The app: WorkManager (EnrichWorker) starts on its first use with the default configuration. */
class LinkApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
