/*
 * Checks that the package's launch intent targets LoginActivity and that the activity, started
 * from that intent, shows the login field and button with the progress bar hidden.
 */
package com.chat.client

import android.view.View
import org.robolectric.RuntimeEnvironment
import com.chat.client.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensLoginForm() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        // setup() takes the activity through create, start and resume, so the views are in their
        // first visible state.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.etLogin).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnLogin).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }
}
