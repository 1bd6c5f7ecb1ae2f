/*
 * Starts the app as a user does, under Robolectric: the manifest's launcher activity, agree to
 * the privacy dialog, wait out the countdown. Each screen reached is saved as a PNG under
 * target/screens and its visible texts are printed. Run it with the README's start command.
 */
package com.lornera.petmemo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Native graphics mode makes draw() render real pixels into the bitmap instead of a blank image.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartDriver {

    @Test
    fun startTheApp() {
        val context = RuntimeEnvironment.getApplication()
        // Reads the launcher activity from the manifest, so the driver follows whichever activity
        // is declared as launcher. The !! fails the run if there is none.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val launcher = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        // setup() runs create, start and resume, and by that point the privacy dialog is showing.
        val splash = Robolectric.buildActivity(launcher, launch).setup().get()

        val dialog = ShadowDialog.getLatestDialog()
        val dialogRoot = dialog.window!!.decorView
        save("1-privacy-dialog", dialogRoot)
        dialog.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        dialog.findViewById<View>(R.id.btn_agree).performClick()
        // Advancing the main looper's clock by four seconds runs the posted countdown. Under
        // Robolectric, the next activity is only recorded, not launched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

        // The recorded intent is not started for real, so the next screen is built by hand from
        // its component name and the intent itself.
        val next: Intent = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next)
            .setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        save("2-feed-tab", main.window.decorView)
    }

    /**
     * Renders at a fixed 1080 px width. Height is measured with AT_MOST, so the image is only as
     * tall as the content, up to 2340 px.
     */
    private fun save(name: String, root: View) {
        val width = 1080
        val height = 2340
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, width, root.measuredHeight)
        // The height is kept at 1 or more because a bitmap with zero height cannot be created.
        val bitmap = Bitmap.createBitmap(width, root.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the run, and mkdirs creates
        // target/screens when it is missing.
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name -> ${file.path}")
        texts(root).forEach { println("   $it") }
    }

    /**
     * Walks depth first in child order and skips hidden views together with their subtrees. Line
     * breaks become spaces, so each text prints on one line.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString().replace('\n', ' '))
        else -> emptyList()
    }
}
