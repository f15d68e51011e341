package pt.aldalor

import android.os.Looper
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

    /** Runs the main looper (where Retrofit answers) until the condition holds. */
    fun await(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
