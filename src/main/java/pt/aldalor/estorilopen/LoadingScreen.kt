/*
 * Runs the splash screen: it prepares stored settings, decides whether to ask before downloading
 * content, then fires a batch of back-office requests and counts their answers into a progress
 * percentage. The flow runs onCreate, then either a confirmation dialog or
 * performBackOfficeRequests, then the token callback, which shows an update dialog or calls
 * performUpdates. A shared listener then calls checkPublicity, which may show a full-screen banner
 * before startMainActivity. The success and receivedResponses atomics are shared by every request
 * callback of one round and must be reset before a retry.
 */
package pt.aldalor.estorilopen

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen._libraries.ContextWrapper

class LoadingScreen : Activity() {

    /**
     * Cleared on the first failed response; once false, the shared listener ignores every later
     * response, so one round ends in only one failure outcome.
     */
    val success = AtomicBoolean(true)
    /**
     * Counts successful responses of the current round; checkPublicity runs when it equals the
     * number of counted services.
     */
    val receivedResponses = AtomicInteger(0)
    /**
     * Set when the interstitial image is tapped, so that onResume moves on to MainActivity when
     * the user comes back from the browser.
     */
    private var bannerClick = false
    /**
     * Filled from the FIRST_TIME preference in onCreate; when true, content is downloaded and
     * failures block progress instead of being skipped.
     */
    var firstTime: Boolean = true

    /**
     * Only the presence of the key matters, not its value; startMainActivity removes it.
     */
    private val changingLanguage: Boolean
        get() = preferences.contains("ChangingLanguage")

    // Wi-FI
    private val isWifiConnected: Boolean
        get() {
            // Only the Wi-Fi network info is checked, so a device on mobile data counts as not
            // connected.
            val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            return mWifi.isConnected

        }

    private lateinit var preferences : SharedPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before checkLanguageSettings or the changingLanguage getter touch the
        // lateinit field.
        preferences = App.instance.preferences

        // Runs before the version check below, so it sees the FIRST_TIME value stored by the
        // previous launch.
        checkLanguageSettings()


        // One-time cleanup: once CLEAR_DB is stored as true, the rounds are never cleared again.
        if (!preferences.getBoolean("CLEAR_DB", false)) {
            App.instance.database.clearRounds()
            preferences.edit().putBoolean("CLEAR_DB", true).apply()
            Log.e("MARARARARARARRA", "cLEARED ROUNDS")
        }

        //CHECK VERSION CODES
        val editor = preferences.edit()
        // Example: stored 5 and installed 6 sets FIRST_TIME, so content is downloaded again after
        // an app update.
        val versionCode = preferences.getInt("VERSION_CODE", 1)
        val newVersion = Utils.getVersionCode(this)
        if (versionCode != newVersion) editor.putBoolean("FIRST_TIME", true)
        // The stored token and its date are dropped on every launch.
        editor.remove("MY_TOKEN")
        editor.remove("MY_TOKEN_DATE")
        editor.putInt("VERSION_CODE", newVersion).apply()


        val clear = preferences.getBoolean("CLEAR_DB", false)
        firstTime = preferences.getBoolean("FIRST_TIME", true)

        //SHOW KEYHASH
        printKeyHash(this)

        setContentView(R.layout.splashscreen)


        // Needs download and no Wi-Fi shows the Wi-Fi warning; needs download on Wi-Fi shows the
        // download notice. Otherwise requests start at once. Both dialogs continue through
        // performBackOfficeRequests(true).
        if (!isWifiConnected && (firstTime || changingLanguage)) { // Not connected to Wi-Fi and content has to be downloaded
            showDialogBeforeContinuing(getString(R.string.wifi_is_recommended))
        }
        else {
            if(!firstTime && !changingLanguage) {
                performBackOfficeRequests(true)
            }
            else showDialogBeforeContinuing(getString(R.string.content_will_be_downloaded))
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Reads App.instance.preferences directly because attachBaseContext runs before onCreate
        // assigns the preferences field.
        val locale = Locale(App.instance.preferences.getString("Language", "pt"))
        super.attachBaseContext(ContextWrapper.wrap(newBase, locale))
    }

    /**
     * Empty body, so the back key does nothing while loading.
     */
    override fun onBackPressed() {
        // Avoid leaving the loading screen
    }

