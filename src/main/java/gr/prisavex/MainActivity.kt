/*
 * Runs the panic screen, where a long tap on the panic button texts the stored call code and the
 * latest known location to the panic number. At start it asks for location permission. Once that
 * is granted, it checks the location providers and fetches a position, which onUserLocation keeps.
 * Each long tap asks for SMS permission, and the text is built and sent only in
 * onSmsPermissionGranted. smsReceiver is registered in onCreate and unregistered in onDestroy.
 */
package gr.prisavex

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.telephony.SmsManager
import android.view.View

import com.orhanobut.hawk.Hawk

class MainActivity : PermissionActivity() {

    // The last coordinates received, sent with the panic SMS
    private var location: String? = null

    private val smsReceiver = SmsReceiver(
        { showDialog(message = getString(R.string.panic_sms_sent)) },
        { showDialog(image = R.drawable.ic_error, message = getString(R.string.panic_sms_failed)) }
    )

    companion object {
        private const val ACTION_SMS_SENT = "gr.prisavex.SMS_SENT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        registerReceiver(smsReceiver, IntentFilter(ACTION_SMS_SENT))

        findViewById<PanicButton>(R.id.panicButton).setOnLongTapListener(object : PanicButton.LongTapListener {
            override fun onLongTap() = requestSmsPermission()
        })
        findViewById<View>(R.id.editButton).setOnClickListener {
            // Onboarding in edit mode returns to a new main screen, so this one closes.
            finish()
            startActivity(Intent(this, OnboardActivity::class.java).putExtra(EXTRA_EDIT, true))
        }

        requestLocationPermission()
    }

    override fun onDestroy() {
        unregisterReceiver(smsReceiver)
        super.onDestroy()
    }

    override fun onLocationPermissionGranted() {
        checkLocationProviders()
        getUserLocation()
    }

    override fun onUserLocation(lat: Double, lng: Double) {
        // For a fix of 37.98, 23.72 this gives "37.98,23.72", which goes into the SMS as is.
        location = "$lat,$lng"
    }

    override fun onSmsPermissionGranted() {
        val smsManager = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())
        // A missing call code gives an empty string, and having no fix yet gives the
        // panic_sms_no_location text. divideMessage splits the result into as many SMS parts as it
        // needs.
        val parts = smsManager.divideMessage(getString(R.string.panic_sms_text,
            Hawk.get(KEY_CALL_CODE, ""), location ?: getString(R.string.panic_sms_no_location)))
        // Each part's result is broadcast to smsReceiver, which reports once all have arrived.
        val sentIntent = PendingIntent.getBroadcast(this, 0,
            Intent(ACTION_SMS_SENT).setPackage(packageName), PendingIntent.FLAG_IMMUTABLE)
        // Set to this message's part count before sending, since the receiver counts results
        // against it. A 200-character call code, for example, needs several parts.
        smsReceiver.reset(parts.size)
        // Every part carries the same sent intent and no delivery intents are passed, so only send
        // results come back.
        smsManager.sendMultipartTextMessage(getString(R.string.panic_number), null, parts,
            ArrayList(parts.map { sentIntent }), null)
    }
}
