/*
 * Collects the sent-status broadcasts of a multipart SMS and reports once, after all parts are in.
 * It calls onFail if any part's result code was not RESULT_OK, and onSuccess otherwise.
 */
package gr.prisavex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class SmsReceiver(private val onSuccess: () -> Unit, private val onFail: () -> Unit) : BroadcastReceiver() {
    private var smsParts = 0
    private var partFailed = false

    override fun onReceive(context: Context?, intent: Intent?) {
        smsParts--;
        if (resultCode != AppCompatActivity.RESULT_OK) {
            partFailed = true
        }

        if (smsParts == 0) {
            if (partFailed) {
                onFail()
            } else {
                onSuccess()
            }
        }
    }

    /**
     * Call this with the part count before each send; a report fires only when the count reaches
     * exactly zero.
     */
    fun reset(parts: Int) {
        smsParts = parts
        partFailed = false
    }
}
