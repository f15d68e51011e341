/*
 * Tests the networking menu reached from More's login button, the network list of other users, the
 * QR reader, and the suggestions form. Steps supplies the sign-in, form and lookup helpers, and
 * StandIns the waits. registerElsewhere talks HTTP straight to the back office, so a user appears
 * without going through the app. Robolectric queues every started intent, so
 * forgetStartedActivities empties that queue before an assertion that must see only the next one.
 */
package pt.aldalor.estorilopen.networking

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.aldalor.StandIns
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Sugestions
import pt.aldalor.estorilopen.main_menu.More
import pt.aldalor.estorilopen.user_profile.Steps
import pt.aldalor.estorilopen.user_profile.UserProfile
import pt.aldalor.estorilopen.user_profile.UserRegister
import java.net.HttpURLConnection
import java.net.URL

/** The networking menu behind More's user button, the network list, the QR reader, and the suggestions form on More. */
@RunWith(RobolectricTestRunner::class)
class NetworkingTest {
    @After
    fun tearDown() = StandIns.tearDown()

    private fun openNetworking(main: MainActivity): Networking {
        // Both awaits are needed because More and then Networking become the top fragment
        // asynchronously.
        Steps.find<View>(Steps.awaitTop<More>(main), R.id.login_bt).performClick()
        return Steps.awaitTop(main)
    }

    private fun forgetStartedActivities(main: MainActivity) {
        // Drains the queue: each nextStartedActivity call removes one intent and returns null once
        // none is left.
        while (shadowOf(main).nextStartedActivity != null) continue
    }

    /** Another attendee registers from their own phone, straight at the back office. */
    private fun registerElsewhere(name: String, email: String) {
        // The port comes from the backoffice.port system property, or 18080 when it is unset. The
        // token defaults to empty, which is what the token request itself sends.
        fun post(path: String, body: String, token: String = "") = (URL("http://localhost:${System.getProperty("backoffice.port", "18080")}/api/$path")
                .openConnection() as HttpURLConnection).run {
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            outputStream.use { it.write(body.toByteArray()) }
            inputStream.bufferedReader().readText()
        }
        // The token response is JSON; its access_token value authorises the register call on the
        // next line.
        val token = Gson().fromJson(post("security/token", "grant_type=password"), JsonObject::class.java)["access_token"].asString
        post("User/Register2", """{"Email":"$email","Name":"$name","Password":"segredo1"}""", token)
    }

