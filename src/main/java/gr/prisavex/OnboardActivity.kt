/*
 * Collects a person's contact details and questionnaire answers, stores them in Hawk, and
 * registers, updates or deletes the matching profile on the server through a Retrofit client.
 * onCreate wires up the form: it restores saved fields, attaches error-clearing watchers, toggles
 * the questionnaire, and on the next button validates each direct TextInputLayout child of the
 * form container before updateProfile runs. Registration and edit share one path: saveContactInfo
 * writes the fields to Hawk, and createProfileRequest reads them back from Hawk, so the save must
 * come before the request. editMode, read from the launching intent, picks request type 2 over 1,
 * locks the identity fields and decides where success and back navigation lead.
 */
package gr.prisavex

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.orhanobut.hawk.Hawk

import gr.prisavex.profile.NetworkInterceptor
import gr.prisavex.profile.ProfileApi
import gr.prisavex.profile.ProfileRequest

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Screen used both for first registration and for later editing; which of the two is fixed once in
 * onCreate.
 */
class OnboardActivity : BaseActivity() {

    /**
     * Stays false until onCreate reads EXTRA_EDIT; request type, field locking, navigation and
     * error cleanup all branch on it afterwards.
     */
    private var editMode = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Hawk keys that also serve as view tags of the yes radio buttons inside
     * questionnaireContainer; saveContactInfo and loadContactInfo find the buttons by these
     * strings, so the layout tags must match them. KEY_ABUSE is not here because its button is
     * found by id.
     */
    private val yesAnswerTags = listOf(
        KEY_GUN,
        KEY_CHILDREN,
        KEY_DRUGS,
        KEY_DISORDER,
        KEY_PREGNANT
    )

    /**
     * Paired by index with requiredFieldsLayouts, ten entries each; onRestoreInstanceState gives
     * hint i to layout i, so both lists must keep the same order and length.
     */
    private val requiredHints = listOf(
        R.string.onboard_field_hint_name,
        R.string.onboard_field_hint_lastname,
        R.string.onboard_field_hint_amka,
        R.string.onboard_field_hint_msisdn,
        R.string.onboard_field_hint_address,
        R.string.onboard_field_hint_address_number,
        R.string.onboard_field_hint_postal_code,
        R.string.onboard_field_hint_doorbell_name,
        R.string.onboard_field_hint_floor,
        R.string.onboard_field_hint_taxis_code
    )

    /**
     * Layouts that isValid treats as required and that onCreate attaches error-clearing watchers
     * to.
     */
    private val requiredFieldsLayouts = listOf(
        R.id.nameFieldLayout,
        R.id.lastnameFieldLayout,
        R.id.amkaFieldLayout,
        R.id.msisdnFieldLayout,
        R.id.addressFieldLayout,
        R.id.addressNumberFieldLayout,
        R.id.postalCodeFieldLayout,
        R.id.doorbellNameFieldLayout,
        R.id.floorFieldLayout,
        R.id.taxisCodeLayout
    )


    /**
     * Created on first use, which is normally the version check at the end of onCreate, and reused
     * for every later request.
     */
    private val profileApi by lazy {
        val okClient = OkHttpClient.Builder()
            .addNetworkInterceptor(NetworkInterceptor())
            .addInterceptor(HttpLoggingInterceptor().apply {
                // Full request and response bodies, including the profile fields, are logged only
                // in debug builds.
                level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY
                else HttpLoggingInterceptor.Level.NONE
            }).build()

        val client = Retrofit.Builder()
            .client(okClient)
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(BuildConfig.BASE_URL)
            .build()

    client.create(ProfileApi::class.java)

    }


    /**
     * Hawk keys for the questionnaire answers; the first five are also the tags of the yes
     * buttons.
     */
    companion object {
        const val KEY_GUN = "key.gun"
        const val KEY_CHILDREN = "key.children"
        const val KEY_DRUGS = "key.drugs"
        const val KEY_DISORDER = "key.disorder"
        const val KEY_PREGNANT = "key.pregnant"
        const val KEY_ABUSE = "key.abuse"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboard)

