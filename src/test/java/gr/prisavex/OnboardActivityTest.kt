/*
 * Runs OnboardActivity under Robolectric against a local ProfileServer stub and checks the update
 * prompts, registration, editing, deletion, form rules and error dialogs. Each test starts the
 * stub in start() and opens the screen with launch or launchEdit. It then checks three places: the
 * dialog shown, the values stored in Hawk, and the JSON bodies the stub keeps in server.profiles
 * under each call code. Edit and delete tests call storeRegisteredProfile() before launchEdit, so
 * the screen finds a stored profile and the stub knows its call code.
 */
package gr.prisavex

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.webkit.WebView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.provider.FirebaseInitProvider
import com.google.gson.JsonObject
import com.orhanobut.hawk.Hawk
import java.net.URI
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ProfileServer

@RunWith(RobolectricTestRunner::class)
class OnboardActivityTest {

    /**
     * Takes its port from BuildConfig.BASE_URL. JUnit builds a new test instance per test, so each
     * test gets a fresh stub with empty profiles.
     */
    private val server = ProfileServer(URI(BuildConfig.BASE_URL).port)
    /**
     * Set only by launch; reading activity before any launch throws, because the property is
     * lateinit.
     */
    private lateinit var controller: ActivityController<OnboardActivity>
    /**
     * A getter, so after a second launch every later assertion sees the newest activity, not the
     * first one.
     */
    private val activity: OnboardActivity get() = controller.get()

    @Before
    fun start() {
        // Android creates the manifest's providers when the app starts; Robolectric leaves that to the test
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "gr.prisavex.firebaseinitprovider")
        // Started after the provider setup and before any launch, so requests made while the
        // activity is created already reach the stub.
        server.start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    private fun launch(intent: Intent = Intent()) {
        // setup() takes the activity through create, start and resume. The default empty Intent
        // opens a new registration, and each call replaces the previous controller.
        controller = Robolectric.buildActivity(OnboardActivity::class.java, intent).setup()
    }

    /**
     * EXTRA_EDIT set to true opens the edit flow, which the tests below show sends request_type 2
     * and locks the identity fields.
     */
    private fun launchEdit() = launch(Intent().putExtra(EXTRA_EDIT, true))