    override fun onResume() {
        super.onResume()
        if(bannerClick) {
            startMainActivity()
        }
    }

    // Check if the language settings are defined
    private fun checkLanguageSettings() {
        val locale: Locale = Locale.getDefault()
        // A stored language wins; the device language is used only when none is stored yet.
        var language : String? =  preferences.getString("Language", locale.language)

        // Stores the device language and screen size only while FIRST_TIME is still true.
        if (preferences.getBoolean("FIRST_TIME", true)) { //store the original language of the phone
            preferences.edit().putString("LanguageOriginal", language).apply()
            getScreenMetrics()
        }

        // Example: a device language of "fr" is stored as "en", while a stored "es" is kept.
        if(language != "pt" && language != "en" && language != "es") //This means that the phone language is not set in pt, en or es, so the default is English
            language = "en"
        preferences.edit().putString("Language", language).apply()
    }


    private fun getScreenMetrics() {
        val dm = DisplayMetrics()
        // Reads the default display size in pixels into dm.
        windowManager.defaultDisplay.getMetrics(dm)
        val height = dm.heightPixels
        val width = dm.widthPixels
        preferences.edit().putInt("SCREEN_HEIGHT", height).apply()
        preferences.edit().putInt("SCREEN_WIDTH", width).apply()
    }


    @SuppressLint("StaticFieldLeak")
    private fun performBackOfficeRequests(showUpdate : Boolean) {

        // Counts only requests that report to the shared listener: publicity, subcategories and
        // infos per theme, then calendar, interest points and params. Example: 3 themes gives
        // 3*2+4 = 10.
        val listOfThemes = BuildConfig.THEMES_ARRAY_NOT_PARSED
        val numberOfServices = (listOfThemes.size * 2) + 4
        Log.d("Loading", "Num of services needed: " + numberOfServices.toString())

        val progressBar = findViewById(R.id.loading) as ProgressBar
        progressBar.visibility = View.VISIBLE

        // The percentage text is shown only when content is being downloaded.
        if(firstTime || changingLanguage) {
            val progress = findViewById(R.id.downloading_progress) as TextView
            progress.visibility = View.VISIBLE
        }

        val listener : Listener<Any> = object : Listener<Any> {
            override fun onResponse(response: Any?) {

                if(success.get()) {
                    if (response==null) { //response = null means it worked well
                        // Example: with 10 services, the third success shows 30%; the value is
                        // capped at 100.
                        var progress = ((receivedResponses.incrementAndGet().toFloat()/numberOfServices)*100).toInt()
                        if (progress > 100) progress = 100
                        val view = findViewById(R.id.downloading_progress) as TextView
                        view.text = "$progress%"

                        // Reached on the callback's thread; checkPublicity itself moves the banner
                        // UI onto the UI thread.
                        if (receivedResponses.get() == numberOfServices) {
                            checkPublicity()
                        }
                    }
                    else { //response = not null means it worked wrong
                        // A returning user goes on with existing data, while a first run or
                        // language change needs the content and gets the retry dialog.
                        if(!firstTime && !preferences.contains("ChangingLanguage")) {
                            success.set(false)
                            checkPublicity()
                        }
                        else {
                            success.set(false)
                            runOnUiThread { showErrorLoadingDialog() }
                        }
                    }
                    Log.d("Loading", "Num of services received: " + receivedResponses.get())
                }
            }
        }

        val backOffice = App.instance.backOffice
        // Not passed a listener, so it is not part of numberOfServices.
        backOffice.getStoreLink() //just get, do not wait for its response

        //CHECK IF AN UPDATE IS NEEDED
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isFinishing) return
                // If the answer is not an Int, the last stored priority is used.
                var update = preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
                if(response != null && response is Int) {
                    update = response
                    preferences.edit().putInt("UPDATE_PRIORITY", update).apply()
                }

