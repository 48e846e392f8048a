/*
 * Shared test helpers that run the main looper, wait for work done on other threads, and read or
 * click the newest dialog that is still showing.
 */
package gr.prisavex

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds; network answers arrive on other threads. */
fun waitFor(condition: () -> Boolean) {
    // Gives up after ten seconds with an IllegalStateException reading "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(10)
    }
}

/**
 * A dismissed dialog counts as none, so tests can assert that no dialog is shown.
 */
fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Dialog.click(id: Int) {
    findViewById<View>(id).performClick()
    // Runs what the click posted before the test checks its effect.
    idle()
}
