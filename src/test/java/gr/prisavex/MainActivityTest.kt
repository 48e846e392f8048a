/*
 * Robolectric tests of the panic screen. setUp replaces LocationServices with a static mock whose
 * client returns a fixed fix, grants location permission and stores call code ABC, so each launch
 * goes straight to fetching a location. The panic button is held with a down event, 20 ms steps of
 * the paused main looper and an up event. What was texted is read from the shadow SmsManager's
 * last multipart send, and part results are fed back by firing its sent intents with chosen result
 * codes.
 */
package gr.prisavex

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.view.MotionEvent
import android.view.View

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import com.orhanobut.hawk.Hawk
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.isNull
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Opened in setUp and closed in tearDown, so it replaces the static calls for one test only.
     */
    private lateinit var locationServices: MockedStatic<LocationServices>
    private lateinit var activity: MainActivity
    // Google Play services' location service is not on these machines: it answers the test's fix.
    private val client = mock(FusedLocationProviderClient::class.java)
    /**
     * Texted as "37.98,23.72", the string the tests search for.
     */
    private val fix = Location("test").apply {
        latitude = 37.98
        longitude = 23.72
    }

    @Before
    fun setUp() {
        // Tasks.forResult gives an already completed task, so the cached fix is there without
        // waiting.
        `when`(client.lastLocation).thenReturn(Tasks.forResult(fix))
        locationServices = mockStatic(LocationServices::class.java)
        // Any Activity asking for a client gets the mock.
        locationServices.`when`<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(any(Activity::class.java)) }
            .thenReturn(client)
        // Location is granted for every test. SEND_SMS is granted only in the tests that need it,
        // so the others reach the permission request.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Animation frames run only as the test advances the clock
        ShadowChoreographer.setPaused(true)
        Hawk.put(KEY_CALL_CODE, "ABC")
    }

    @After
    fun tearDown() {
        // Mockito allows one static mock of a class per thread, so without this the next setUp's
        // mockStatic would fail.
        locationServices.close()
    }

    private fun launch() {
        // setup() takes the activity through create, start and resume, so the location permission
        // request has been made; idle() then runs what was posted.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun holdPanicButton(millis: Long) {
        val button = activity.findViewById<View>(R.id.panicButton)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // The button sees time pass only as the looper is stepped. For example, 5200 ms gives 260
        // steps of 20 ms, and any remainder under 20 ms is dropped.
        repeat((millis / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        // The up event's time equals millis, so the gesture spans the whole hold.
        button.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
    }

    /**
     * Gives null when nothing has been sent, which releasingBeforeFiveSecondsSendsNothing relies
     * on.
     */
    private fun sentSms() =
        shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())).lastSentMultipartTextMessageParams

    /** Reports each sent part's result, as the phone network would, from the given part on. */
    private fun reportParts(results: List<Int>, from: Int = 0) {
        // zip stops at the shorter list, so from = parts - 1 with one result fires only the last
        // part's intent. Each send carries its result code.
        sentSms().sentIntents.drop(from).zip(results).forEach { (intent, result) -> intent.send(activity, result, null) }
        idle()
    }

    @Test
    fun holdingFiveSecondsTextsCallCodeAndLocation() {
        shadowOf(app).grantPermissions(SEND_SMS)
        launch()
        // 5200 ms is just past the five-second hold that sends the text.
        holdPanicButton(5200)
        val sms = sentSms()
        assertEquals(activity.getString(R.string.panic_number), sms.destinationAddress)
        val text = sms.parts.joinToString("")
        assertTrue(text, text.contains("ABC") && text.contains("37.98,23.72"))
    }

    @Test
    fun freshFixIsTextedWhenNoneIsCached() {
        // With no cached fix the activity must ask for updates, and the captured callback then
        // delivers the fix by hand.
        `when`(client.lastLocation).thenReturn(Tasks.forResult(null))
        shadowOf(app).grantPermissions(SEND_SMS)
        launch()
        val callback = ArgumentCaptor.forClass(LocationCallback::class.java)
        // The request is made with a null looper argument, and the captor keeps the callback so
        // the test can answer it.
        verify(client).requestLocationUpdates(any(LocationRequest::class.java), callback.capture(), isNull())
        callback.value.onLocationResult(LocationResult.create(listOf(fix)))
        holdPanicButton(5200)
        val text = sentSms().parts.joinToString("")
        assertTrue(text, text.contains("37.98,23.72"))
    }

    @Test
    fun partResultsShowOneNotice() {
        shadowOf(app).grantPermissions(SEND_SMS)
        // A 200-character call code forces divideMessage to split the text, so results arrive part
        // by part.
        Hawk.put(KEY_CALL_CODE, "C".repeat(200))
        launch()
        holdPanicButton(5200)
        val parts = sentSms().parts.size
        assertTrue(parts > 1)
        // All parts but the last report OK, and no notice may show until the last one arrives.
        reportParts(List(parts - 1) { Activity.RESULT_OK })
        assertNull(latestDialog())
        reportParts(listOf(Activity.RESULT_OK), from = parts - 1)
        assertEquals(activity.getString(R.string.panic_sms_sent), latestDialog()!!.text(R.id.dialogMessage))
        latestDialog()!!.click(R.id.mandatoryButton)

        holdPanicButton(5200)
        // One failed part among OK ones gives the failure notice instead of the sent one.
        reportParts(List(parts) { if (it == 0) SmsManager.RESULT_ERROR_GENERIC_FAILURE else Activity.RESULT_OK })
        assertEquals(activity.getString(R.string.panic_sms_failed), latestDialog()!!.text(R.id.dialogMessage))
    }

    @Test
    fun releasingBeforeFiveSecondsSendsNothing() {
        shadowOf(app).grantPermissions(SEND_SMS)
        launch()
        holdPanicButton(4500)
        // Two more seconds after the release still send nothing, so releasing stops the hold
        // rather than delaying it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(sentSms())
    }

    @Test
    fun smsPermissionRationaleAndDenial() {
        // SEND_SMS is not granted here, so the long tap leads to a permission request.
        launch()
        holdPanicButton(5200)
        assertEquals(SEND_SMS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // A first denial without the rationale flag shows the rationale as a toast.
        activity.onRequestPermissionsResult(PERMISSION_CODE_SMS, arrayOf(SEND_SMS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.permission_sms_rationale), ShadowToast.getTextOfLatestToast())

        // With the rationale flag set, the next hold shows a dialog instead, and its button opens
        // the app's settings page.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(SEND_SMS, true)
        holdPanicButton(5200)
        assertEquals(activity.getString(R.string.permission_sms_rationale), latestDialog()!!.text(R.id.dialogMessage))
        latestDialog()!!.click(R.id.mandatoryButton)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun locationProvidersOffShowSettingsDialog() {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With both providers off, the provider check shows the location_disabled dialog as soon
        // as the screen launches.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        launch()
        assertEquals(activity.getString(R.string.location_disabled), latestDialog()!!.text(R.id.dialogMessage))
        latestDialog()!!.click(R.id.mandatoryButton)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun editControlOpensOnboardingInEditMode() {
        launch()
        activity.findViewById<View>(R.id.editButton).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(OnboardActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(EXTRA_EDIT, false))
    }
}
