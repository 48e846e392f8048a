/*
 * Context helpers for checking permissions and opening system settings screens.
 */
package gr.prisavex

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.content.ContextCompat

// True as soon as any one of the given permissions is granted.
fun Context.permissionGranted(permissions: Array<out String>) = permissions.any {
    ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
}

/**
 * The package URI is built from this app's packageName, so the settings screen opens on this app's
 * own details page.
 */
fun Context.navigateToAppSettings() = startActivity(
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    .setData(Uri.fromParts("package", packageName, null)))



/**
 * Opens the device location settings screen by calling startActivity on this context.
 */
fun Context.navigateToLocationSettings() = startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
