/*
 * Runs the registration screen: it checks name, email and password on the device, then sends a
 * JSON registration request through the back office and reacts to the reply. onCreateView wires up
 * the submit button, the hold-to-show password control and the privacy policy link. Submit calls
 * registerUser only when the device is online and all three checks pass; otherwise it shows the
 * first failing reason. registerUser blocks the screen with a progress dialog, builds the request
 * with device details and optional coordinates from the fragment arguments, and its callback
 * closes the dialog, then either opens the user profile or shows an error. App Center events
 * record entering, submitting and leaving the screen.
 */
package pt.aldalor.estorilopen.user_profile

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.gson.JsonObject
import com.microsoft.appcenter.analytics.Analytics
import org.jetbrains.annotations.Nullable
import org.json.JSONException
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.WebviewSimple

class UserRegister : Fragment() {

    /**
     * Created in onCreateView, and while it is still null enableDisableRegisterButton does
     * nothing.
     */
    private var loadingBar: ProgressDialog? = null

    override fun onDestroyView() {
        // The exit event is recorded every time the view is destroyed, before the superclass
        // teardown runs.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Registry"))
        super.onDestroyView()
    }

    @Nullable
    override fun onCreateView(inflater: LayoutInflater, @Nullable container: ViewGroup?, @Nullable savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.userprofile_register, container, false)
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Registry"))

        val title = getString(R.string.register_label)

        Utils.navigationBar(rootView, title, activity!!)

        val btn = rootView.findViewById<View>(R.id.submit)
        btn.setOnClickListener {
            // This event is recorded on every tap, even when validation then fails.
            Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("RegistrySubmission"))
            val formName = rootView.findViewById<TextView>(R.id.form_username)
            val formEmail = rootView.findViewById<TextView>(R.id.form_email)
            val formPass = rootView.findViewById<TextView>(R.id.form_password)

            val name = formName.text.toString()
            val email = formEmail.text.toString()
            val pass = formPass.text.toString()

            // The rules are a Utils.validEmail check, a password of at least 6 characters and a
            // name of at least 3, so "ab" fails and "abc" passes.
            val emailValid = Utils.validEmail(email)
            // check on password
            val passValidation = pass.length >= 6
            // check on username
            val nameValidation = name.length >= 3

            val error = rootView.findViewById<TextView>(R.id.error)

