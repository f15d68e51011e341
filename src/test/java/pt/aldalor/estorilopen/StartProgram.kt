/*
 * Drives one whole launch of the app under Robolectric and records what each screen shows, with no
 * assertions. run() clears the screenshot folder, restarts the StandIns server, resets the app,
 * registers the stubs PhoneCalendar provider, grants calendar permissions and reports a connected
 * Wi-Fi network. It then takes LoadingScreen through its first dialog and the sync, and builds
 * MainActivity from the intent LoadingScreen started. From there it visits the home screen and
 * then each More button in turn. Every stop goes through show() and then picture(), which numbers
 * its PNG files from the shared counter shot, so the order of calls sets the file names.
 */
package pt.aldalor.estorilopen

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.text.Editable
import android.text.TextWatcher
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import pt.aldalor.StandIns
import pt.aldalor.estorilopen.main_menu.More
import java.io.File

/**
 * The program as the launcher starts it, against the stand-in servers (README, "Run the program"): the loading
 * screen until MainActivity shows, then the home screen and each entry of the More menu. Prints the texts each
 * screen shows and saves a picture of it in target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
class StartProgram {
    /**
     * Counts the pictures taken so far; picture() increments it before use, so the first file is
     * numbered 01 and the numbers follow the order of calls in run().
     */
    private var shot = 0

    @After
    fun tearDown() = StandIns.tearDown()

    @Test
    fun run() {
        // Clears pictures from an earlier run so the folder only holds this run's numbered files.
        File("target/screens").deleteRecursively()
        StandIns.restartServer()
        StandIns.freshApp()
        // The provider is registered under the system calendar authority and both calendar
        // permissions are granted before any activity is built.
        Robolectric.setupContentProvider(stubs.calendar.PhoneCalendar::class.java, android.provider.CalendarContract.AUTHORITY)
        shadowOf(App.instance).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)
        // Set before LoadingScreen is built, because setup() runs the activity through create,
        // start and resume at once.
        wifiOn()
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        // Because setup() has already resumed the activity, its first dialog is showing here,
        // before any button is pressed.
        show("download dialog", ShadowDialog.getLatestDialog())
        val progress = mutableListOf<CharSequence>()
        // Collects every value the progress text takes; the listener has to be attached before the
        // positive button is clicked, or early values are missed.
        loading.findViewById<TextView>(R.id.downloading_progress).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { progress += s.toString() }
            override fun afterTextChanged(s: Editable) {}
        })
        StandIns.clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // Moves on when either the full-screen banner dialog shows or the next activity has
        // already been started, so a run whose interstitial never appears still goes on.
        StandIns.await("the interstitial publicity", 60) { interstitial() != null || shadowOf(loading).peekNextStartedActivity() != null }
        println("\n== sync\n" + progress.joinToString(" "))
        show("loading screen", loading)
        // Pictured only when the banner dialog is still showing.
        interstitial()?.let { show("interstitial publicity", it) }
        StandIns.await("MainActivity", 30) { shadowOf(loading).peekNextStartedActivity() != null }
        // The intent that LoadingScreen started is consumed here and used to build MainActivity,
        // as a real start would.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(loading).nextStartedActivity).setup().get()
        // The home screen counts as present once any fragment is attached; the pause that follows
        // gives late content time to show before the picture.
        StandIns.await("the home screen") { main.supportFragmentManager.fragments.isNotEmpty() }
        StandIns.pause(1500)
        show("home", main)
        // Scrolls so that the tab row sits at the top; top is the tab layout's offset inside its
        // parent.
        main.findViewById<NestedScrollView>(R.id.scroll_main).scrollTo(0, main.findViewById<View>(R.id.tab_layout).top)
        StandIns.pause(500)
        picture("home, scrolled to the tabs", main.window.decorView)
        main.findViewById<View>(R.id.action_more_bigger).performClick()
        StandIns.pause(1000)
        show("more", main)
        // The More fragment's view is kept, so each button below is found on it after returning
        // from another screen.
        val more = main.supportFragmentManager.findFragmentById(R.id.main_container)!!.requireView()
        for (id in listOf(R.id.bt_jogadores, R.id.bt_noticias, R.id.bt_mapa, R.id.bt_torneio, R.id.bt_bilhetes,
                R.id.bt_loja, R.id.bt_sponsors, R.id.bt_media, R.id.bt_ordem, R.id.bt_quadros, R.id.bt_live,
                R.id.bt_fancam, R.id.notification_history, R.id.facebook_bt, R.id.twitter_bt, R.id.instagram_bt, R.id.youtube_bt)) {
            val name = main.resources.getResourceEntryName(id)
            try {
                more.findViewById<View>(id).performClick()
                StandIns.pause(1500)
                val intent = shadowOf(main).nextStartedActivity
                // A button that starts an activity is reported by its component class, or by its
                // action when the intent names no component, followed by its data; otherwise the
                // fragment now in main_container is shown.
                if (intent != null) println("\n== $name: starts ${intent.component?.className ?: intent.action} ${intent.data ?: ""}")
                else show("$name: ${main.supportFragmentManager.findFragmentById(R.id.main_container)?.javaClass?.simpleName}", main)
            } catch (e: Throwable) {
                // Any Throwable, assertion errors included, is printed, so one broken button does
                // not stop the walk through the rest.
                println("\n== $name: fails: $e")
            }
            // Presses back until More is on top again, so the next button is clicked on the More
            // screen; if back never leads to More, this loop does not end.
            while (main.supportFragmentManager.findFragmentById(R.id.main_container) !is More) {
                main.onBackPressed()
                StandIns.pause(300)
            }
        }
    }

    /**
     * Reports a connected Wi-Fi network through the shadow ConnectivityManager, with subtype 0 and
     * the network available.
     */
    private fun wifiOn() {
        val manager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /**
     * The latest dialog counts as the interstitial only while it is showing and holds a
     * fullScreenBanner view; otherwise this returns null.
     */
    private fun interstitial(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.fullScreenBanner) != null }

    private fun show(title: String, dialog: Dialog) {
        // window!! throws when the dialog has no window.
        println("\n== $title (dialog)\n" + StandIns.texts(dialog.window!!.decorView).joinToString("\n"))
        picture(title, dialog.window!!.decorView)
    }

    /** Prints the texts of the screen on top and of the bottom bar when it shows. */
    private fun show(title: String, activity: Activity) {
        // Only for a MainActivity with a fragment in main_container are the texts taken from that
        // fragment plus bottom_navigation; any other activity, or an empty container, gives the
        // texts of the whole activity.
        val top = (activity as? MainActivity)?.supportFragmentManager?.findFragmentById(R.id.main_container)
        val texts = if (top == null) StandIns.texts(activity)
        else (top.view?.let { StandIns.texts(it) } ?: listOf("(a screen without a view)")) + StandIns.texts(activity.findViewById<View>(R.id.bottom_navigation))
        println("\n== $title\n" + texts.joinToString("\n"))
        picture(title, activity.window.decorView)
    }

    /** Draws the view as it is laid out into target/screens/NN-title.png. */
    private fun picture(title: String, view: View) {
        // A view that is not laid out yet (width or height 0) is measured at the display's full
        // width and at most its height, then laid out at the origin, so createBitmap gets non-zero
        // sizes.
        if (view.width == 0 || view.height == 0) {
            val metrics = view.resources.displayMetrics
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The name is the counter padded to two digits, then the title up to any colon, with ", "
        // and spaces turned into dashes: shot 3 with "home, scrolled to the tabs" gives
        // 03-home-scrolled-to-the-tabs.png, and "bt_loja: X" gives NN-bt_loja.png.
        val file = File("target/screens/%02d-%s.png".format(++shot, title.substringBefore(':').replace(", ", "-").replace(' ', '-')))
        // Needed because run() deleted the folder at its start.
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(picture: ${file.absolutePath})")
    }
}
