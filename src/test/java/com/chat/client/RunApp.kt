/*
 * Launches LoginActivity through its full Robolectric lifecycle, draws its decor view into an ARGB
 * bitmap of the view's own size, writes that bitmap as a PNG and prints the server address
 * inherited from AppTest.
 */
package com.chat.client

import android.graphics.Bitmap
import android.graphics.Canvas
import com.chat.client.ui.LoginActivity
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run command (mvn -B -ntp test -Dtest=RunApp): starts the stand-in server, points the
 * app at it, launches LoginActivity on Robolectric and saves the screen as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : AppTest() {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val decor = activity.window.decorView
        // This needs the layout that setup() performs, because a zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Stand-in server at ${server.baseUrl}; screen saved to target/screen.png")
    }
}