        firebaseAnalytics = Firebase.analytics
        // A missing extra means registration mode.
        editMode = intent.getBooleanExtra(EXTRA_EDIT, false)
        // onDeleteComplete sets this extra when it restarts the screen after a deletion.
        if (intent.getBooleanExtra(EXTRA_SHOW_DELETION_POP_UP, false)) {
            showDeletionPopup()
        }
        // The back arrow is shown only when editing; in registration mode onBackPressed ends the
        // whole task instead.
        findViewById<ImageView>(R.id.backButton).apply {
            visibility = if (editMode) View.VISIBLE else View.GONE
            setOnClickListener { onBackPressed() }
        }

        // These "No" buttons are checked when the abuse question is answered no, so that the
        // hidden answers reset.
        val radioNoBtnsIds = listOf(
            R.id.gunNo, R.id.childrenNo,
            R.id.drugsNo, R.id.disorderNo,
            R.id.pregnantNo
        )



        // Each required field drops its error as soon as the user types in it.
        requiredFieldsLayouts.forEach { layoutId ->
            onTextChanged(findViewById(layoutId))
        }

        findViewById<TextView>(R.id.delete_btn).apply {
            setOnClickListener { showDeleteConfirmationPopUp() }
            visibility = if (!editMode) View.GONE else View.VISIBLE
        }

        initTermsPrivacyPolicy()

        // Checking abuseYes shows the questionnaire; unchecking it hides it and checks every No
        // button, so saveContactInfo later stores false for the hidden questions instead of
        // keeping earlier Yes answers. The listener is registered before loadContactInfo runs, so
        // a stored true answer also reveals the questionnaire.
        findViewById<RadioButton>(R.id.abuseYes).setOnCheckedChangeListener { _, isChecked ->
            findViewById<View>(R.id.questionnaireContainer).visibility =
                if (isChecked) View.VISIBLE
                else {
                    radioNoBtnsIds.forEach {
                        findViewById<RadioButton>(it).isChecked = true
                    }
                    View.GONE
                }
        }

        // Only the direct children of formContainer are examined. The loop does not stop at the
        // first failure, so every invalid field gets marked in one pass.
        findViewById<View>(R.id.nextButton).setOnClickListener {
            var canContinue = true
            val container: ViewGroup = findViewById(R.id.formContainer)
            for (i in 0 until container.childCount) {
                val view = container.getChildAt(i)
                // The taxis code layout is recognised by its view tag and judged by checkTaxisCode
                // instead of the empty-field check; each failure also shows an error dialog.
                if (view is TextInputLayout && view.tag == "taxisCodeLayout") {
                    if (!view.checkTaxisCode()) {
                        canContinue = false
                        showDialog(
                            image = R.drawable.ic_error,
                            message = getString(R.string.authorization_key_invalid_message),
                            secondaryBtnStringRes = R.string.ok
                        )
                    }
                } else if (view is TextInputLayout && !isValid(view)) {
                    canContinue = false
                }
            }
            // Reached only when every checked child passed.
            if (canContinue) updateProfile()
        }

        // In edit mode name, last name, AMKA and taxis code are read-only; phone, address fields
        // and answers remain editable.
        findViewById<TextInputLayout>(R.id.nameFieldLayout).isEnabled = !editMode
        findViewById<TextInputLayout>(R.id.lastnameFieldLayout).isEnabled = !editMode
        findViewById<TextInputLayout>(R.id.amkaFieldLayout).isEnabled = !editMode
        findViewById<TextInputLayout>(R.id.taxisCodeLayout).isEnabled = !editMode

        // Fills the form from Hawk after the listeners are in place; on a first run every key is
        // missing and the fields stay empty.
        loadContactInfo()

