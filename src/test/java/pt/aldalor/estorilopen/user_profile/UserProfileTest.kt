/*
 * Tests sign-in, sign-out, registration, password recovery and profile editing by driving the
 * app's screens, with Steps holding the moves the tests share. Steps reads two things: the
 * fragment in main_container and the app's shared preferences. Because the back office answers
 * asynchronously, a step counts as done once the expected fragment is on top or a key such as
 * Username or Email has changed. Each test starts from More through launchToMore and signs in when
 * it needs a user. The camera and gallery tests register a camera activity and a media provider
 * with Robolectric, then pass the results back through receiveResult.
 */
package pt.aldalor.estorilopen.user_profile

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.StandIns
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.WebviewSimple
import pt.aldalor.estorilopen.main_menu.More
import pt.aldalor.estorilopen.networking.Networking
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO

/** A person moving through the screens: More, the bottom bar's login button, the profile behind More's user button. */
internal object Steps {
    /**
     * Each user is email, password and display name, read by index 0, 1 and 2.
     */
    val ANA = listOf("ana.ribeiro@example.pt", "Ténis2024", "Ana Ribeiro")
    val MIGUEL = listOf("miguel.santos@example.pt", "Raquete#887", "Miguel Santos")
    /**
     * Looked up again through App.instance on every access, not kept in a field.
     */
    val prefs get() = App.instance.preferences

    fun top(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.main_container)

    /**
     * Waits until the top fragment is a T, then casts it; reified, so both the wait message and
     * the check use T.
     */
    inline fun <reified T : Fragment> awaitTop(main: MainActivity): T {
        StandIns.await(T::class.java.simpleName) { top(main) is T }
        return top(main) as T
    }

    /**
     * f.view!! throws if the fragment has no view yet, so call this only once the fragment is
     * shown.
     */
    fun <T : View> find(f: Fragment, id: Int): T = f.view!!.findViewById(id)

    fun type(f: Fragment, vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> find<TextView>(f, id).text = text }

    fun submit(f: Fragment, vararg fields: Pair<Int, String>) {
        type(f, *fields)
        find<View>(f, R.id.submit).performClick()
    }

    /**
     * Waits until the error view is visible and shows exactly the text of the string resource.
     */
    fun awaitError(f: Fragment, message: Int) = f.getString(message).let { text ->
        StandIns.await(text) { find<TextView>(f, R.id.error).let { it.visibility == View.VISIBLE && it.text.toString() == text } }
    }

    /**
     * Opens More from the bar's action_more_bigger button and returns once More is the top
     * fragment.
     */
    fun launchToMore(): MainActivity = StandIns.launchApp().also {
        it.findViewById<View>(R.id.action_more_bigger).performClick()
        awaitTop<More>(it)
    }

    fun openLogin(main: MainActivity): UserProfile {
        main.findViewById<View>(R.id.bt_login).performClick()
        return awaitTop(main)
    }

    /**
     * Sign-in counts as done once Username in preferences is no longer empty; More must then be
     * back on top.
     */
    fun signIn(main: MainActivity, user: List<String>): More {
        submit(openLogin(main), R.id.form_email to user[0], R.id.form_password to user[1])
        StandIns.await("signed in") { prefs.getString("Username", "") != "" }
        return awaitTop(main)
    }

    /**
     * While someone is signed in, the bar's login button signs them out.
     */
    fun signOutFromTheBar(main: MainActivity) = main.findViewById<View>(R.id.bt_login).performClick()

    fun barText(main: MainActivity) = main.findViewById<TextView>(R.id.text_login).text.toString()

    /** The networking menu behind More's user button has the profile as its first button. */
    fun openProfile(main: MainActivity): UserProfile {
        find<View>(awaitTop<More>(main), R.id.login_bt).performClick()
        find<View>(awaitTop<Networking>(main), R.id.perfil).performClick()
        return awaitTop(main)
    }

    /**
     * The QR view must hold a BitmapDrawable with a bitmap, otherwise the cast or the !! throws.
     */
    fun qr(profile: UserProfile) = (find<ImageView>(profile, R.id.qr_code).drawable as BitmapDrawable).bitmap!!

