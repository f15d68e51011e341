/*
 * Shows the account screen as a fragment that inflates one of two layouts, depending on whether a
 * username is stored in preferences: a login form with Google, Facebook and email/password
 * sign-in, or a profile view with edit mode, photo change and a vCard QR code. Every sign-in path
 * goes through getUserJson, which builds the payload for the back office loginUser call. A null
 * response counts as success and leads to updateLayout, which refreshes the top bar and pops the
 * screen. The GoogleApiClient built in onCreate serves both Google sign-in and last-location
 * lookups; it is connected in onStart and disconnected in onStop. Camera, gallery and both social
 * logins return through onActivityResult, which dispatches by request code, while the shared
 * loadingBar dialog blocks input during network calls and photo uploads.
 */
package pt.aldalor.estorilopen.user_profile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.JsonObject
import com.google.zxing.WriterException
import com.microsoft.appcenter.analytics.Analytics

import java.io.File
import java.io.FileNotFoundException
import java.util.Arrays

import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.BuildConfig
import pt.aldalor.estorilopen.FONT_PATH
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.WebviewSimple

/**
 * Registers as the Google client's connection listener, but only onConnectionFailed does anything,
 * and only for one error code.
 */
class UserProfile : Fragment(), GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Holds the session: a non-empty Username picks the signed-in layout, and the profile fields,
     * picture URL and IsPublic flag shown there are all read from here.
     */
    lateinit var preferences : SharedPreferences
    lateinit var font : Typeface
    /**
     * Whichever layout onCreateView inflated; most methods reach views through it with !!, so they
     * throw if run before onCreateView has set it.
     */
    var rootView : View? = null
    /**
     * Indeterminate, non-cancelable wait dialog created at the end of onCreateView; while it is
     * still null, enableDisableLoginsButton only hides the keyboard.
     */
    private var loadingBar : ProgressDialog? = null
    /**
     * One client for Google sign-in and fused location, built in onCreate and connected only
     * between onStart and onStop.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Created by setFacebookCallback in onCreate; onActivityResult forwards Facebook request codes
     * to it.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Cached last known location, looked up only while null and permission is granted; once set,
     * it is reused for registration and login payloads without another lookup.
     */
    private var mLastLocation: Location? = null
    /**
     * MediaStore entry created by takeAPhoto for the camera to write into; it is read back under
     * REQUEST_IMAGE_CAPTURE, and its file is deleted in onDestroyView.
     */
    private var uri : Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if the fragment is not attached yet, so this relies on onCreate
        // running after attach.
        font = Typeface.createFromAsset(activity!!.assets, FONT_PATH)

        preferences = App.instance.preferences

        // Default sign-in options plus email, so the returned account carries the address that
        // handleGoogleSignInResult passes on as the login email.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        // One client carries both the sign-in API and LocationServices, so getLastLocation calls
        // elsewhere depend on the connection opened in onStart.
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(LocationServices.API)
                .build()

        // Registering here, before any view exists, means a Facebook result arriving later through
        // onActivityResult always finds a callback manager.
        setFacebookCallback()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with the Exit event sent in onDestroyView.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Login"))
        // A stored Username selects the profile layout; when the key is absent the default makes
        // this comparison fail, and the login form is built instead.
        if(preferences.getString("Username", "") != "") {
            rootView = inflater.inflate(R.layout.userprofile_loggedin, container, false)

            // setupSignedLayout receives rootView itself, so inside it the view parameter and
            // rootView refer to the same layout.
            setupSignedLayout(rootView!!)

            Utils.navigationBar(rootView!!, getString(R.string.perfil), activity!!)
        } else {
            rootView = inflater.inflate(R.layout.userprofile_login, container, false)
            // On the first inflate loadingBar is still null here, so this call only hides the
            // keyboard; the dialog is created further down.
            enableDisableLoginsButton(rootView, true)

            // Shows the wait dialog, then launches the Google account picker; the outcome comes
            // back to onActivityResult under RC_SIGN_IN.
            rootView!!.findViewById<View>(R.id.google_login).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("LoginSubmission", GOOGLE_PLUS_LOGIN_TYPE))
                    enableDisableLoginsButton(rootView, false)
                    val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                    startActivityForResult(signInIntent, RC_SIGN_IN)
                }
            })

            // Facebook login reports back through onActivityResult, which forwards to
            // callbackManager and so to FacebookLoginCallback.
            rootView!!.findViewById<View>(R.id.fb_login).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("LoginSubmission", FACEBOOK_LOGIN_TYPE))
                    enableDisableLoginsButton(rootView, false)
                    LoginManager.getInstance().logInWithReadPermissions(this@UserProfile, Arrays.asList("public_profile", "email"))
                }
            })

            val password = rootView!!.findViewById<EditText>(R.id.form_password)

            // The show/hide icon toggles this password field's visibility through a touch listener
            // bound to it.
            rootView!!.findViewById<View>(R.id.show_hide_pw).setOnTouchListener(PasswordVisibilityTouchListener(password))

            // Submit goes through checkLoginInput, which validates locally before any request is
            // made.
            rootView!!.findViewById<View>(R.id.submit).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("LoginSubmission", CUSTOM_LOGIN_TYPE))
                    checkLoginInput()
                }
            })

            // Ir para Registar
            rootView!!.findViewById<View>(R.id.register).setOnClickListener {
                goToRegisterScreen()
            }

            // Ir para Esqueci-me da password
            rootView!!.findViewById<View>(R.id.forgot_password).setOnClickListener(ForgotPasswordClickListener(this))

            // Ir para Política de privacidade
            rootView!!.findViewById<View>(R.id.private_policy).setOnClickListener {
                // The privacy policy URL comes from preferences: with no stored value a
                // not_available toast is shown; with no connection, a need_internet toast is shown
                // instead of opening the web view.
                if(preferences.getString("PARAMS_POLITICAPRIVACIDADE", "") != "") {
                    if(Utils.isOnline(activity!!)) {
                        // WebviewSimple receives its title and URL only through these arguments,
                        // under INFO_THEME and URL.
                        val webview = WebviewSimple()
                        val args = Bundle()
                        args.putString("INFO_THEME", getString(R.string.private_policy))
                        args.putString("URL", preferences.getString("PARAMS_POLITICAPRIVACIDADE", ""))
                        webview.arguments = args
                        (activity as MainActivity).performTransaction(webview)
                    } else
                        Toast.makeText(activity, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                } else
                    Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            }

            // Navigation Bar
            Utils.navigationBar(rootView!!, getString(R.string.login_label), activity!!)
        }

        // Clears FIRST_TIME whichever layout was shown, so reaching this screen once is enough.
        preferences.edit().putBoolean("FIRST_TIME", false).apply()

        // A fresh dialog is created on each onCreateView, so button clicks can only show a dialog
        // once the view has been built.
        loadingBar = ProgressDialog(activity)
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)

        return rootView
    }

    // Método que desativa os butões de Login
    fun enableDisableLoginsButton(rootView : View?, enable: Boolean) {
        // Blocks or unblocks input only through the wait dialog: false shows it with the wait
        // layout, true dismisses it if it is showing. The keyboard is hidden either way.
        Utils.hideKeyboard(activity!!)

        if(loadingBar != null) {
            if (!enable) {
                loadingBar!!.show()
                // setContentView comes after show because a ProgressDialog builds its own content
                // when first shown, which would replace a layout set earlier.
                loadingBar!!.setContentView(R.layout.wait)
            } else {
                if (loadingBar!!.isShowing)
                    loadingBar!!.dismiss()
            }
        }
    }

    /**
     * loginCustom runs only when the device is online, the email is valid and the password is
     * non-empty. Otherwise the first failing check, in that order, picks the message; offline with
     * a bad email shows only no_internet.
     */
    private fun checkLoginInput() {
        val email = rootView!!.findViewById<TextView>(R.id.form_email).text.toString()
        val password = rootView!!.findViewById<TextView>(R.id.form_password).text.toString()
        val error = rootView!!.findViewById<TextView>(R.id.error)

        if(Utils.isOnline(activity!!) && Utils.validEmail(email) && password.isNotEmpty()) {
            loginCustom(email, password, error, rootView!!)
        } else {
            if(!Utils.isOnline(activity!!))
                error.text = getString(R.string.no_internet)
            else if(!Utils.validEmail(email))
                error.text = getString(R.string.invalid_email)
            else if(password.isEmpty())
                error.text = getString(R.string.no_password)

            // The error view becomes visible only on a local validation failure; network outcomes
            // are shown by loginCustom.
            error.visibility = View.VISIBLE
        }
    }

    // Método que navega para o registo
    private fun goToRegisterScreen() {
        // Uses the cached location first, then the fused provider if fine-location permission is
        // granted; with no permission or no fix, UserRegister opens without arguments.
        if(mLastLocation == null && ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)

        val userRegister = UserRegister()
        if(mLastLocation != null) {
            val args = Bundle()
            // Coordinates travel as strings under Lat and Long; a latitude of 12.5 arrives as
            // "12.5".
            args.putString("Lat", mLastLocation!!.latitude.toString())
            args.putString("Long", mLastLocation!!.longitude.toString())
            userRegister.arguments = args
        }
        Utils.createFragment(this, userRegister)
    }

    private fun getUserJson(email: String, password: String, login_type: String, name: String, image: String?) : JsonObject {
        // Builds the login payload used by both social and custom login; any exception while
        // filling it is printed, and the partly filled object is still returned.
        val user = JsonObject()

        try {
            user.addProperty("name", name)
            user.addProperty("email", email)
            user.addProperty("password", password)
            // The notification token is read from preferences and added as JSON null when it was
            // never stored.
            user.addProperty("Device_Token", preferences.getString("NotificationCode", null))
            // picture is null for a Google account without a photo and an empty string for custom
            // login.
            user.addProperty("picture", image)
            user.addProperty("device_type", "android")
            // Employee_ID and event_id are fixed values sent with every login; updateUser sends
            // the same Employee_ID.
            user.addProperty("Employee_ID", 78)
            user.addProperty("event_id", 22)
            // True for any login_type other than custom, so Google and Facebook both send true.
            user.addProperty("social_network", login_type != CUSTOM_LOGIN_TYPE)
            user.addProperty("login_type", login_type)
            // Joins device, API level and version code with " | ", for example "MAKER MODEL
            // PRODUCT | API 28 | Code version 5".
            user.addProperty("app_version", "$device | $androidVersion | ${getVersionCode(activity!!)}")

            // Latitude and longitude are added only when a location can be found; otherwise the
            // keys are absent.
            putCoordinatesIfExists(user)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return user
    }

    // Realizar o Login com Google plus ou Facebook
    fun loginSocial(email: String, login_type: String, name: String, image: String?) {
        // Called for Google from handleGoogleSignInResult and for Facebook by
        // FacebookLoginCallback. Social accounts send the fixed PASSWORD constant in place of a
        // user password, and the wait dialog is already showing from the button click.
        val error = rootView!!.findViewById<TextView>(R.id.error)
        error.visibility = View.INVISIBLE
        // The text is preset but the view is kept invisible; outcomes of this call are reported by
        // toast only.
        error.text = getString(R.string.dados_invalidos)

        val user = getUserJson(email, PASSWORD, login_type, name, image)

        // A null response means success: a toast, then updateLayout closes the screen. Any
        // non-null response is a failure, which shows an error toast and dismisses the dialog so
        // another login can be tried.
        App.instance.backOffice.loginUser(object : Listener<Any>{
            override fun onResponse(response: Any?) {
                // isAdded guards against the fragment having been detached while the request was
                // in flight, since getString and activity would fail then.
                if(isAdded) {
                    when {
                        response == null -> {
                            Toast.makeText(activity, getString(R.string.login_efetuado), Toast.LENGTH_SHORT).show()
                            updateLayout()
                        }
                        else -> {
                            Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                            enableDisableLoginsButton(rootView, true)
                        }
                    }
                }
            }
        }, user)
    }

    // Realizar o login pelo método genérico
    private fun loginCustom(email: String, password: String, error: TextView, rootView: View) {
        // Shows the wait dialog before the request; for this login type name is sent as "android"
        // and picture as an empty string.
        enableDisableLoginsButton(rootView, false)
        error.visibility = View.INVISIBLE

        val user = getUserJson(email, password, CUSTOM_LOGIN_TYPE, "android", "")

        App.instance.backOffice.loginUser(object : Listener<Any>{
            override fun onResponse(response: Any?) {
                if(isAdded) {
                    // Dismissed directly here, so the later enableDisableLoginsButton(true) calls
                    // find it not showing and only hide the keyboard.
                    if(loadingBar != null && loadingBar!!.isShowing)
                        loadingBar!!.dismiss()
                    // Responses are matched as exact strings: one specific JSON message maps to
                    // invalid_password, "not found" to dados_invalidos, and any other non-null
                    // value to the generic error.
                    when {
                        response == null -> {
                            Toast.makeText(activity, getString(R.string.login_efetuado), Toast.LENGTH_SHORT).show()
                            updateLayout()
                        }
                        response == "{\"Message\":\"Invalid Password\"}" -> {
                            error.text = getString(R.string.invalid_password)
                            error.visibility = View.VISIBLE
                            enableDisableLoginsButton(rootView, true)
                        }
                        response == "not found" -> {
                            error.text = getString(R.string.dados_invalidos)
                            error.visibility = View.VISIBLE
                            enableDisableLoginsButton(rootView, true)
                        }
                        else -> {
                            error.text = getString(R.string.error)
                            error.visibility = View.VISIBLE
                            enableDisableLoginsButton(rootView, true)
                        }
                    }
                }
            }
        }, user)
    }

    // Metodo que coloca a latitude e a longitude no JSON
    private fun putCoordinatesIfExists(user : JsonObject) {
        // Check Permissions
        val permission = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION)
        // Only logs the permission state; the lookup below checks the permission again before
        // using it.
        Log.d(TAG, "Permissao de localização: ${permission == PackageManager.PERMISSION_GRANTED}")

        // Same lazy lookup as goToRegisterScreen; getLastLocation can still return null when the
        // provider has no recent fix, leaving the payload without coordinates.
        if(mLastLocation == null && ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)

        if(mLastLocation != null) {
            // Added as JSON numbers here, unlike the string arguments passed to UserRegister.
            user.addProperty("latitude", mLastLocation!!.latitude)
            user.addProperty("longitude", mLastLocation!!.longitude)
            Log.d(TAG, "Added last location ")
        }
    }

    // Método que coloca a informação do perfil
    private fun setupSignedLayout(view: View) {
        // The logout row doubles as the confirm button: its label reads concluir only in edit
        // mode, where a tap sends the edits through editInfo(false). With any other label the tap
        // logs out.
        rootView!!.findViewById<LinearLayout>(R.id.logout).setOnClickListener {
            val text_logout = rootView!!.findViewById<TextView>(R.id.text_logout)
            // Se estiver no Modo de Edit e quer concluir a informação
            if(text_logout.text == getString(R.string.concluir))
                editInfo(false)
            // Caso contrário, faz logout
            else
                Logout()
        }

        val editInfo = view.findViewById<LinearLayout>(R.id.editInfo)
        val editInfo_text = view.findViewById<TextView>(R.id.editInfo_text)

        // Se quer cancelar EDIT, sai do modo editar
        editInfo.setOnClickListener {
            // The edit row switches on its label: edit_information enters edit mode, and any other
            // label, cancelar in edit mode, discards changes through goBack.
            if(editInfo_text.text == getString(R.string.edit_information))
                editInfo(true)
            else
                goBack()
        }

        // Change the texts
        val username = view.findViewById<TextView>(R.id.username)
        val username_edit = view.findViewById<TextView>(R.id.usernameEdit)
        // Each stored value is copied into both the read-only and the edit view; an empty value
        // leaves both views with their layout text.
        val username_txt = preferences.getString("Username", "")
        if(username_txt!!.isNotEmpty()) {
            username.text = username_txt
            username_edit.text = username_txt
        }

        val email = view.findViewById<TextView>(R.id.email)
        val email_edit = view.findViewById<TextView>(R.id.emailEdit)
        val email_txt = preferences.getString("Email", "")
        if(email_txt!!.isNotEmpty()) {
            email.text = email_txt
            email_edit.text = email_txt
        }

        val phone = view.findViewById<TextView>(R.id.phoneNumber)
        val phone_edit = view.findViewById<TextView>(R.id.phoneNumberEdit)
        val phone_txt = preferences.getString("Phone", "")
        if(phone_txt!!.isNotEmpty()) {
            phone.text = phone_txt
            phone_edit.text = phone_txt
        }

        val traceInfo = rootView!!.findViewById<LinearLayout>(R.id.traceStatusLayout)
        val traceInfo_edit = rootView!!.findViewById<Switch>(R.id.traceSwitchEdit)
        // The switch is preset from IsPublic, defaulting to true, and stays hidden until
        // editInfo(true) reveals it.
        traceInfo_edit.isChecked = preferences.getBoolean("IsPublic", true)

        // Without HAS_NETWORKING the visibility row is hidden in both modes; with it, the
        // read-only row shows yes or no from IsPublic.
        if(BuildConfig.HAS_NETWORKING) {
            val trace_status = rootView!!.findViewById<TextView>(R.id.traceStatus)
            val isPublic = preferences.getBoolean("IsPublic", true)
            if (isPublic)
                trace_status!!.text = getString(R.string.yes)
            else
                trace_status!!.text = getString(R.string.no)

            traceInfo.visibility = View.VISIBLE
            traceInfo_edit.visibility = View.GONE
        } else {
            traceInfo.visibility = View.GONE
            traceInfo_edit.visibility = View.GONE
        }

        // Imagem do Perfil
        val userphoto = view.findViewById<ImageView>(R.id.userphoto)
        val userphoto_edit = view.findViewById<ImageView>(R.id.userphoto_edit)
        // The template drawable shows until Glide loads; fetchUserPicture also uses it as the
        // placeholder.
        userphoto.setImageResource(R.drawable.login_template)

        fetchUserPicture(userphoto)
        fetchUserPicture(userphoto_edit)

        rootView!!.findViewById<FrameLayout>(R.id.browse_photo).setOnClickListener {
            photoPickMethodDialog()
        }

        // QR Code
        val qrcode_string = "BEGIN:VCARD\nVERSION:3.0\nN:${username.text}\nTEL:${phone.text}\nEMAIL:${email.text}\nEND:VCARD"
        val qrcode_img = view.findViewById<ImageView>(R.id.qr_code)

        // A WriterException from encoding is printed and the QR image is left unset.
        try {
            qrcode_img.setImageBitmap(Utils.createQRCode(qrcode_string, activity!!))
        } catch (e : WriterException) {
            e.printStackTrace()
        }
    }

    // Dialog de choose photo into profile
    private fun photoPickMethodDialog() {
        // Create the listener
        val dialogListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                // Indexes follow dialog_array order: 0 is take_photo and 1 is choose_from_gallery.
                // The codes 11 and 12 passed here are the ones onRequestPermissionsResult reacts
                // to.
                0 -> {
                    // Change picture action
                    if(Utils.checkPhotoPermissions(this, 11)) {
                        takeAPhoto()
                    }
                }
                1 -> {
                    if(Utils.checkPhotoPermissions(this, 12)) {
                        chooseFromGallery()
                    }
                }
            }
            // Dismissed for either choice, whatever the permission check returned.
            dialog.dismiss()
        }

        // Create the array of entries to show
        val dialog_array = arrayOf(getString(R.string.take_photo), getString(R.string.choose_from_gallery))
        AlertDialog.Builder(
                activity!!
        ).setItems(dialog_array, dialogListener).show()
    }

    private fun chooseFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK)

        // Set the MIME type of intent
        galleryIntent.type = "image/*"
        startActivityForResult(galleryIntent, IMAGE_FROM_GALLERY)
    }

    private fun editInfo(startEditing: Boolean) {
        // Elements of Logout block
        val editInfo = rootView!!.findViewById<LinearLayout>(R.id.editInfo)
        // true switches every field to its edit view and relabels the two rows as cancelar and
        // concluir. false does not leave edit mode itself; it hands both the display and edit
        // views to updateUser.
        val editInfo_text = rootView!!.findViewById<TextView>(R.id.editInfo_text)
        val logout = rootView!!.findViewById<LinearLayout>(R.id.logout)
        val logout_text = rootView!!.findViewById<TextView>(R.id.text_logout)

        val userphoto = rootView!!.findViewById<ImageView>(R.id.userphoto)
        val userphoto_edit = rootView!!.findViewById<ImageView>(R.id.userphoto_edit)

        // Elements of Editar perfil block
        val username = rootView!!.findViewById<TextView>(R.id.username)
        val username_edit = rootView!!.findViewById<EditText>(R.id.usernameEdit)
        val email = rootView!!.findViewById<TextView>(R.id.email)
        val email_edit = rootView!!.findViewById<EditText>(R.id.emailEdit)
        val phone = rootView!!.findViewById<TextView>(R.id.phoneNumber)
        val phone_edit = rootView!!.findViewById<EditText>(R.id.phoneNumberEdit)
        val trace_status = rootView!!.findViewById<TextView>(R.id.traceStatus)
        val traceInfo = rootView!!.findViewById<LinearLayout>(R.id.traceStatusLayout)
        val traceInfo_edit = rootView!!.findViewById<Switch>(R.id.traceSwitchEdit)

        // Se Edição
        if(startEditing) {
            if(BuildConfig.HAS_NETWORKING) {
                traceInfo.visibility = View.GONE
                traceInfo_edit.visibility = View.VISIBLE
            } else {
                traceInfo.visibility = View.GONE
                traceInfo_edit.visibility = View.GONE
            }

            username.visibility = View.GONE
            username_edit.visibility = View.VISIBLE
            email.visibility = View.GONE
            email_edit.visibility = View.VISIBLE

            username.visibility = View.GONE
            username_edit.visibility = View.VISIBLE
            phone.visibility = View.GONE
            phone_edit.visibility = View.VISIBLE

            userphoto.visibility = View.GONE
            userphoto_edit.visibility = View.VISIBLE

            // Change to Cancel
            editInfo_text.text = resources.getString(R.string.cancelar)
            logout_text.text = resources.getString(R.string.concluir)

            // EDITING_PROFILE records edit mode in preferences; goBack sets it back to false.
            preferences.edit().putBoolean("EDITING_PROFILE", true).apply()
        } else {
            updateUser(editInfo_text, logout_text,
                    userphoto, userphoto_edit, username, username_edit,
                    email, email_edit, phone, phone_edit,
                    trace_status, traceInfo, traceInfo_edit)
        }
    }

    // Atualizar o utilizador
    fun updateUser(editInfo_text: TextView, logoutText : TextView,
                   userphoto: ImageView, userphoto_edit : ImageView,
                   username: TextView, username_edit: EditText, email: TextView,
                   email_edit: EditText, phone_number : TextView, phone_number_edit: EditText,
                   trace_status: TextView, traceInfo : LinearLayout, traceInfo_edit : Switch) {

        // Shows the wait dialog, then sends the edited name, email and phone; PICTURE is the
        // stored URL, not anything changed in this form.
        enableDisableLoginsButton(rootView, false)

        val user = JsonObject()

        try {
            user.addProperty("Email", email_edit.text.toString())
            user.addProperty("Name", username_edit.text.toString())
            user.addProperty("Employee_ID", 78)
            user.addProperty("PICTURE", preferences.getString("ProfilePicture", null))
            user.addProperty("PHONE", phone_number_edit.text.toString())
            // Taken from the switch even when HAS_NETWORKING keeps it hidden; in that case it
            // still holds the preset IsPublic value.
            user.addProperty("IS_PUBLIC", traceInfo_edit.isChecked)

            // UserUpdateListener receives this fragment together with the display and edit views
            // and both row labels for handling the reply.
            App.instance.backOffice.updateUser(user, UserUpdateListener(
                    this, traceInfo, traceInfo_edit, username, username_edit,
                    email, email_edit, phone_number, phone_number_edit,
                    userphoto, userphoto_edit, logoutText, editInfo_text, trace_status))
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    // Método de voltar atrás
    fun goBack() {
        // Elements of Edit block
        val editInfo = rootView!!.findViewById<LinearLayout>(R.id.editInfo)
        // Discards edits by copying the display text back into the edit fields and the switch back
        // to the stored IsPublic, then restores the read-only visibility and labels, reversing
        // editInfo(true).
        val editInfo_text = rootView!!.findViewById<TextView>(R.id.editInfo_text)
        val logout = rootView!!.findViewById<LinearLayout>(R.id.logout)
        val logout_text = rootView!!.findViewById<TextView>(R.id.text_logout)

        // Elements of Editar perfil block
        val username = rootView!!.findViewById<TextView>(R.id.username)
        val username_edit = rootView!!.findViewById<EditText>(R.id.usernameEdit)
        val email = rootView!!.findViewById<TextView>(R.id.email)
        val email_edit = rootView!!.findViewById<EditText>(R.id.emailEdit)
        val phone = rootView!!.findViewById<TextView>(R.id.phoneNumber)
        val phone_edit = rootView!!.findViewById<EditText>(R.id.phoneNumberEdit)
        val traceInfo_edit = rootView!!.findViewById<Switch>(R.id.traceSwitchEdit)
        val traceInfo = rootView!!.findViewById<LinearLayout>(R.id.traceStatusLayout)

        // Reset values
        traceInfo_edit.isChecked = preferences.getBoolean("IsPublic", true)
        username_edit.setText(username.text)
        email_edit.setText(email.text)
        phone_edit.setText(phone.text)

        // Mudar o texto dos butões
        editInfo_text.text = resources.getString(R.string.edit_information)
        logout_text.setText(R.string.logout)

        // Esconder os campos de edição
        if(BuildConfig.HAS_NETWORKING) {
            traceInfo_edit.visibility = View.GONE
            traceInfo.visibility = View.VISIBLE
        } else {
            traceInfo_edit.visibility = View.GONE
            traceInfo.visibility = View.GONE
        }

        username.visibility = View.VISIBLE
        username_edit.visibility = View.GONE

        email.visibility = View.VISIBLE
        email_edit.visibility = View.GONE

        phone.visibility = View.VISIBLE
        phone_edit.visibility = View.GONE

        rootView!!.findViewById<ImageView>(R.id.userphoto).visibility = View.VISIBLE
        rootView!!.findViewById<ImageView>(R.id.userphoto_edit).visibility = View.GONE

        // Sair do modo de edição
        preferences.edit().putBoolean("EDITING_PROFILE", false).apply()
    }

    fun fetchUserPicture(photo : ImageView?) {
        // Loads the stored picture URL with the template placeholder and a circular crop, keeping
        // both source and transformed data in the disk cache; photo!! requires a non-null view.
        val photourl = preferences.getString("ProfilePicture", "")
        Glide.with(this).load(photourl).apply(RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.login_template)
                        .circleCrop()
        ).into(photo!!)
    }

    // Resultados da galeria, da câmara e dos logins Google e Facebook
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Dispatches by request code: gallery and camera results feed changeUserPhoto, RC_SIGN_IN
        // is handled only when Play Services is available, and any Facebook request code goes to
        // callbackManager.
        super.onActivityResult(requestCode, resultCode, data)

        // Check if exists a photo
        if (requestCode == IMAGE_FROM_GALLERY) {
            // The gallery branch does not check resultCode; a result without a data URI is skipped
            // by these null checks.
            if (data != null && data.data != null) {
                val uri = data.data
                try {
                    // use closes the stream after decoding; when the content cannot be decoded the
                    // bitmap is null and changeUserPhoto is not called.
                    activity!!.contentResolver.openInputStream(uri!!).use { BitmapFactory.decodeStream(it) }?.let { changeUserPhoto(it) }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        } else if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            try {
                // Resolves the uri created by takeAPhoto to a file path and decodes the image the
                // camera wrote there.
                val selectedImage = BitmapFactory.decodeFile(Utils.getRealPathFromURI(uri!!, activity!!))
                changeUserPhoto(selectedImage)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        } else if (requestCode == RC_SIGN_IN && isGooglePlayServicesAvailable(activity!!)) {
            // Google Plus callback
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            // A successful result passes the account to handleGoogleSignInResult, which goes on to
            // loginSocial.
            if (result != null && result.isSuccess) {
                handleGoogleSignInResult(result.signInAccount)
            } else {
                // A cancellation, recognised by SIGN_IN_CANCELLED, only re-enables input; any
                // other failure also shows login_error and signs the Google client out.
                if(result != null && result.status.statusCode == SIGN_IN_CANCELLED) {
                    enableDisableLoginsButton(rootView, true)
                } else {
                    Toast.makeText(activity, getString(R.string.login_error), Toast.LENGTH_SHORT).show()
                    enableDisableLoginsButton(rootView, true)
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(SignOutResultCallback)
                }
            }
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // Facebook callback
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // Codes 11 and 12 match photoPickMethodDialog. A denial or any other code shows
        // permission_needed, so an unrelated permission result also shows that toast.
        if(requestCode == 11 && Utils.checkGrantedPermissions(grantResults)) {
            takeAPhoto()
        } else if(requestCode == 12 && Utils.checkGrantedPermissions(grantResults)) {
            chooseFromGallery()
        } else {
            Toast.makeText(activity!!, getString(R.string.permission_needed), Toast.LENGTH_SHORT).show()
        }
    }

    // Abrir a câmara para tirar uma foto
    fun takeAPhoto() {
        // Inserts a MediaStore image row titled with the app name, "_Photo_" and the current time
        // in milliseconds, then asks the camera to write into that uri.
        val intention = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "${getString(R.string.app_name)}_Photo_${System.currentTimeMillis()}")
        uri = activity!!.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        intention.putExtra(MediaStore.EXTRA_OUTPUT, uri)

        // The capture starts only if some activity can handle the intent; otherwise nothing
        // further happens.
        if (intention.resolveActivity(activity!!.packageManager) != null) {
            startActivityForResult(intention, REQUEST_IMAGE_CAPTURE)
        }
    }

    // Colocar a imagem nova
    @SuppressLint("All")
    private fun changeUserPhoto(selectedImage: Bitmap) {
        // Disables the browse button and shows the wait dialog before starting
        // ChangeUserPhotoTask, which receives this fragment, the button and the bitmap.
        val browse = rootView!!.findViewById<Button>(R.id.browse_photo_bt)

        browse.isEnabled = false
        enableDisableLoginsButton(rootView, false)

        ChangeUserPhotoTask(this, browse, selectedImage).execute()
    }

    private fun isGooglePlayServicesAvailable(activity: Activity): Boolean {
        // Returns false when Play Services is not ready, first showing the platform resolution
        // dialog when the error is user-resolvable; 2404 is the request code passed for that
        // dialog.
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(activity)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, 2404).show()
            }
            return false
        }
        Log.i("GoogleServices version:", "" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE)
        return true
    }

    private fun handleGoogleSignInResult(acct: GoogleSignInAccount?) {
        // The photo URL becomes a string or null, while name and email pass through !! in the log
        // lines, so both must be present for loginSocial to run.
        if (acct != null) {
            val name = acct.displayName
            val email = acct.email
            val image = if (acct.photoUrl != null) acct.photoUrl!!.toString() else null

            Log.d(TAG, "---- GOOGLE ----")
            Log.d(TAG, "Nome: " + name!!)
            Log.d(TAG, "Email: " + email!!)

            loginSocial(email, GOOGLE_PLUS_LOGIN_TYPE, name, image)
        }
    }

    private fun setFacebookCallback() {
        // Registers a fresh CallbackManager with the LoginManager singleton; onActivityResult
        // later feeds it Facebook results.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, FacebookLoginCallback(this))
    }

    //  Método de Logout
    private fun Logout() {
        // Removes each stored profile key, signs out of Facebook and Google, then leaves through
        // updateLayout; FIRST_TIME, EDITING_PROFILE, NotificationCode and the privacy URL are not
        // removed.
        preferences.edit().remove("UserId").apply()
        preferences.edit().remove("Username").apply()
        preferences.edit().remove("Email").apply()
        preferences.edit().remove("ProfilePicture").apply()
        preferences.edit().remove("Phone").apply()
        preferences.edit().remove("Option1").apply()
        preferences.edit().remove("Option2").apply()
        preferences.edit().remove("IsPublic").apply()
        preferences.edit().remove("Trace").apply()

        if (LoginManager.getInstance() != null)
            LoginManager.getInstance().logOut()

        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(LogoutResultCallback)

        Toast.makeText(activity, getString(R.string.logout_efetuado), Toast.LENGTH_SHORT).show()

        updateLayout()
    }

    /**
     * Only while attached: refreshes the top bar, dismisses the wait dialog and pops this fragment
     * with onBackPressed, which is how both successful logins and logout leave the screen.
     */
    fun updateLayout() {
        // Update Menu
        if (isAdded) {
            (activity as MainActivity).updateTopBar()
            enableDisableLoginsButton(rootView, true)
            activity!!.onBackPressed()
        }
    }

    override fun onDestroyView() {
        Log.d("ondestroy", "userprofile")
        // Closes the Enter/Exit pair opened in onCreateView.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Login"))
        // Deletes the file behind the last camera uri; only the file is deleted here, not the
        // MediaStore row.
        if(uri != null) {
            val file = File(Utils.getRealPathFromURI(uri!!, activity!!))
            file.delete()
        }
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Connected on each start so sign-in and location lookups have a live client while
        // visible.
        mGoogleApiClient!!.connect()
    }

    override fun onStop() {
        super.onStop()
        // Disconnected on stop, pairing with connect in onStart.
        mGoogleApiClient!!.disconnect()
    }

    override fun onSaveInstanceState(outState: Bundle) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Only error code 16 reacts, with an error toast and leaving the screen; other connection
        // failures are ignored.
        if (connectionResult.errorCode == 16) {
            Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
            activity!!.onBackPressed()
        }
    }

    /**
     * Both callbacks are empty; the client is used directly whenever sign-in or location is
     * needed.
     */
    override fun onConnected(bundle: Bundle?) {}
    override fun onConnectionSuspended(i: Int) {}

    // Companion Object - Static
    companion object {
        var TAG = "UserProfile"
        private var PASSWORD = "password"
        private var CUSTOM_LOGIN_TYPE = "custom"
        var FACEBOOK_LOGIN_TYPE = "facebook"
        private var GOOGLE_PLUS_LOGIN_TYPE = "google+"
        /**
         * IMAGE_FROM_GALLERY, REQUEST_IMAGE_CAPTURE and RC_SIGN_IN must differ from each other and
         * from Facebook request codes, since onActivityResult dispatches on their values.
         */
        private var IMAGE_FROM_GALLERY = 1
        private var REQUEST_IMAGE_CAPTURE = 2
        private var RC_SIGN_IN = 9001
        /**
         * Compared with the Google sign-in status code to tell a user cancellation apart from a
         * failure.
         */
        private var SIGN_IN_CANCELLED = 12501

        /**
         * Manufacturer, model and product joined by spaces, used as the first part of app_version.
         */
        val device: String
            get() = Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.PRODUCT

        /**
         * Formatted as "API " plus the SDK level, for example "API 28".
         */
        val androidVersion: String
            get() = "API " + android.os.Build.VERSION.SDK_INT

        /**
         * Returns "Code version N", or the literal string "null" when the package lookup throws
         * NameNotFoundException.
         */
        fun getVersionCode(context: Context): String {
            var code = "null"
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                code = "Code version " + pInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return code
        }
    }
}
