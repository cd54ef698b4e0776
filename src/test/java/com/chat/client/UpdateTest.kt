/*
 * Runs the app's update check against the test server. With a newer published build, the update
 * bar must show its version and changelog, and the button must enqueue the APK with
 * DownloadManager. After the completion broadcast, the app must start an ACTION_VIEW install of
 * the downloaded file. With only the server's seeded build, the bar stays hidden.
 */
package com.chat.client

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {

    @Test
    fun newerVersionShowsBarDownloadsAndInstalls() {
        server.publishUpdate(2, "1.1", "Новые темы")
        val list = chatListAs("ivan", "1234")
        val bar = list.findViewById<View>(R.id.updateBar)
        waitUntil("update bar") { bar.visibility == View.VISIBLE }
        assertEquals("Версия 1.1: Новые темы", list.findViewById<TextView>(R.id.tvUpdateInfo).text.toString())

        val button = list.findViewById<Button>(R.id.btnUpdate)
        button.performClick()
        assertFalse(button.isEnabled)
        val dm = app.getSystemService(DownloadManager::class.java)
        // Takes the id from the query's first row, which assumes the click enqueued the only
        // download.
        val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow("_id")) }
        val request = shadowOf(dm).getRequest(id)
        assertEquals(server.baseUrl + "chat_update/chat-1.1.apk", shadowOf(request).uri.toString())

        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Delivers the broadcast so the app's receiver has started the install before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(shadowOf(request).destination, install.data)
    }

    @Test
    fun sameVersionShowsNoBar() {
        val list = chatListAs("ivan", "1234")
        // About a second of idling gives the asynchronous check time to act before GONE is
        // asserted.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(View.GONE, list.findViewById<View>(R.id.updateBar).visibility)
    }
}
