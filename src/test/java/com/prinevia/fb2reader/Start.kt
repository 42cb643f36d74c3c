package com.prinevia.fb2reader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start, not a test (a plain `mvn test` skips it): does the host's part, as Android would.
 * Builds MainActivity under Robolectric, with an ACTION_VIEW intent for -Dbook=FILE when given,
 * prints what the screen shows and saves a picture of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("book")?.let {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(it).absoluteFile))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        println("=== " + text(R.id.book_title))
        println(text(R.id.page_info))
        text(R.id.book_content).lines().take(8).forEach { println("| $it") }
        println("Toast: " + ShadowToast.getTextOfLatestToast())

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
