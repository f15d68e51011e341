package pt.aldalor.estorilopen

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.widget.TextView

/** Shows the app's version name and code in a TextView built in code (no layout). */
class VersionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            text = "$versionName (${Utils.getVersionCode(this@VersionActivity)})"
        })
    }
}
