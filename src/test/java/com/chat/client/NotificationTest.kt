/*
 * Tests the background message notifications: a notification channel and a unique periodic poll
 * set up by the chat list, cancelled at logout and scheduled again after boot, and the poll
 * worker's choice of what to notify. pollState reads the states of the unique work by name, and
 * notifications lists what the shadow NotificationManager has posted. runWorker builds
 * WorkerParameters by hand and calls doWork directly, so each run is synchronous and its effects
 * can be asserted right after.
 */
package com.chat.client

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.chat.client.notification.MessageNotificationWorker
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class NotificationTest : AppTest() {

    /**
     * Everything posted so far, as recorded by Robolectric's shadow NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun pollState() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("chat_notification_poll").get()
        .map { it.state }

    /** One run of the poll worker, as WorkManager would start it. */
    private fun runWorker() {
        val executor = Executors.newSingleThreadExecutor()
        // The progress and foreground updaters return futures that are never completed; doWork is
        // called directly, not through WorkManager.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        assertEquals(ListenableWorker.Result.success(), runBlocking { MessageNotificationWorker(app, params).doWork() })
    }

    @Test
    fun chatListCreatesChannelSchedulesPollAndLogoutCancelsIt() {
        val list = chatListAs("ivan", "1234")
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("chat_messages"))
        // Exactly one unique poll exists, waiting or running.
        assertTrue(pollState().single() in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))

        list.findViewById<View>(R.id.avatarArea).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Logout must leave the unique poll cancelled.
        waitUntil("poll cancelled") { pollState() == listOf(WorkInfo.State.CANCELLED) }
    }

    @Test
    fun bootCompletedSchedulesPoll() {
        // The poll is cancelled first and the cancel awaited, so only the boot broadcast can
        // schedule it again.
        WorkManager.getInstance(app).cancelUniqueWork("chat_notification_poll").result.get()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("poll scheduled") { pollState().any { it in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING) } }
    }

    @Test
    fun workerNotifiesOnlyOtherUsersNewMessages() {
        signIn("ivan", "1234")
        val anna = Peer("anna", "teach")
        anna.call("action" to "send_message", "room_id" to 1, "message" to "До первой проверки")
        // The first run sets the starting point; a message sent before it is not notified.
        runWorker()
        assertEquals(0, notifications.size)

        anna.call("action" to "send_message", "room_id" to 1, "message" to "Занятие переносится")
        // ivan's own message in room 2 must not be notified.
        Peer("ivan", "1234").call("action" to "send_message", "room_id" to 2, "message" to "Моё сообщение")
        runWorker()
        val posted = notifications.single().extras
        assertEquals("Гитара", posted.getString(Notification.EXTRA_TITLE))
        // One notification: the chat name as title, then "sender: message" as text.
        assertEquals("Анна Сергеевна: Занятие переносится", posted.getCharSequence(Notification.EXTRA_TEXT).toString())

        runWorker()
        // A run with no newer messages posts nothing more.
        assertEquals(1, notifications.size)

        chatListAs("ivan", "1234")
        // Opening the chat list clears the posted notifications.
        assertEquals(0, notifications.size)
    }
}