                // showUpdate is false on the path that continues from the normal update dialog, so
                // that dialog is not shown twice. showUpdateDialog returns false only for
                // UPDATE_DISABLED.
                if(update == UPDATE_DISABLED || !showUpdate) performUpdates(listOfThemes, listener)
                else if (!showUpdateDialog(update)) performUpdates(listOfThemes, listener)
            }
        })

        // Deletes unused images off the main thread while the requests are running.
        val deleteUnecessary = object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                App.instance.database.clearUnusedImages()
                return null
            }
        }
        deleteUnecessary.execute()
    }

    /**
     * Issues every counted request with the same listener; they may complete in any order, and
     * only their count matters.
     */
    fun performUpdates(listOfThemes: Array<String>, listener: Listener<Any>) {
        val backOffice = App.instance.backOffice
        backOffice.getPublicity(listener, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        for (theme in listOfThemes) {
            backOffice.getSubcategories(listener, theme, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
            backOffice.getInfos(listener, theme, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        }
        backOffice.getCalendar(listener, BackOffice.FIRST_PAGE, BackOffice.RECORDS, true)
        backOffice.getInterestPoints(listener, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        backOffice.getParamsItem(listener)


        if (FirebaseInstanceId.getInstance() != null) { // send the notification token to the back office
            // The success listener is bound to this activity, and it stores and posts the token
            // only when one is present.
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(this) { instanceIdResult ->
                val newToken = instanceIdResult?.token
                if (newToken != null) {
                    Log.d("NOTIFICATIONS", newToken)
                    App.instance.preferences.edit().putString("NotificationCode", newToken).apply()
                    App.instance.backOffice.postNotificationToken(newToken)
                }
            }
        }

        if(firstTime)
            // On a first run, LastHighlights is set from LastInfoNoticias, or from the fixed
            // default if that is missing.
            preferences.edit().putString("LastHighlights", preferences.getString("LastInfoNoticias", "2004-02-11T00:00:00.000Z")).apply()

        // Check if the user has favorites
        val userId = preferences.getInt("UserId", -1)
        // -1 means no user id is stored; the likes request is not counted in the progress.
        if(userId != -1) backOffice.getUserLikes(userId)

    }


    //determine which interstitial publicity should be shown
    fun checkPublicity () {

        val list : List<Publicity> = App.instance.database.queryForActivePublicityWithType(PUB_INTERSTITIAL, -1L)
        if (list.isEmpty())
            startMainActivity()
        else { //Multiple interstitial banners alternate their order turn
            // Example: with 2 active banners and INTER_ORDER at 2, the counter resets to 0 and
            // list[0] is shown; showFullScreenBanner then raises it to 1.
            if(list.size <= preferences.getInt("INTER_ORDER", 0)) //this means the counter is out of bounds, reset!
                preferences.edit().putInt("INTER_ORDER", 0).apply()

            val publicity =  list[preferences.getInt("INTER_ORDER", 0)]
            runOnUiThread {
                showFullScreenBanner(publicity)
            }
        }
    }

    // StartMainActivity
    private fun startMainActivity() {
        // Clears the flag so that the next launch is not treated as a language change.
        preferences.edit().remove("ChangingLanguage").apply()
        val startIntent = Intent(this@LoadingScreen, MainActivity::class.java)
        // Forwards any extras this activity was started with to MainActivity.
        if(intent != null) {
            if(intent.extras != null) {
                startIntent.putExtras(intent.extras!!)
            }
        }
        startActivity(startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        // Finishing removes the splash screen from the back stack.
        finish()
    }

    // SHOW DIALOGS
    fun showErrorLoadingDialog () {

        val listener = DialogInterface.OnClickListener { dialog, id ->
            when (id) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Both atomics are reset before retrying; otherwise the listener would keep
                    // ignoring responses and the count would carry over.
                    success.set(true)
                    receivedResponses.set(0)
                    performBackOfficeRequests(true)
                }
                DialogInterface.BUTTON_NEGATIVE -> finish()
            }
            dialog.dismiss()
        }

        AlertDialog.Builder(this)
        .setMessage(getString(R.string.failed_to_download))
        .setNegativeButton(getString(R.string.exit), listener)
        .setPositiveButton(getString(R.string.try_again), listener)
        .setCancelable(false)
        .create()
        .show()
    }

    /**
     * Returns true when a dialog was shown, and the caller then waits for a button. UPDATE_NORMAL
     * offers continue, which reruns performBackOfficeRequests(false) with the token request and
     * cleanup. Any other enabled value allows only update or exit.
     */
    private fun showUpdateDialog(update: Int): Boolean {
        if(update == UPDATE_DISABLED) return false

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.updates_dialog))
        .setPositiveButton(getString(R.string.update)) { dialog, id ->
            Utils.goToGoogleStore(this)
            finish()
        }
        if(update == UPDATE_NORMAL) {
            builder.setMessage(getString(R.string.updates_normal))
            builder.setNegativeButton(getString(R.string.continue_string)) { dialog, id -> performBackOfficeRequests(false)}
        }
        else {
            builder.setMessage(getString(R.string.updates_forced))
            builder.setNegativeButton(getString(R.string.exit)) { dialog, id -> finish() }
        }
        builder.setCancelable(false)
        builder.create().show()
        return true
    }

    private fun showDialogBeforeContinuing(message : String) {

        val listener = DialogInterface.OnClickListener { dialog, id ->
            when (id) {
                DialogInterface.BUTTON_POSITIVE -> performBackOfficeRequests(true)
                DialogInterface.BUTTON_NEGATIVE -> finish()
            }
            dialog.dismiss()


        }

        val dialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton(getString(R.string.exit), listener)
            .setPositiveButton(getString(R.string.continue_string), listener)
            .setCancelable(false)
            .create()

        dialog.show()

    }



    @SuppressLint("SimpleDateFormat")
    private fun showFullScreenBanner(publicity : Publicity) {

        // The dialog uses AppTheme with no title to fill the screen.
        val dialog = Dialog(this, R.style.AppTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fullscreenbanner)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Even when the dialog is not shown, the impression and rotation counters below are still
        // updated.
        if (!this.isFinishing) dialog.show()


        val image = dialog.findViewById<View>(R.id.fullScreenBanner) as ImageButton
        val closeButton = dialog.findViewById<View>(R.id.closeFullScreenBanner) as ImageView


        Utils.fillPublicity(this, image, publicity, false)
        // Each display counts as one print, saved right away.
        publicity.numberOfPrints = publicity.numberOfPrints+1
        App.instance.database.publicityDao.createOrUpdate(publicity)

        // Advances the rotation so the next launch picks the next banner.
        preferences.edit().putInt("INTER_ORDER", preferences.getInt("INTER_ORDER", 0) + 1).apply()


        image.setOnClickListener {
            try {
                publicity.numberOfClicks = publicity.numberOfClicks+1
                App.instance.database.publicityDao.createOrUpdate(publicity)
                // If the link cannot be opened, the click is still counted and bannerClick set,
                // but the dialog stays open.
                if (Utils.canOpenLink(publicity.url)) {
                    dialog.dismiss()
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(publicity.url)
                    startActivity(browserIntent)
                }
                bannerClick = true
            } catch (e: Exception) {
                e.printStackTrace()
                // Any error while handling the tap skips straight to MainActivity.
                startMainActivity()
            }
        }


        // isAutoCloseTime is in seconds; for example, 5 becomes a 5000 ms delay.
        if (publicity.isAutoClose) {
            closeButton.visibility = View.GONE
            //after x seconds close the banner automatically
            val handler = Handler()
            handler.postDelayed({
                if (dialog.isShowing)
                    dialog.dismiss()
                // A banner tap may have started MainActivity already, on the return from the browser.
                if (!isFinishing) startMainActivity()
            }, publicity.isAutoCloseTime.toLong() * 1000)

        }
        else {
            // Without auto-close, the user must press close to continue.
            closeButton.visibility = View.VISIBLE
            closeButton.setOnClickListener {
                if (dialog.isShowing) dialog.dismiss()
                startMainActivity()
            }
        }
        }

    /**
     * For each signing certificate, logs a Base64 SHA digest under "Key Hash="; every error is
     * only logged, so the launch goes on.
     */
    @SuppressLint("PackageManagerGetSignatures")
    fun printKeyHash(context: Activity) { //This is to print the key hash of the app signatures
        val packageInfo: PackageInfo
        try {
            //getting application package name, as defined in manifest
            val packageName = context.applicationContext.packageName

            //Retriving package info
            packageInfo = context.packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES)

            Log.e("Package Name=", context.applicationContext.packageName)

            for (signature in packageInfo.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                // Base64.DEFAULT appends a line break.
                val key = String(Base64.encode(md.digest(), Base64.DEFAULT))

                Log.e("Key Hash=", key)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("Name not found", e.toString())
        } catch (e: NoSuchAlgorithmException) {
            Log.e("No such an algorithm", e.toString())
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }

    }
}