            // The error view is hidden only after the request has been started.
            if (Utils.isOnline(activity!!) && emailValid && passValidation && nameValidation) {
                registerUser(email, name, pass, null, rootView)
                error.visibility = View.GONE
            } else {
                error.visibility = View.VISIBLE
                // Reasons are checked in a fixed order (connectivity, then name, then email, then
                // password), and only the first failure is shown; for example, offline with a
                // two-letter name shows the no-internet message.
                if (!Utils.isOnline(activity!!)) {
                    error.text = getString(R.string.no_internet)
                } else if (!nameValidation) {
                    error.text = getString(R.string.name_minimum)
                } else if (!emailValid) {
                    error.text = getString(R.string.invalid_email)
                } else {
                    error.text = getString(R.string.password_minimum)
                }
            }
        }

        // Indeterminate and non-cancelable, so the user cannot close it while a request is
        // running; only the response path dismisses it.
        loadingBar = ProgressDialog(activity)
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)

        val formPass = rootView.findViewById<EditText>(R.id.form_password)
        val showpw = rootView.findViewById<View>(R.id.show_hide_pw)
        showpw.setOnTouchListener(PasswordVisibilityTouchListener(formPass))

        val preferences = App.instance.preferences

        rootView.findViewById<View>(R.id.private_policy).setOnClickListener {
            // An unset or empty PARAMS_POLITICAPRIVACIDADE shows a not-available toast; otherwise
            // the URL opens in a WebviewSimple, but only when the device is online.
            if (preferences.getString("PARAMS_POLITICAPRIVACIDADE", "") != "") {
                if (Utils.isOnline(activity!!)) {
                    val bundle = Bundle()
                    bundle.putString("INFO_THEME", getString(R.string.private_policy))
                    bundle.putString("URL", preferences.getString("PARAMS_POLITICAPRIVACIDADE", ""))
                    val simpleFrag = WebviewSimple()
                    simpleFrag.arguments = bundle
                    (activity as MainActivity).performTransaction(simpleFrag)
                } else {
                    Toast.makeText(activity, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            }
        }

        return rootView
    }

    /**
     * rootView is used only to find the error TextView; submit
     * always passes picture as null.
     */
    private fun registerUser(email: String, name: String, password: String, picture: String?, rootView: View) {
        // The progress dialog is shown before the request is built, so it covers the whole round
        // trip until the callback.
        enableDisableRegisterButton(false)

        val loginDeviceParams = JsonObject()

        try {
            loginDeviceParams.addProperty("Email", email)
            loginDeviceParams.addProperty("Name", name)
            loginDeviceParams.addProperty("Password", password)

            loginDeviceParams.addProperty("Event_ID", 22)
            loginDeviceParams.addProperty("Picture", picture)
            loginDeviceParams.addProperty("Device_Type", "android")
            // Device_Token comes from the NotificationCode preference and is null when that was
            // never stored.
            loginDeviceParams.addProperty("Device_Token", App.instance.preferences.getString("NotificationCode", null))
            loginDeviceParams.addProperty("Employee_ID", 78)
            loginDeviceParams.addProperty("Login_Type", "custom")
            // Combines the three companion helpers, for example "<manufacturer> <model> <product>
            // | API 28 | Code version 15".
            loginDeviceParams.addProperty("App_Version", "${getDevice()} | ${getAndroidVersion()} | ${getVersionCode(activity!!)}")

            putCoordinatesIfExists(loginDeviceParams)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The password is left out of the log
        Log.d("UserRegister", "Register " + loginDeviceParams.entrySet().filter { it.key != "Password" })

        App.instance.backOffice.registerUser(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // A reply that arrives after the fragment is detached is dropped, so that
                // getString and the activity cast are never called.
                if (!isAdded) {
                    return
                }
                // Closes the progress dialog for both outcomes before the result is shown.
                enableDisableRegisterButton(true)
                // A null reply means the account was created: a toast appears and MainActivity
                // switches to the user profile.
                if (response === null) {
                    Toast.makeText(activity, getString(R.string.login_registado), Toast.LENGTH_SHORT).show()
                    (activity as MainActivity).startUserProfileFrag()
                } else {
                    val messageToBeShown =
                        if (response == "{\"Message\":\"Email already in use.\"}")
                            getString(R.string.email_already_exists)
                        else
                            getString(R.string.error)
                    val error = rootView.findViewById<TextView>(R.id.error)
                    error.text = messageToBeShown
                    error.visibility = View.VISIBLE
                }
            }
        }, loginDeviceParams)
    }


    private fun enableDisableRegisterButton(isEnabled: Boolean) {
        // The local copy gives a non-null value for the rest of the method and returns early if
        // onCreateView has not created the dialog yet.
        val loadingBar = loadingBar ?: return
        if (!isEnabled) {
            loadingBar.show()
            // The wait layout replaces the dialog's default content after it appears.
            loadingBar.setContentView(R.layout.wait)
        } else if (loadingBar.isShowing) {
            loadingBar.dismiss()
        }
    }

    private fun putCoordinatesIfExists(loginDeviceParams: JsonObject) {
        val permission = ContextCompat.checkSelfPermission(
            activity!!, Manifest.permission.ACCESS_FINE_LOCATION
        )

        // The permission result is only logged, so whether coordinates are sent depends on the
        // arguments alone.
        Log.d("UserRegister", "Permissao de localização: " + (permission == PackageManager.PERMISSION_GRANTED))

        // Lat and Long are read as strings, and a missing key yields null, which is what gets
        // added.
        if (this.arguments != null) {
            loginDeviceParams.addProperty("latitude", this.arguments!!.getString("Lat"))
            loginDeviceParams.addProperty("longitude", this.arguments!!.getString("Long"))
        }
    }

    companion object {

        /**
         * Returns "Code version N" using the package versionCode, or the literal text "null" when
         * the package lookup fails.
         */
        fun getVersionCode(context: Context): String {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return "Code version " + pInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return "null"
        }

        fun getDevice(): String {
            return Build.MANUFACTURER + " " +
                    Build.MODEL + " " +
                    Build.PRODUCT
        }

        /**
         * For example, a device on Android 9 gives "API 28".
         */
        fun getAndroidVersion(): String {
            return "API ${Build.VERSION.SDK_INT}"
        }
    }
}
