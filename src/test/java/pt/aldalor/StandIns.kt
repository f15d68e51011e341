package pt.aldalor

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.LoadingScreen
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import pt.aldalor.backend.database.DBHelper
import stubs.backoffice.BackOfficeServer
import java.net.HttpURLConnection
import java.net.URL

/** Test helpers: the stand-in servers of stubs/ on the port the build points the app at, and waiting on the main looper. */
object StandIns {
    private val port = System.getProperty("backoffice.port", "18080").toInt()
    private var server: BackOfficeServer? = null

    /** A fresh stand-in (seed data only) for each test class that asks for one. */
    fun restartServer(): BackOfficeServer {
        server?.stop()
        return BackOfficeServer.start(port).also { server = it }
    }

    /**
     * Ends a test: stops the stand-in and makes Glide forget its loads in flight. A load whose answer is still queued
     * when the main looper is cleared would otherwise stay in flight and hold every later test's load of that picture.
     */
    fun tearDown() {
        stopServer()
        fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val jobs = com.bumptech.glide.Glide::class.java.getDeclaredField("glide").apply { isAccessible = true }.get(null)
                ?.field("engine")?.field("jobs") ?: return
        for (map in listOf("jobs", "onlyCacheJobs")) (jobs.field(map) as MutableMap<*, *>).clear()
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    /** Posts to the stand-in's test hooks (/admin/…). */
    fun admin(pathAndQuery: String) {
        val connection = URL("http://localhost:$port/admin/$pathAndQuery").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        check(connection.responseCode == 200) { "admin $pathAndQuery: ${connection.responseCode}" }
    }

    /** The database is a process-wide singleton: each test opens its own, in its own application. */
    fun forgetDatabase() {
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Waits for the writes BackOffice hands to background threads (Needle) to finish. */
    fun awaitBackground() {
        val pool = needle.Needle.onBackgroundThread() as java.util.concurrent.ThreadPoolExecutor
        await("background writes") { pool.activeCount == 0 && pool.queue.isEmpty() }
    }

    /** Gives the test's App its own database (the helper is a process-wide singleton that outlives each test's App). */
    fun freshApp(): App {
        forgetDatabase()
        return App.instance.apply { initBackend() }
    }

    /**
     * Starts the program as the launcher does, against a fresh stand-in: LoadingScreen, "continue" on the
     * download dialog, the sync, the interstitial closed, then the MainActivity it starts, set up and shown.
     */
    fun launchApp(): MainActivity {
        restartServer()
        freshApp()
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        await("the loading screen to finish") {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
                ?.findViewById<View>(R.id.closeFullScreenBanner)?.takeIf { it.visibility == View.VISIBLE }?.performClick()
            shadowOf(loading).peekNextStartedActivity() != null
        }
        val intent = shadowOf(loading).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Presses a button of the alert dialog on screen. */
    fun clickDialogButton(which: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    fun texts(view: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is android.widget.TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Runs the main looper (where Retrofit answers), its clock keeping pace, until the condition holds. */
    /** Lets the main looper (and the work it waits on) run for the given time. */
    fun pause(millis: Long) {
        val end = System.currentTimeMillis() + millis
        await("a pause", 30) { System.currentTimeMillis() > end }
    }

    fun await(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
