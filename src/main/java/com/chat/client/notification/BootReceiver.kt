package com.chat.client.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the message poll again after a reboot; the chat list schedules it on every start.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) scheduleWorker(context)
    }

    companion object {
        /** The name ChatListActivity cancels on logout. */
        const val WORK_NAME = "chat_notification_poll"

        /**
         * KEEP leaves a poll that is already scheduled as it is, so repeated starts add none.
         */
        fun scheduleWorker(context: Context) {
            val request = PeriodicWorkRequestBuilder<MessageNotificationWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