    private fun field(id: Int) = activity.findViewById<EditText>(id)

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Runs idle() after the click, so work the click queued is done before the caller asserts.
        idle()
    }

    /**
     * The defaults make a form that passes every rule. A test breaks one field by passing it, for
     * example floor = "" for a blank-field error or taxisCode = "123456784" for a failed check.
     * Calling it again overwrites every field.
     */
    private fun fillForm(taxisCode: String = "123456783", floor: String = "2") {
        listOf(R.id.nameField to "Jane", R.id.lastnameField to "Doe", R.id.amkaField to "01010100000",
            R.id.msisdnField to "6900000000", R.id.addressField to "Main Street",
            R.id.addressNumberField to "7", R.id.postalCodeField to "10000",
            R.id.doorbellNameField to "Doe", R.id.floorField to floor, R.id.taxisCodeField to taxisCode
        ).forEach { (id, value) -> field(id).setText(value) }
    }

    /** What Hawk and the server hold after a registration with the call code ABC. */
    private fun storeRegisteredProfile() {
        mapOf(KEY_NAME to "Jane", KEY_LASTNAME to "Doe", KEY_AMKA to "01010100000",
            KEY_MSISDN to "6900000000", KEY_ADDRESS to "Main Street", KEY_ADDRESS_NUMBER to "7",
            KEY_POSTAL_CODE to "10000", KEY_DOORBELL_NAME to "Doe", KEY_FLOOR to "2",
            KEY_TAXIS_CODE to "123456783", KEY_CALL_CODE to "ABC").forEach { (key, value) -> Hawk.put(key, value) }
        // The answer keys are read inside OnboardActivity's scope, and all six are stored as
        // false, so no questionnaire answer is set.
        OnboardActivity.run { listOf(KEY_ABUSE, KEY_GUN, KEY_CHILDREN, KEY_DRUGS, KEY_DISORDER, KEY_PREGNANT) }
            .forEach { Hawk.put(it, false) }
        // An empty entry is enough for the stub to know the call code ABC. Clearing profiles
        // afterwards makes that code unknown to it.
        server.profiles["ABC"] = JsonObject()
    }

    /**
     * Waits until the latest dialog's title equals the given string resource; dialogWithMessage
     * below does the same for the message text.
     */
    private fun dialogWithTitle(title: Int) = waitFor { latestDialog()?.text(R.id.dialogTitle) == activity.getString(title) }

    private fun dialogWithMessage(message: String) = waitFor { latestDialog()?.text(R.id.dialogMessage) == message }

    @Test
    fun requiredUpdateShowsBlockingDialogThatOpensTheUpdate() {
        server.requiredVersion = "1.1.0"
        launch()
        dialogWithTitle(R.string.onboard_outdated_required_dialog_title)
        // The required-update dialog cannot be dismissed. Its only way out opens the update link
        // and finishes the activity.
        assertFalse(shadowOf(latestDialog()).isCancelable)
        latestDialog()!!.click(R.id.mandatoryButton)
        assertEquals("https://updates.example/app_release_v1.0.0.apk", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recommendedUpdateShowsDismissableDialog() {
        server.recommendedVersion = "1.1.0"
        launch()
        dialogWithMessage(activity.getString(R.string.onboard_outdated_recommended_dialog_description))
        // Unlike the required case, this dialog can be cancelled, and its optional button closes
        // it while the activity stays open.
        assertTrue(shadowOf(latestDialog()).isCancelable)
        latestDialog()!!.click(R.id.optionalButton)
        assertNull(latestDialog())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun registerSendsFormAndAnswersThenLeadsThroughTwoDialogsToMainScreen() {
        launch()
        click(R.id.abuseYes)
        click(R.id.gunYes)
        click(R.id.drugsYes)
        fillForm()
        click(R.id.nextButton)
        dialogWithTitle(R.string.onboard_dialog_title_success)
        // The stub should now hold exactly one profile, and its key is the call code the app saved
        // in Hawk.
        val (callCode, sent) = server.profiles.entries.single()
        assertEquals(callCode, Hawk.get<String>(KEY_CALL_CODE))
        assertEquals("Jane", Hawk.get<String>(KEY_NAME))
        assertTrue(Hawk.get<Boolean>(OnboardActivity.KEY_GUN))
        assertEquals(1, sent.get("request_type").asInt)
        assertEquals("Main Street", sent.get("address").asString)
        // Expected in the order listed: abuseYes, gunYes and drugsYes give true for abuse_history,
        // gun and addictions, and the three unanswered questions give false.
        assertEquals(listOf(true, true, false, true, false, false),
            listOf("abuse_history", "gun", "children", "addictions", "mental_disorder", "pregnancy").map { sent.get(it).asBoolean })
        latestDialog()!!.click(R.id.mandatoryButton)
        // Registration shows two dialogs in a row, success and then permission, before
        // MainActivity starts.
        dialogWithTitle(R.string.onboard_dialog_title_permission)
        latestDialog()!!.click(R.id.mandatoryButton)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun answeringNoHidesAndResetsTheQuestionnaire() {
        launch()
        val questionnaire = activity.findViewById<View>(R.id.questionnaireContainer)
        assertEquals(View.GONE, questionnaire.visibility)
        click(R.id.abuseYes)
        assertEquals(View.VISIBLE, questionnaire.visibility)
        click(R.id.gunYes)
        click(R.id.pregnantYes)
        // Answering No to the first question hides the questionnaire and unchecks the answers
        // already given, here gunYes and pregnantYes.
        click(R.id.abuseNo)
        assertEquals(View.GONE, questionnaire.visibility)
        assertFalse(activity.findViewById<RadioButton>(R.id.gunYes).isChecked)
        assertFalse(activity.findViewById<RadioButton>(R.id.pregnantYes).isChecked)
    }

    @Test
    fun termsSpansOpenOneSheetAtATime() {
        launch()
        val terms = activity.findViewById<TextView>(R.id.terms)
        val spans = (terms.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        // The first two clickable spans are clicked in turn; the next lines check that only one
        // sheet is left afterwards.
        spans[0].onClick(terms)
        idle()
        spans[1].onClick(terms)
        idle()
        // single() fails unless exactly one sheet is shown
        fun shownUrl() = activity.supportFragmentManager.fragments.filterIsInstance<TermsBottomSheetFragment>().single()
            .requireView().findViewById<WebView>(R.id.webView).let { shadowOf(it).lastLoadedUrl }
        assertEquals("https://www.terms.example/terms-of-use/", shownUrl())
        // A rotated screen shows the same sheet
        controller.recreate()
        idle()
        assertEquals("https://www.terms.example/terms-of-use/", shownUrl())
    }

    @Test
    fun editSendsStoredCallCodeWithIdentityFieldsLockedAndReturnsToMain() {
        storeRegisteredProfile()
        launchEdit()
        // These identity layouts are disabled in edit mode, while the rest of the form stays
        // editable and is prefilled from Hawk.
        listOf(R.id.nameFieldLayout, R.id.lastnameFieldLayout, R.id.amkaFieldLayout, R.id.taxisCodeLayout)
            .forEach { assertFalse(activity.findViewById<View>(it).isEnabled) }
        assertEquals("Jane", field(R.id.nameField).text.toString())
        field(R.id.floorField).setText("5")
        click(R.id.nextButton)
        dialogWithTitle(R.string.onboard_dialog_edit_title_success)
        // Edits reuse the stored call code ABC and send request_type 2, where registration sends
        // 1.
        assertEquals(2, server.profiles["ABC"]!!.get("request_type").asInt)
        assertEquals("5", server.profiles["ABC"]!!.get("floor").asString)
        latestDialog()!!.click(R.id.mandatoryButton)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Back leads to the main screen too
        launchEdit()
        activity.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun deleteWipesProfileAndReopensOnboardingWithNotice() {
        storeRegisteredProfile()
        launchEdit()
        click(R.id.delete_btn)
        dialogWithTitle(R.string.onboard_delete_confirmation_title)
        latestDialog()!!.click(R.id.mandatoryButton)
        // The confirmation wipes the profile before the activity finishes, so both stores are
        // checked only once it is finishing.
        waitFor { activity.isFinishing }
        assertTrue(server.profiles.isEmpty())
        assertEquals(0L, Hawk.count())
        val next = shadowOf(activity).nextStartedActivity
        assertTrue(next.getBooleanExtra(EXTRA_SHOW_DELETION_POP_UP, false))
        // Relaunching with the intent the activity started shows the deletion notice, driven by
        // EXTRA_SHOW_DELETION_POP_UP.
        launch(next)
        dialogWithTitle(R.string.onboard_on_delete_title)
    }

    @Test
    fun formRulesStopTheRequest() {
        launch()
        fillForm(floor = "")
        click(R.id.nextButton)
        // A blank floor only sets an error on its field, and no dialog is shown.
        assertEquals(activity.getString(R.string.field_error), field(R.id.floorField).error)
        fillForm(taxisCode = "123456784")
        click(R.id.nextButton)
        dialogWithMessage(activity.getString(R.string.authorization_key_invalid_message))
        // Lets any queued work finish, so the checks below prove that no request was sent and
        // nothing was saved.
        idle()
        assertTrue(server.profiles.isEmpty())
        assertFalse(Hawk.contains(KEY_NAME))
    }

    @Test
    fun offlineShowsNetworkError() {
        launch()
        // Cleared after launch, so only the submit sees no network.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        fillForm()
        click(R.id.nextButton)
        dialogWithMessage(activity.getString(R.string.network_error))
        assertTrue(server.profiles.isEmpty())
    }

    @Test
    fun serverErrorShowsLocalePartOrGenericErrorAndClearsOnlyAFailedRegistration() {
        val locale = Locale.getDefault()
        try {
            // With ABC missing from the stub, the error text matches the default locale: English
            // for "en" and Greek for "el". The old locale is restored in finally so later tests
            // run unchanged.
            listOf("en" to "Unknown call code", "el" to "Άγνωστος κωδικός κλήσης").forEach { (language, message) ->
                Locale.setDefault(Locale(language))
                storeRegisteredProfile()
                server.profiles.clear()
                launchEdit()
                click(R.id.nextButton)
                dialogWithMessage(message)
                // The registered profile stays on the phone
                assertEquals("ABC", Hawk.get<String>(KEY_CALL_CODE))
            }
        } finally {
            Locale.setDefault(locale)
        }
        // A request that fails outright shows the generic error
        server.stop()
        launchEdit()
        click(R.id.nextButton)
        dialogWithMessage(activity.getString(R.string.onboard_dialog_message_profile_api_error))
        assertEquals("ABC", Hawk.get<String>(KEY_CALL_CODE))
        latestDialog()!!.click(R.id.mandatoryButton)
        launch()
        fillForm()
        click(R.id.nextButton)
        dialogWithMessage(activity.getString(R.string.onboard_dialog_message_profile_api_error))
        // A failed new registration, unlike a failed edit, leaves Hawk empty, even though ABC was
        // stored before.
        assertEquals(0L, Hawk.count())
    }

    @Test
    fun taxisCodeChecksum() {
        launch()
        val layout = activity.findViewById<TextInputLayout>(R.id.taxisCodeLayout)
        // Sets the field and then runs checkTaxisCode on its layout. 123456783 passes, changing
        // only its last digit fails, and six digits or a letter also fail.
        fun check(code: String) = field(R.id.taxisCodeField).setText(code).let { layout.checkTaxisCode() }
        assertTrue(check("123456783"))
        assertFalse(check("123456784"))
        assertFalse(check("123456"))
        assertFalse(check("12345A783"))
    }

    @Test
    fun autofillSettingPrefillsTheForm() {
        launch()
        // When the AUTOFILL build flag is on, the form opens with sample values. Otherwise both
        // fields start empty.
        assertEquals(if (BuildConfig.AUTOFILL) "JANE" else "", field(R.id.nameField).text.toString())
        assertEquals(if (BuildConfig.AUTOFILL) "0000000" else "", field(R.id.taxisCodeField).text.toString())
    }
}
