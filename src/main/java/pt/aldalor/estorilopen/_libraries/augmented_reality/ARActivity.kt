/*
 * onCreate reads the last known location, gives each stored interest point its straight-line
 * distance from there, sorts the points and lists them in a ListView; a tap passes the chosen
 * point's id to MainActivity. The companion keeps the live instance so other code can reach it
 * through getInstance, and onDestroy clears it.
 */
package pt.aldalor.estorilopen._libraries.augmented_reality

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.map.Maps

/**
 * The interest points around the user, nearest first, measured from the device's last known
 * location (no camera view: the points are listed). A tap hands the point to MainActivity as
 * "AR_InfoId"; this activity stays behind it, and MainActivity's back brings it to the front.
 */
class ARActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.activity_ar)

        val here = lastLocation()
        val points = App.instance.database.getPOIs(Maps.MAX_POINTS)
        // Without a location, distances are left as the points already hold them.
        if (here != null) points.forEach { it.distance = distance(here, it) }
        // sortedBy puts null distances first; with distances 40.5 and 12.0, the 12.0 point is
        // listed first.
        val shown = points.sortedBy { it.distance }

        val list = findViewById<ListView>(R.id.ar_points)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, shown.map {
            // toInt truncates, so 12.9 metres shows as 12.
            if (it.distance == null) it.title else getString(R.string.distance_meters, it.title, it.distance!!.toInt())
        })
        // position indexes shown, the same sorted list the adapter was built from.
        list.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("AR_InfoId", shown[position].id)
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of starting another
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        // It is cleared only while it still points to this activity, so a newer instance created
        // before this one is destroyed keeps its reference.
        if (instance == this) instance = null
        super.onDestroy()
    }

    private fun lastLocation(): Location? {
        // Returns null without the fine location permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Of the enabled providers' last fixes, the one with the latest time wins; the result is
        // null if none has a fix.
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    private fun distance(here: Location, point: InterestPoint): Double {
        val result = FloatArray(1)
        // distanceBetween writes the distance in metres into result[0].
        Location.distanceBetween(here.latitude, here.longitude, point.latitude.toDouble(), point.longitude.toDouble(), result)
        return result[0].toDouble()
    }

    companion object {
        private var instance: ARActivity? = null
        fun getInstance(): ARActivity? = instance
    }
}
