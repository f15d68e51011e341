package pt.aldalor.estorilopen

import android.app.Application
import android.content.SharedPreferences
import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice

/**
 * The application: holds the preferences, the database and the BackOffice that every screen uses.
 * initBackend builds them again (after a language change, so requests carry the new language).
 */
class App : Application() {
    lateinit var preferences: SharedPreferences
    lateinit var database: DBHelper
    lateinit var backOffice: BackOffice

    override fun onCreate() {
        super.onCreate()
        instance = this
        initBackend()
    }

    fun initBackend() {
        val backend = Backend(this)
        preferences = backend.preferences
        database = backend.database
        backOffice = BackOffice(backend)
    }

    companion object {
        lateinit var instance: App

        @JvmName("instanceOf")
        fun getInstance(): App = instance
    }
}
