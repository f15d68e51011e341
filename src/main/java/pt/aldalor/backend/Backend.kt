/*
 * Builds the shared context, the preferences file and the database helper once per instance, and
 * reads the installed version code.
 */
package pt.aldalor.backend

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import pt.aldalor.backend.database.DBHelper

/**
 * Holds what the back-office layer shares: the application context, its preferences and the database.
 */
class Backend(context: Context) {
    val context: Context = context.applicationContext ?: context
    val preferences: SharedPreferences =
            this.context.getSharedPreferences(this.context.packageName + "_preferences", Context.MODE_PRIVATE)
    /**
     * Kotlin runs property initializers in declaration order, so preferences already exist when
     * they are passed to the database helper.
     */
    val database: DBHelper = DBHelper.getHelper(this.context, preferences)

    fun getVersionCode(): Int {
        return try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            1
        }
    }
}