    /**
     * Copies the pixels row by row, using the width as the stride, and decodes them with ZXing;
     * decode throws when no code is found.
     */
    fun qrText(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    fun supportDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * A dialog counts as a refusal only if it is a platform AlertDialog, is not a ProgressDialog
     * and is still showing. Anything else gives null, so a progress dialog can't end the refusal
     * waits.
     */
    fun refusal() = ShadowDialog.getLatestDialog()?.takeIf { it is android.app.AlertDialog && it !is ProgressDialog && it.isShowing }

    /**
     * Registers an activity for ACTION_IMAGE_CAPTURE so the app finds a camera to start.
     */
    fun installCamera(main: MainActivity) = shadowOf(main.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Camera" } })

    /**
     * Grants camera and storage permissions so the photo flows start without asking.
     */
    fun grantPhotoPermissions(main: MainActivity) = shadowOf(main.application)
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** A tall picture file, and the phone's picture store holding it as every picture the camera takes. */
    fun storePhoto(): File {
        // A 600 by 1600 PNG, taller than wide, so the scaling check has something to shrink. The
        // provider answers every insert with id 1 and every query with this one file's path in the
        // DATA column, so any picture the app stores reads back as this file.
        val photo = File.createTempFile("photo", ".png").also { ImageIO.write(BufferedImage(600, 1600, BufferedImage.TYPE_INT_RGB), "png", it) }
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                    MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(photo.path)) }
            override fun getType(uri: Uri): String? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        return photo
    }

    /** A picked file that is no picture: the picture decoders answer null for it, as on a phone. */
    fun notAPicture(): Uri {
        // Makes Robolectric's decoder refuse invalid data, so decoding this text file gives null.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        return Uri.fromFile(File.createTempFile("notes", ".txt").apply { writeText("no picture") })
    }
}

@RunWith(RobolectricTestRunner::class)
class UserProfileTest {
    private val prefs get() = Steps.prefs

    @After
    fun tearDown() = StandIns.tearDown()

    @Test
    fun signsInWithEmailAndPasswordAndOutFromTheBar() {
        // Both users run on one activity, so each sign-out must return the bar to the login text
        // before the next sign-in.
        val main = Steps.launchToMore()
        for (user in listOf(Steps.ANA, Steps.MIGUEL)) {
            val more = Steps.signIn(main, user)
            assertEquals(main.getString(R.string.login_efetuado), ShadowToast.getTextOfLatestToast())
            assertEquals(user[2], Steps.find<TextView>(more, R.id.login_bt).text.toString())
            assertEquals(main.getString(R.string.logout), Steps.barText(main))
            Steps.signOutFromTheBar(main)
            // Signing out from the bar empties Username in preferences.
            assertEquals("", prefs.getString("Username", ""))
            assertEquals(main.getString(R.string.login), Steps.barText(main))
        }
    }

    @Test
    fun refusesBadSignInsAndShowsThePasswordOnlyWhilePressingTheEye() {
        val main = Steps.launchToMore()
        val login = Steps.openLogin(main)
        // The network is off only for the first attempt: the loop restores it after each try, so
        // the later attempts reach validation and the server.
        val connectivity = shadowOf(main.getSystemService(ConnectivityManager::class.java))
        val network = main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        // In order: no connection, an email with no domain suffix, an empty password, a wrong
        // password, and an unknown account.
        for ((attempt, message) in listOf(Steps.ANA to R.string.no_internet, listOf("ana.ribeiro@example", "Ténis2024") to R.string.invalid_email,
                listOf(Steps.ANA[0], "") to R.string.no_password, listOf(Steps.ANA[0], "Tenis2024") to R.string.invalid_password,
                listOf("rita.gomes@example.pt", "Ténis2024") to R.string.dados_invalidos)) {
            Steps.submit(login, R.id.form_email to attempt[0], R.id.form_password to attempt[1])
            Steps.awaitError(login, message)
            connectivity.setActiveNetworkInfo(network)
        }
        assertEquals("", prefs.getString("Username", ""))

        val password = Steps.find<TextView>(login, R.id.form_password)
        val eye = Steps.find<View>(login, R.id.show_hide_pw)
        // Pressing the eye shows the password as plain text, and releasing it hides the password
        // again.
        eye.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        eye.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }

