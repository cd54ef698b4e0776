package com.chat.client

import android.app.Application
import androidx.work.Configuration

/**
 * Lets WorkManager initialise on first use: no manifest merger adds androidx.startup's provider.
 */
class ChatApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
