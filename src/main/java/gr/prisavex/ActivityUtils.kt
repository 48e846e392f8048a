/*
 * Activity helpers for runtime permissions and one shared dialog. requestPermissions uses
 * permissionGranted from the context helpers to pick one of three outcomes. showDialog fills the
 * dialog_base layout and reveals only the parts whose arguments are non-null. It then shows the
 * dialog and applies addDim and buildLayout from the dialog helpers.
 */
package gr.prisavex

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker

fun Activity.requestPermissions(
    permissions: Array<out String>,
    requestCode: Int,
    onAllowed: () -> Unit,
    onRationale: () -> Unit
) {
    // permissionGranted accepts any single granted permission, so asking for two where only one is
    // granted still calls onAllowed. Otherwise only the first permission's rationale flag decides
    // between onRationale and the system request, whose result comes back with requestCode.
    if (permissionGranted(permissions)) onAllowed()
    else if (ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            permissions[0]
        )
    ) onRationale()
    else ActivityCompat.requestPermissions(this, permissions, requestCode)
}

/**
 * On API 23 and above this compares ContextCompat's result, and below that it uses
 * PermissionChecker; either way it returns a Boolean.
 */
fun Activity.checkPermission(permissionName: String) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
       ContextCompat.checkSelfPermission(this, permissionName) == PackageManager.PERMISSION_GRANTED
    else
        PermissionChecker.checkSelfPermission(this,permissionName) == PermissionChecker.PERMISSION_GRANTED

fun Activity.showDialog(
    titleStringRes: Int? = null,
    image: Int? = null,
    message: String? = null,
    mainBtnStringRes: Int? = null,
    secondaryBtnStringRes: Int = R.string.ok,
    listenerMainBtn: (() -> Unit)? = null,
    listenerSecondaryBtn: () -> Unit = {},
    isCancelable: Boolean = false) {

    Dialog(this).apply {
        setContentView(R.layout.dialog_base)
        // Title, message and main button are made visible only when their argument is set, while
        // the image is only swapped and its visibility is left as the layout gives it.
        if (titleStringRes != null) {
            findViewById<TextView>(R.id.dialogTitle).let {
                it.visibility = View.VISIBLE
                it.setText(titleStringRes)
            }
        }
        if (image != null) findViewById<ImageView>(R.id.dialogImage).setImageResource(image)
        if (message != null) findViewById<TextView>(R.id.dialogMessage).let {
            it.visibility = View.VISIBLE
            it.text = message
        }
        if (mainBtnStringRes != null) findViewById<Button>(R.id.optionalButton).let {
            it.visibility = View.VISIBLE
            it.setText(mainBtnStringRes)
            it.isAllCaps = false
            // Each button dismisses the dialog before its listener runs.
            it.setOnClickListener {
                dismiss()
                listenerMainBtn?.invoke()
            }
        }
        // The second button is always configured, and defaults to R.string.ok with a no-op
        // listener.
        findViewById<Button>(R.id.mandatoryButton).let {
            it.setText(secondaryBtnStringRes)
            it.isAllCaps = false
            it.setOnClickListener {
                dismiss()
                listenerSecondaryBtn()
            }
        }
        // With the default false, neither back press nor an outside tap closes the dialog, so a
        // button is the only way out.
        setCancelable(isCancelable)
        show()
        addDim()
        buildLayout()
    }
}