    @Test
    fun signsInWithGoogleAndFacebook() {
        val main = Steps.launchToMore()
        // Google sign-in is answered by feeding the started activity an intent with email,
        // displayName and id. Each user's UserId is read before signing out.
        val ids = listOf(Steps.MIGUEL[0] to Steps.MIGUEL[2], "rita.gomes@example.pt" to "Rita Gomes").map { (email, name) ->
            Steps.find<View>(Steps.openLogin(main), R.id.google_login).performClick()
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                    Intent().putExtra("email", email).putExtra("displayName", name).putExtra("id", "g-$name"))
            StandIns.await("Google sign-in of $name") { prefs.getString("Email", "") == email }
            assertEquals(name, Steps.find<TextView>(Steps.awaitTop<More>(main), R.id.login_bt).text.toString())
            prefs.getInt("UserId", -1).also { Steps.signOutFromTheBar(main) }
        }
        // Miguel gets his existing id 887, and Rita, who is new, must get a higher one.
        assertEquals(887, ids[0])
        assertTrue(ids[1] > 887)
        val login = Steps.openLogin(main)
        Steps.find<View>(login, R.id.fb_login).performClick()
        // onActivityResult is called directly with request code 64206; the wait expects Email to
        // become the userId followed by @facebook.com.
        login.onActivityResult(64206, Activity.RESULT_OK, Intent().putExtra("token", "fb-token").putExtra("userId", "100042"))
        StandIns.await("Facebook sign-in") { prefs.getString("Email", "") == "100042@facebook.com" }
        assertEquals(main.getString(R.string.logout), Steps.barText(main))
    }

    @Test
    fun registersNewUsersAfterRefusingMistakesAndOpensThePrivacyPolicy() {
        val main = Steps.launchToMore()
        Steps.find<View>(Steps.openLogin(main), R.id.register).performClick()
        var register = Steps.awaitTop<UserRegister>(main)
        Steps.find<View>(register, R.id.private_policy).performClick()
        // The privacy link opens WebviewSimple with the URL stored in preferences under
        // PARAMS_POLITICAPRIVACIDADE.
        assertEquals(prefs.getString("PARAMS_POLITICAPRIVACIDADE", null), Steps.awaitTop<WebviewSimple>(main).arguments!!.getString("URL"))
        main.onBackPressed()
        // The refusals: a two-letter name, an email with no domain, a five-character password, and
        // Ana's address, which is already taken.
        for ((fields, message) in listOf(listOf("Al", "al@example.pt", "segredo1") to R.string.name_minimum,
                listOf("Rita Gomes", "rita.gomes@", "segredo1") to R.string.invalid_email,
                listOf("Rita Gomes", "rita.gomes@example.pt", "12345") to R.string.password_minimum,
                listOf("Rita Gomes", Steps.ANA[0], "segredo1") to R.string.email_already_exists)) {
            Steps.submit(Steps.awaitTop<UserRegister>(main), R.id.form_username to fields[0], R.id.form_email to fields[1], R.id.form_password to fields[2])
            Steps.awaitError(register, message)
        }
        for ((name, email) in listOf("Rita Gomes" to "rita.gomes@example.pt", "João Dias" to "joao.dias@example.pt")) {
            // A registration signs the user in and returns to More, so for the next name the
            // register screen is reopened from the login screen.
            if (Steps.top(main) !is UserRegister) {
                Steps.find<View>(Steps.openLogin(main), R.id.register).performClick()
                register = Steps.awaitTop(main)
            }
            Steps.submit(register, R.id.form_username to name, R.id.form_email to email, R.id.form_password to "segredo1")
            StandIns.await("registered $name") { prefs.getString("Username", "") == name }
            Steps.awaitTop<More>(main)
            assertEquals(main.getString(R.string.login_registado), ShadowToast.getTextOfLatestToast())
            assertEquals(main.getString(R.string.logout), Steps.barText(main))
            Steps.signOutFromTheBar(main)
        }
    }

    @Test
    fun recoversThePasswordByEmail() {
        val main = Steps.launchToMore()
        val login = Steps.openLogin(main)
        // Known addresses get the sent toast, an unknown one gets its own toast, and a malformed
        // one gets invalid_email.
        for ((email, message) in listOf(Steps.ANA[0] to R.string.forgot_password_sent, Steps.MIGUEL[0] to R.string.forgot_password_sent,
                "rita.gomes@example.pt" to R.string.forgot_password_unknown_email, "rita.gomes@" to R.string.invalid_email)) {
            // Toasts are reset each round so the previous round's identical message can't end this
            // round's wait.
            ShadowToast.reset()
            Steps.type(login, R.id.form_email to email)
            Steps.find<View>(login, R.id.forgot_password).performClick()
            // The forgot-password request goes out only after the support AlertDialog is
            // confirmed.
            Steps.supportDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            StandIns.await(email) { ShadowToast.getTextOfLatestToast() == main.getString(message) }
        }
    }

    @Test
    fun showsAndUpdatesTheProfileWithItsQrCodeThenSignsOut() {
        val main = Steps.launchToMore()
        Steps.signIn(main, Steps.ANA)
        var profile = Steps.openProfile(main)
        val shown = StandIns.texts(profile.view!!)
        for (text in listOf("Ana Ribeiro", Steps.ANA[0], "+351 912 000 806", main.getString(R.string.yes))) assertTrue(text, text in shown)
        // The QR code decodes to a vCard 3.0 holding the name, phone and email.
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Ana Ribeiro\nTEL:+351 912 000 806\nEMAIL:${Steps.ANA[0]}\nEND:VCARD", Steps.qrText(Steps.qr(profile)))

        // Saves an edit of the profile; answers whether the back office's network list then holds the user.
        fun save(vararg fields: Pair<Int, String>, makePrivate: Boolean = false): Boolean {
            // editInfo opens the edit fields, and the logout button saves them; the username view
            // becoming visible again marks the save as done.
            Steps.find<View>(profile, R.id.editInfo).performClick()
            Steps.type(profile, *fields)
            if (makePrivate) Steps.find<Switch>(profile, R.id.traceSwitchEdit).isChecked = false
            Steps.find<View>(profile, R.id.logout).performClick()
            StandIns.await("the update") { Steps.find<TextView>(profile, R.id.username).visibility == View.VISIBLE }
            var users: List<*>? = null
            // Fetches the network list straight from the back office and checks whether it holds
            // the signed-in UserId.
            App.instance.backOffice.getAllUsers { users = it as List<*> }
            StandIns.await("the network list") { users != null }
            return users!!.any { (it as APIInterface.User).user_id == prefs.getInt("UserId", -1) }
        }
        assertTrue("public after an edit that leaves the switch", save(R.id.usernameEdit to "Ana Sofia Ribeiro", R.id.phoneNumberEdit to "+351 912 111 806"))
        assertEquals("Ana Sofia Ribeiro", Steps.find<TextView>(profile, R.id.username).text.toString())
        assertEquals("+351 912 111 806", prefs.getString("Phone", ""))
        assertEquals(main.getString(R.string.yes), Steps.find<TextView>(profile, R.id.traceStatus).text.toString())
        assertTrue(Steps.qrText(Steps.qr(profile)).contains("N:Ana Sofia Ribeiro\nTEL:+351 912 111 806"))
        // Switching traceSwitchEdit off takes her out of the network list.
        assertTrue("private after switching off", !save(R.id.phoneNumberEdit to "+351 912 222 806", makePrivate = true))
        // Going back and reopening the profile from the networking menu loads it again, before a
        // third edit that leaves the switch alone.
        main.onBackPressed()
        Steps.find<View>(Steps.awaitTop<Networking>(main), R.id.perfil).performClick()
        profile = Steps.awaitTop(main)
        assertTrue("still private after an edit that leaves the switch", !save(R.id.phoneNumberEdit to "+351 912 333 806"))
        assertEquals(main.getString(R.string.no), Steps.find<TextView>(profile, R.id.traceStatus).text.toString())

        // Logs are cleared so only this logout's Google sign-out line can end the wait below.
        ShadowLog.clear()
        Steps.find<View>(profile, R.id.logout).performClick()
        Steps.awaitTop<Networking>(main)
        // Logging out from the profile removes each of the user's keys from preferences.
        for (key in listOf("UserId", "Username", "Email", "ProfilePicture", "Phone", "IsPublic")) assertTrue(key, !prefs.contains(key))
        StandIns.await("the Google sign-out") { ShadowLog.getLogsForTag(UserProfile.TAG).any { it.msg.contains("sign-out on logout") } }
        assertEquals(main.getString(R.string.login), Steps.barText(main))
    }

    @Test
    fun aFailedUpdateIsCancelledOrRetried() {
        val main = Steps.launchToMore()
        Steps.signIn(main, Steps.ANA)
        val profile = Steps.openProfile(main)
        Steps.find<View>(profile, R.id.editInfo).performClick()
        // Changing the email to Miguel's, which is taken, must bring a refusal; the negative
        // button puts Ana's email back and hides the edit field.
        Steps.type(profile, R.id.emailEdit to Steps.MIGUEL[0])
        Steps.find<View>(profile, R.id.logout).performClick()
        StandIns.await("the refusal") { Steps.refusal() != null }
        StandIns.clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(Steps.ANA[0], Steps.find<TextView>(profile, R.id.email).text.toString())
        assertEquals(View.GONE, Steps.find<View>(profile, R.id.emailEdit).visibility)

        Steps.find<View>(profile, R.id.editInfo).performClick()
        Steps.type(profile, R.id.usernameEdit to "Ana R.")
        // The token is saved before it is revoked on the server. The wait then needs both a
        // changed MY_TOKEN and a showing refusal, and the positive button retries until the new
        // username is stored.
        val token = prefs.getString("MY_TOKEN", null)
        StandIns.admin("revoke")
        Steps.find<View>(profile, R.id.logout).performClick()
        StandIns.await("a new token after the refusal") { prefs.getString("MY_TOKEN", null) != token && Steps.refusal() != null }
        StandIns.clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        StandIns.await("the retried update") { prefs.getString("Username", "") == "Ana R." }
        assertEquals("Ana R.", Steps.find<TextView>(profile, R.id.username).text.toString())
    }

    @Test
    fun changesThePictureFromTheCameraAndTheGallery() {
        val main = Steps.launchToMore()
        Steps.signIn(main, Steps.MIGUEL)
        val profile = Steps.openProfile(main)
        Steps.grantPhotoPermissions(main)
        Steps.installCamera(main)
        val photo = Steps.storePhoto()
        // The camera is answered with no intent, so the file comes from the media provider; the
        // gallery is answered with the photo's file URI.
        for ((choice, answer) in listOf(0 to null, 1 to Intent().setData(Uri.fromFile(photo)))) {
            val before = prefs.getString("ProfilePicture", "")
            Steps.find<View>(profile, R.id.browse_photo).performClick()
            Steps.supportDialog().listView.performItemClick(null, choice, 0)
            val request = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals(if (choice == 0) MediaStore.ACTION_IMAGE_CAPTURE else Intent.ACTION_PICK, request.action)
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, answer)
            // The upload is done once the stored URL has changed and browse_photo_bt is enabled
            // again.
            StandIns.await("the upload") { prefs.getString("ProfilePicture", "") != before && Steps.find<View>(profile, R.id.browse_photo_bt).isEnabled }
            // The stored URL must answer 200. With 600 by 1600 scaled by 1024/1600 = 0.64, the
            // picture becomes 384 by 1024.
            assertEquals(200, (URL(prefs.getString("ProfilePicture", "")).openConnection() as HttpURLConnection).responseCode)
            // The tall picture is scaled down to fit within 1024 by 1024.
            assertEquals(listOf(384, 1024), ImageIO.read(URL(prefs.getString("ProfilePicture", ""))).let { listOf(it.width, it.height) })
        }

        // A cancelled camera and a picked file that is no picture leave the picture as it is.
        val kept = prefs.getString("ProfilePicture", "")
        for ((choice, result, answer) in listOf(Triple(0, Activity.RESULT_CANCELED, null), Triple(1, Activity.RESULT_OK, Intent().setData(Steps.notAPicture())))) {
            Steps.find<View>(profile, R.id.browse_photo).performClick()
            Steps.supportDialog().listView.performItemClick(null, choice, 0)
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, result, answer)
            // In both cases ProfilePicture must be unchanged and browse_photo_bt enabled.
            assertEquals(kept to true, prefs.getString("ProfilePicture", "") to Steps.find<View>(profile, R.id.browse_photo_bt).isEnabled)
        }
    }
}
