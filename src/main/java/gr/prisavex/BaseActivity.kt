/*
 * Gives every screen one call for the network error dialog with an error image.
 */
package gr.prisavex

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    fun showNetworkError() {
        showDialog(image = R.drawable.ic_error, message = getString(R.string.network_error))
    }
}
