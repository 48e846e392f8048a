/*
 * Gives subclass activities a shared way to ask for the SMS and location permissions and to get
 * one location fix. Each request passes its own code, a granted callback and a rationale callback
 * to requestPermissions. onRequestPermissionsResult routes the system's answer by that code to the
 * abstract granted hooks or to the denial toasts. getUserLocation sets up fusedLocationClient, so
 * it must run before createLocationRequest, which only it calls. It reports a cached fix at once,
 * or registers for updates that stop after the first fix, and onDestroy unregisters any callback
 * still waiting.
 */
package gr.prisavex

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.SEND_SMS
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

abstract class PermissionActivity : BaseActivity() {
    /**
     * Runs from the granted path of requestSmsPermission, or when the first SMS result entry is
     * granted.
     */
    abstract fun onSmsPermissionGranted()

    abstract fun onLocationPermissionGranted()

    /**
     * Receives the single fix from getUserLocation, either the cached last location or the first
     * update; it does nothing unless overridden.
     */
    protected open fun onUserLocation(lat: Double, lng: Double) {}

    protected fun requestSmsPermission() {
        requestPermissions(arrayOf(SEND_SMS), PERMISSION_CODE_SMS, {
            onSmsPermissionGranted()
        }, {
            onSmsShowRationale()
        })
    }

    protected fun requestLocationPermission() {
        requestPermissions(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), PERMISSION_CODE_LOCATION, {
            onLocationPermissionGranted()
        }, {
            onLocationShowRationale()
        })
    }

    /**
     * Assigned only in getUserLocation; createLocationRequest and onDestroy reach it only after
     * that call, because locationCallback stays null until then.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationRequest: LocationRequest? = null
    private var locationCallback: LocationCallback? = null

    @SuppressLint("MissingPermission")
    private fun createLocationRequest() {
        // locationRequest is never cleared, so only the first call per activity instance registers
        // updates; later calls return here even after the callback has removed itself.
        if (locationRequest != null) {
            return
        }

        locationRequest = LocationRequest.create().apply {
            // Values are in milliseconds: updates every 10 s, accepted as often as every 5 s.
            interval = 10000L
            fastestInterval = 5000L
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        // Stops listening as soon as one fix has been delivered, and hands that fix on
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult?.lastLocation?.let {
                    fusedLocationClient.removeLocationUpdates(this)
                    onUserLocation(it.latitude, it.longitude)
                }
            }
        }
        fusedLocationClient.requestLocationUpdates(locationRequest!!, locationCallback!!, null)
    }

    override fun onDestroy() {
        // Updates still waiting for a fix would keep this activity alive
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        super.onDestroy()
    }

    @SuppressLint("MissingPermission")
    protected fun getUserLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient.lastLocation.addOnSuccessListener {
            if (it == null) {
                createLocationRequest()
            } else {
                onUserLocation(it.latitude, it.longitude)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as from an interrupted request, is ignored, so neither a granted
        // hook nor a denied hook runs.
        if (grantResults.isEmpty()) {
            return
        }
        // The same codes are passed in requestSmsPermission and requestLocationPermission.
        when (requestCode) {
            PERMISSION_CODE_SMS -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onSmsPermissionGranted()
                } else {
                    onSmsPermissionDialogDenied()
                }
            }
            PERMISSION_CODE_LOCATION -> {
                // Only one of the two location permissions has to be granted: [DENIED, GRANTED]
                // (fine refused, coarse allowed) still counts as granted.
                if (grantResults.any { grantResult -> grantResult == PackageManager.PERMISSION_GRANTED }) {
                    onLocationPermissionGranted()
                } else {
                    onLocationPermissionDialogDenied()
                }
            }
        }
    }

    protected fun onLocationNotGranted() {
        requestLocationPermission()
    }

    /**
     * Shows a dialog leading to the system location settings only when neither provider is
     * enabled; it does not check permissions.
     */
    protected fun checkLocationProviders() {
        if (!isLocationAvailable()) {
            showDialog(
                null,
                null,
                getString(R.string.location_disabled),
                null,
                R.string.settings,
                null,
                { navigateToLocationSettings() },
                true
            )
        }
    }

    /**
     * Each provider check falls back to false if it throws, and location counts as available when
     * GPS or network is on; for example, GPS off and network on gives true and no dialog.
     */
    private fun isLocationAvailable(): Boolean {
        val locationManager = baseContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps_enabled = try {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) { false }
        val network_enabled = try {
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) { false }
        return gps_enabled || network_enabled
    }

    protected open fun onSmsShowRationale() {
        showDialog(
            null,
            null,
            getString(R.string.permission_sms_rationale),
            null,
            R.string.settings,
            null,
            { navigateToAppSettings() },
            true
        )
    }

    /**
     * On denial, the rationale text is shown as a toast instead of the settings dialog.
     */
    protected open fun onSmsPermissionDialogDenied() {
        Toast.makeText(this, R.string.permission_sms_rationale, Toast.LENGTH_LONG).show()
    }

    protected open fun onLocationShowRationale() {
        showDialog(
            null,
            null,
            getString(R.string.permission_location_rationale),
            null,
            R.string.settings,
            null,
            { navigateToAppSettings() },
            true
        )
    }

    protected open fun onLocationPermissionDialogDenied() {
        Toast.makeText(this, R.string.permission_location_rationale, Toast.LENGTH_LONG).show()
    }
}