    @Test
    fun theMenuOpensTheProfileTheQrReaderAndTheNetworkOnlyWhenSignedIn() {
        val main = Steps.launchToMore()
        val menu = openNetworking(main)
        Steps.find<View>(menu, R.id.rede).performClick()
        val dialog = Steps.supportDialog()
        assertEquals(main.getString(R.string.no_login), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Dismisses the no-login dialog; the network entry stays blocked until someone signs in.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        Steps.find<View>(menu, R.id.perfil).performClick()
        val login = Steps.awaitTop<UserProfile>(main)
        Steps.submit(login, R.id.form_email to Steps.ANA[0], R.id.form_password to Steps.ANA[1])
        Steps.awaitTop<Networking>(main)
        Steps.find<View>(menu, R.id.rede).performClick()
        val list = Steps.awaitTop<NetworkingList>(main).listView
        StandIns.await("the network") { list.adapter.count == 1 }
        main.onBackPressed()

        Steps.find<View>(Steps.awaitTop<Networking>(main), R.id.perfil).performClick()
        val profile = Steps.awaitTop<UserProfile>(main)
        // The profile's QR is read before logout so it can be returned later as the camera result.
        val qr = Steps.qr(profile)
        Steps.find<View>(profile, R.id.logout).performClick()
        forgetStartedActivities(main)
        Steps.find<View>(Steps.awaitTop<Networking>(main), R.id.qrcode).performClick()
        // Without photo permission the QR button must not start the reader. generateSequence
        // drains every started intent until it reaches null.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.component?.className == QRreader::class.java.name })
        val asked = shadowOf(main).lastRequestedPermission
        Steps.grantPhotoPermissions(main)
        // Answers main with a grant for exactly the permissions it asked for, one
        // PERMISSION_GRANTED per name; this is what starts QRreader.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val started = shadowOf(main).nextStartedActivity
        assertEquals(QRreader::class.java.name, started.component!!.className)

        Steps.installCamera(main)
        val reader = Robolectric.buildActivity(QRreader::class.java, started).setup().get()
        // Answers the reader's camera request with the profile's QR as the "data" extra, so the
        // card shown should be that user's.
        shadowOf(reader).receiveResult(shadowOf(reader).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", qr))
        StandIns.await("the card") { reader.supportFragmentManager.findFragmentById(android.R.id.content) is UserDetail }
        val card = StandIns.texts(reader)
        assertTrue(card.toString(), card.containsAll(listOf("Ana Ribeiro", "+351 912 000 806", Steps.ANA[0])))

        val blank = Robolectric.buildActivity(QRreader::class.java, started).setup().get()
        shadowOf(blank).receiveResult(shadowOf(blank).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("data", Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)))
        assertEquals(main.getString(R.string.qr_not_found), ShadowToast.getTextOfLatestToast())
        assertTrue(blank.isFinishing)
    }

    @Test
    fun theNetworkListsTheOtherUsersWithTheirCardPhoneAndEmail() {
        val main = Steps.launchToMore()
        Steps.find<View>(Steps.openLogin(main), R.id.register).performClick()
        Steps.submit(Steps.awaitTop<UserRegister>(main), R.id.form_username to "Rita Gomes", R.id.form_email to "rita.gomes@example.pt",
                R.id.form_password to "segredo1")
        // Registration counts as done once the preferences hold the new username.
        StandIns.await("Rita registered") { Steps.prefs.getString("Username", "") == "Rita Gomes" }

        Steps.find<View>(openNetworking(main), R.id.rede).performClick()
        val network = Steps.awaitTop<NetworkingList>(main)
        val list = network.listView
        // Two rows, and the names below show that neither of them is Rita.
        StandIns.await("the other users") { list.adapter.count == 2 }
        val rows = (0 until 2).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("Ana Ribeiro", "Miguel Santos"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })

        list.performItemClick(rows[0], 0, 0)
        val ana = list.adapter.getView(0, null, list)
        assertEquals(View.VISIBLE, ana.findViewById<View>(R.id.child).visibility)
        // Rebinding with ana as the convertView must keep the row expanded, so the expanded state
        // must survive a rebind of the same position.
        assertEquals("a row bound again", View.VISIBLE, list.adapter.getView(0, ana, list).findViewById<View>(R.id.child).visibility)
        forgetStartedActivities(main)
        ana.findViewById<View>(R.id.call_bt).performClick()
        val dial = shadowOf(main).nextStartedActivity
        // Comparing pairs checks the action and the phone number in one assertion.
        assertEquals(Intent.ACTION_DIAL to "tel:+351 912 000 806", dial.action to dial.dataString)
        ana.findViewById<View>(R.id.email_bt).performClick()
        // The email intent goes out inside a chooser, so the real intent is read from
        // EXTRA_INTENT.
        val email = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf(Steps.ANA[0]), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        ana.findViewById<View>(R.id.perfis_bt).performClick()
        val card = StandIns.texts(Steps.awaitTop<UserDetail>(main).view!!)
        assertTrue(card.toString(), card.containsAll(listOf("Ana Ribeiro", "Banco Atlântico", "Marketing", Steps.ANA[0], "+351 912 000 806")))

        main.onBackPressed()
        registerElsewhere("João Dias", "joao.dias@example.pt")
        val swipe = network.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        StandIns.await("the refreshed list") { list.adapter.count == 3 }
    }

    @Test
    fun sendsASuggestionByEmailButNotAnEmptyOne() {
        val main = Steps.launchToMore()
        Steps.signIn(main, Steps.MIGUEL)
        Steps.find<View>(Steps.awaitTop<More>(main), R.id.bt_sugestoes).performClick()
        val form = Steps.awaitTop<Sugestions>(main)
        // The name field is prefilled with the signed-in user's name, Steps.MIGUEL[2].
        assertEquals(Steps.MIGUEL[2], Steps.find<TextView>(form, R.id.nomeEdit).text.toString())
        forgetStartedActivities(main)
        Steps.find<View>(form, R.id.submit).performClick()
        assertEquals(main.getString(R.string.fill_form), ShadowToast.getTextOfLatestToast())
        // An empty suggestion gives the fill_form toast and starts no activity.
        assertNull(shadowOf(main).nextStartedActivity)

        Steps.type(form, R.id.sugestaoEdit to "Mais sombra nas bancadas.")
        Steps.find<View>(form, R.id.submit).performClick()
        val email = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:sugestoes@costa-open.example", email.action to email.dataString)
        // The body ends with the typed suggestion, after whatever text the form puts before it.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Mais sombra nas bancadas."))
    }
}