        // Sample values replace whatever loadContactInfo restored, only in registration mode and
        // only when the build flag is set.
        if (BuildConfig.AUTOFILL && !editMode) {
            findViewById<EditText>(R.id.nameField).setText("JANE")
            findViewById<EditText>(R.id.lastnameField).setText("DOE")
            findViewById<EditText>(R.id.amkaField).setText("01010100000")
            findViewById<EditText>(R.id.msisdnField).setText("300000000000")
            findViewById<EditText>(R.id.addressField).setText("Example Street")
            findViewById<EditText>(R.id.addressNumberField).setText("1")
            findViewById<EditText>(R.id.postalCodeField).setText("10000")
            findViewById<EditText>(R.id.doorbellNameField).setText("Doe")
            findViewById<EditText>(R.id.floorField).setText("4")
            findViewById<EditText>(R.id.taxisCodeField).setText("0000000")
        }

        // The version check runs asynchronously; any failure, network or parsing, is only printed
        // and the form stays usable.
        lifecycleScope.launch {
            try {


                val versions = profileApi.getVersions()

                // A mismatch in the required version shows a non-cancelable dialog whose single
                // button opens the download link and then finishes the activity, whether or not a
                // viewer was found. The recommended version is checked only when the required one
                // matches.
                if (versions.required.androidVersion != "1.0.0") {
                    showDialog(
                        R.string.onboard_outdated_required_dialog_title,
                        message = getString(R.string.onboard_outdated_required_dialog_description),
                        secondaryBtnStringRes = R.string.onboard_outdated_required_dialog_primary_button,
                        listenerSecondaryBtn = {
                            try {
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://updates.example/app_release_v1.0.0.apk")
                                )
                                // Throws ActivityNotFoundException when no app handles the link;
                                // it is caught so that finish still runs.
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                            finish()
                        },
                        isCancelable = false
                    )
                } else if (versions.recommended.androidVersion != "1.0.0") {
                    // This dialog is cancelable, and its main button has an empty listener, so the
                    // user can dismiss it and keep using the form.
                    showDialog(
                        message = getString(R.string.onboard_outdated_recommended_dialog_description),
                        mainBtnStringRes = R.string.onboard_outdated_recommended_dialog_optional_button,
                        listenerMainBtn = {},
                        secondaryBtnStringRes = R.string.onboard_outdated_recommended_dialog_primary_button,
                        listenerSecondaryBtn = {
                            try {
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://updates.example/app_release_v1.0.0.apk")
                                )
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                            finish()
                        },
                        isCancelable = true
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }





    /**
     * Builds the line as intro, terms link, separator and privacy link. Each span covers just the
     * text appended before it: its start is the current length minus the appended string's length,
     * so an intro of 20 characters followed by a terms text of 5 gives a span from 20 to 25.
     */
    private fun initTermsPrivacyPolicy() {
        val ssb = SpannableStringBuilder(getString(R.string.terms_and_privacy_policy_intro))
        ssb.append(getString(R.string.terms_button))
        ssb.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Opens a sheet only when no TermsBottomSheetFragment is attached, so repeated
                    // taps do not stack sheets. The constructor flag is true for this link and
                    // false for the privacy link.
                    val bottomSheets = supportFragmentManager.fragments.filter { it is TermsBottomSheetFragment }
                    if (bottomSheets.isEmpty()) {
                        TermsBottomSheetFragment(true).show(supportFragmentManager, null)
                    }
                }
            },
            ssb.length - getString(R.string.terms_button).length,
            ssb.length, 0
        )

        // The separator is drawn in white; it has no click handler.
        ssb.append(getString(R.string.amp))
        ssb.setSpan(
            ForegroundColorSpan(Color.WHITE), ssb.length - getString(R.string.amp).length,
            ssb.length, 0
        )

        ssb.append(getString(R.string.privacy_policy_button))
        ssb.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val bottomSheets = supportFragmentManager.fragments.filter { it is TermsBottomSheetFragment }
                    if (bottomSheets.isEmpty()) {
                        TermsBottomSheetFragment(false).show(supportFragmentManager, null)
                    }
                }
            },
            ssb.length - getString(R.string.privacy_policy_button).length,
            ssb.length, 0
        )

        findViewById<TextView>(R.id.terms).apply {
            // Without LinkMovementMethod the ClickableSpans would not receive taps.
            movementMethod = LinkMovementMethod.getInstance()
            setText(ssb, TextView.BufferType.SPANNABLE)
        }
    }



    /**
     * Shown on the fresh screen that onDeleteComplete opens after a deletion; its button has no
     * listener.
     */
    private fun showDeletionPopup() {
        showDialog(
            titleStringRes = R.string.onboard_on_delete_title,
            message = getString(R.string.onboard_on_delete_message),
            secondaryBtnStringRes = R.string.onboard_on_delete_btn
        )
    }

    /**
     * Layouts outside requiredFieldsLayouts always pass; for required ones the raw, untrimmed text
     * must be non-empty, otherwise an error is set on the EditText and false is returned.
     */
    private fun isValid(layout: TextInputLayout): Boolean {

        if(!requiredFieldsLayouts.contains(layout.id)) return true
        if(layout.editText?.text.isNullOrEmpty()) {
            layout.editText?.error = getString(R.string.field_error)
            return false
        }
        return true
    }

    /**
     * Both branches log an analytics event with the stored call code, or "0" if none, as user_id.
     * Editing leads straight to the main screen, while registration first shows the permission
     * info dialog.
     */
    private fun onboardComplete() {
        if (editMode) {
            val bundle = Bundle()
            // sendProfileToServer has stored the server's call code before calling this method.
            bundle.putString("user_id", Hawk.get(KEY_CALL_CODE, "0"))
            firebaseAnalytics.logEvent("edit_user", bundle)
            showDialog(
                titleStringRes = R.string.onboard_dialog_edit_title_success,
                message = getString(R.string.onboard_dialog_edit_message_success),
                listenerSecondaryBtn = {
                    navigateToMain()
                }
            )
        } else {
            val bundle = Bundle()
            bundle.putString("user_id", Hawk.get(KEY_CALL_CODE, "0"))
            firebaseAnalytics.logEvent("register_user", bundle)
            showDialog(
                titleStringRes = R.string.onboard_dialog_title_success,
                message = getString(R.string.onboard_dialog_message_success),
                listenerSecondaryBtn = {
                    showPermissionInfoPopUp()
                }
            )
        }
    }

    private fun showPermissionInfoPopUp() {
        showDialog(
            titleStringRes = R.string.onboard_dialog_title_permission,
            image = R.drawable.ic_permissions,
            message = getString(R.string.onboard_dialog_message_permission),
            listenerSecondaryBtn = { navigateToMain() }
        )
    }

    /**
     * Finishing first keeps onboarding out of the back stack, so back from the main screen does
     * not return here.
     */
    private fun navigateToMain() {
        finish()
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Every text is trimmed before it is stored, and the answers are stored as booleans.
     * createProfileRequest reads only Hawk, so this must run before any request is built.
     */
    private fun saveContactInfo() {
        Hawk.put(KEY_NAME, findViewById<EditText>(R.id.nameField).text.trim().toString())
        Hawk.put(KEY_LASTNAME,
            findViewById<EditText>(R.id.lastnameField).text.trim().toString())
        Hawk.put(KEY_AMKA, findViewById<EditText>(R.id.amkaField).text.trim().toString())
        Hawk.put(KEY_TAXIS_CODE,
            findViewById<EditText>(R.id.taxisCodeField).text.trim().toString())
        Hawk.put(KEY_MSISDN,
            findViewById<EditText>(R.id.msisdnField).text.trim().toString())
        Hawk.put(KEY_ADDRESS,
            findViewById<EditText>(R.id.addressField).text.trim().toString())
        Hawk.put(KEY_ADDRESS_NUMBER,
            findViewById<EditText>(R.id.addressNumberField).text.trim().toString())
        Hawk.put(KEY_POSTAL_CODE,
            findViewById<EditText>(R.id.postalCodeField).text.trim().toString())
        Hawk.put(KEY_DOORBELL_NAME,
            findViewById<EditText>(R.id.doorbellNameField).text.trim().toString())
        Hawk.put(KEY_FLOOR, findViewById<EditText>(R.id.floorField).text.trim().toString())
        Hawk.put(KEY_ABUSE, findViewById<RadioButton>(R.id.abuseYes).isChecked)
        // Each yes button is looked up by the tag equal to its Hawk key.
        yesAnswerTags.forEach { tag ->
            Hawk.put(tag,
                findViewById<View>(R.id.questionnaireContainer).findViewWithTag<RadioButton>(tag).isChecked)
        }
    }

    /**
     * Missing keys give null, which leaves the field empty.
     */
    private fun loadContactInfo() {
        findViewById<EditText>(R.id.nameField).setText(Hawk.get<String?>(KEY_NAME))
        findViewById<EditText>(R.id.lastnameField).setText(Hawk.get<String?>(KEY_LASTNAME))
        findViewById<EditText>(R.id.amkaField).setText(Hawk.get<String?>(KEY_AMKA))
        findViewById<EditText>(R.id.taxisCodeField).setText(Hawk.get<String?>(KEY_TAXIS_CODE))
        findViewById<EditText>(R.id.msisdnField).setText(Hawk.get<String?>(KEY_MSISDN))
        findViewById<EditText>(R.id.addressField).setText(Hawk.get<String?>(KEY_ADDRESS))
        findViewById<EditText>(R.id.addressNumberField).setText(Hawk.get<String?>(KEY_ADDRESS_NUMBER))
        findViewById<EditText>(R.id.postalCodeField).setText(Hawk.get<String?>(KEY_POSTAL_CODE))
        findViewById<EditText>(R.id.doorbellNameField).setText(Hawk.get<String?>(KEY_DOORBELL_NAME))
        findViewById<EditText>(R.id.floorField).setText(Hawk.get<String?>(KEY_FLOOR))
        findViewById<RadioButton>(R.id.abuseYes).isChecked = Hawk.get(KEY_ABUSE, false)
        // Individual answers are restored only when the stored abuse answer is true; otherwise the
        // questionnaire buttons keep their layout defaults.
        if (findViewById<RadioButton>(R.id.abuseYes).isChecked) {
            yesAnswerTags.forEach { tag ->
                findViewById<View>(R.id.questionnaireContainer).findViewWithTag<RadioButton>(tag)
                    .isChecked = Hawk.get(tag, false)
            }
        }
    }

    /**
     * Reports false when there is no active network at all, and otherwise the connected state of
     * the active one.
     */
    internal fun isNetworkConnected(): Boolean {
        val cm =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isConnected
    }

    private fun updateProfile() {
        val gunSelected = findViewById<RadioButton>(R.id.gunYes).isChecked
        val childrenSelected = findViewById<RadioButton>(R.id.childrenYes).isChecked
        val drugsSelected = findViewById<RadioButton>(R.id.drugsYes).isChecked
        val disorderSelected = findViewById<RadioButton>(R.id.disorderYes).isChecked
        val pregnantSelected = findViewById<RadioButton>(R.id.pregnantYes).isChecked
        val questionnaire = listOf(
            gunSelected,
            childrenSelected,
            drugsSelected,
            disorderSelected,
            pregnantSelected

        )
        // The connectivity check runs on the IO dispatcher and the rest resumes on the main
        // thread. Both buttons stay disabled until sendProfileToServer re-enables them, which it
        // does on success, rejection and exception alike.
        lifecycleScope.launch {
            if (withContext(Dispatchers.IO) { isNetworkConnected() } ) {
                disableScreen()
                // Must precede sendProfileToServer, because the request is built from Hawk rather
                // than from the views.
                saveContactInfo()
                sendProfileToServer()
            } else {
                enableScreen()
                showNetworkError()
            }
        }
    }

    /**
     * Same flow as updateProfile but without saving, since a deletion request is built entirely
     * from values already stored in Hawk.
     */
    private fun deleteProfile() {
        lifecycleScope.launch {
            if (withContext(Dispatchers.IO) { isNetworkConnected() } ) {
                disableScreen()
                deleteServerProfile()
            } else {
                enableScreen()
                showNetworkError()
            }
        }
    }

    /**
     * Only the secondary button starts the deletion.
     */
    private fun showDeleteConfirmationPopUp() {
        showDialog(
            titleStringRes = R.string.onboard_delete_confirmation_title,
            message = getString(R.string.onboard_delete_confirmation_message),
            mainBtnStringRes = R.string.onboard_delete_confirmation_secondary_btn,
            secondaryBtnStringRes = R.string.onboard_delete_confirmation_mandatory_btn,
            listenerSecondaryBtn = { deleteProfile() },
            isCancelable = true
        )
    }

    /**
     * On success every Hawk entry is wiped and onboarding restarts in registration mode. On a
     * rejection or an exception the stored data is kept, the buttons are re-enabled and an error
     * is shown.
     */
    private suspend fun deleteServerProfile() {
        try {
            // Request type 3 removes the profile on the server
            @Suppress("BlockingMethodInNonBlockingContext") val response = profileApi.uploadInfo(
                createProfileRequest(3)
            )

            if (response.isSuccess) {
                val bundle = Bundle()
                // The call code is read here because Hawk.deleteAll a few lines below removes it.
                bundle.putString("user_id", Hawk.get(KEY_CALL_CODE, "0"))
                firebaseAnalytics.logEvent("delete_user", bundle)
                enableScreen()
                Hawk.deleteAll()
                onDeleteComplete()

            } else {
                enableScreen()
                // Shows the server's own message when it sends one, otherwise a generic error.
                response.error?.let { serverError ->
                    showCorrectLanguage(serverError)
                } ?: onServerError(getString(R.string.onboard_dialog_message_profile_api_error))
            }
        } catch (e: Exception) {
            enableScreen()
            e.printStackTrace()
            onServerError(getString(R.string.onboard_dialog_message_profile_api_error))
        }
    }

    /**
     * Finishing first replaces the edit-mode screen instead of stacking a second one on top.
     */
    private fun onDeleteComplete() {
        finish()
        // This reopens onboarding in registration mode, because EXTRA_EDIT is absent. The extra
        // makes the new screen show the deletion notice.
        val intent = Intent(this, OnboardActivity::class.java)
        intent.putExtra(EXTRA_SHOW_DELETION_POP_UP, true)
        startActivity(intent)
        overridePendingTransition(R.anim.bottom_enter, R.anim.bottom_exit)
    }

    /**
     * Shared error dialog with a single OK button and no listener.
     */
    private fun onServerError(errorMessage: String) {
        showDialog(
            image = R.drawable.ic_error,
            message = errorMessage,
            secondaryBtnStringRes = R.string.ok
        )
    }


    /**
     * Sends type 1 when registering and type 2 when editing. On success the server's call code is
     * stored; createProfileRequest sends it on later edits and analytics reports it as user_id.
     */
    private suspend fun sendProfileToServer() {
        try {
            // Request type 2 updates an existing profile, 1 registers a new one
            @Suppress("BlockingMethodInNonBlockingContext") val response = profileApi.uploadInfo(
                createProfileRequest(
                    if (editMode) 2 else 1
                )
            )

            if (response.isSuccess) {
                saveContactInfo()
                enableScreen()
                // Replaces any earlier value; in edit mode this code is sent as callCode instead
                // of the taxis code.
                Hawk.put(KEY_CALL_CODE, response.callCode)
                onboardComplete()
            } else {
                // A rejected registration clears every Hawk entry, including the fields just
                // saved. A rejected edit keeps the registered profile and its call code.
                if (!editMode) Hawk.deleteAll()
                enableScreen()
                response.error?.let { serverError ->
                    showCorrectLanguage(serverError)
                } ?: onServerError(getString(R.string.onboard_dialog_message_profile_api_error))
            }
        } catch (e: Exception) {
            // An exception gets the same cleanup as a rejection: registration data is wiped, edit
            // data is kept.
            if (!editMode) Hawk.deleteAll()
            enableScreen()

            e.printStackTrace()
            onServerError(getString(R.string.onboard_dialog_message_profile_api_error))
        }
    }

    /**
     * Every field comes from Hawk, not from the views, so values not yet saved are not sent. For
     * callCode, edit mode sends the stored call code, or an empty string if none exists, while
     * registration sends the stored taxis code; for example a registration with taxis code 123
     * sends 123, and later edits send the code the server returned.
     */
    private fun createProfileRequest(requestType: Int): ProfileRequest {
        return ProfileRequest(
            abuse_history = Hawk.get(KEY_ABUSE),
            addictions = Hawk.get(KEY_DRUGS),
            address = Hawk.get(KEY_ADDRESS),
            address_number = Hawk.get(KEY_ADDRESS_NUMBER),
            amka = Hawk.get(KEY_AMKA),
            children = Hawk.get(KEY_CHILDREN),
            doorbell_name = Hawk.get(KEY_DOORBELL_NAME),
            floor = Hawk.get(KEY_FLOOR),
            gun = Hawk.get(KEY_GUN),
            mental_disorder = Hawk.get(KEY_DISORDER),
            mobile_phone = Hawk.get(KEY_MSISDN),
            name = Hawk.get(KEY_NAME),
            postal_code = Hawk.get(KEY_POSTAL_CODE),
            pregnancy = Hawk.get(KEY_PREGNANT),
            request_type = requestType,
            surname = Hawk.get(KEY_LASTNAME),
            callCode = if (editMode) {
                Hawk.get(KEY_CALL_CODE, "")
            } else {
                Hawk.get(KEY_TAXIS_CODE)
            }
        )
    }

    /**
     * Any edit clears an error shown on the layout and turns off error display, which removes the
     * space reserved for the message.
     */
    private fun onTextChanged(layout: TextInputLayout) {
        layout.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!layout.error.isNullOrBlank()) {
                    layout.error = null
                    layout.isErrorEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    // Server errors may carry a Greek and an English text separated by "|"
    private fun showCorrectLanguage(errorMessage: String) {
        // For a message such as "A | B" the split gives "A " and " B"; dropLast(1) and drop(1)
        // remove one space on each side, giving "A" and "B". A message without "|" is shown
        // unchanged, and any parts after the second are ignored.
        val parts = errorMessage.split("|")

        if (parts.size == 1) {
            onServerError(parts[0])
        } else {

            val greek: String = parts[0].dropLast(1)
            val english: String = parts[1].drop(1)

            // The Greek part is used only when the device language is Greek; any other language
            // gets the English part.
            if (Locale.getDefault().language == "el") {
                onServerError(greek)
            } else {
                onServerError(english)
            }
        }
    }

    /**
     * Editing returns to the main screen; during registration, back ends the whole task.
     */
    override fun onBackPressed() {
        if (editMode) {
            navigateToMain()
        } else {
            this.finishAndRemoveTask()
        }
    }

    /**
     * Re-sets each required layout's hint from the list with the same index.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        requiredFieldsLayouts.forEachIndexed { index, textInputLayoutId ->
            findViewById<TextInputLayout>(textInputLayoutId).hint =
                getString(requiredHints[index])
        }
    }

    /**
     * Only the next and delete buttons are toggled; the fields stay editable while a request is
     * running.
     */
    private fun enableScreen() {
        findViewById<View>(R.id.nextButton).isEnabled = true
        findViewById<View>(R.id.delete_btn).isEnabled = true
    }

    private fun disableScreen() {
        findViewById<View>(R.id.nextButton).isEnabled = false
        findViewById<View>(R.id.delete_btn).isEnabled = false
    }
}
