/*
 * onCreateView loads up to MAX_POINTS interest points from the database, lists their titles and,
 * on a tap, has MainActivity show a MapDetailFragment for that point. The AR button starts
 * ARActivity at once when checkLocationPermissions returns true. Otherwise only
 * onRequestPermissionsResult starts it, once the LOCATION_PERMISSIONS request comes back granted.
 */
package pt.aldalor.estorilopen.map

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.LOCATION_PERMISSIONS
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.augmented_reality.ARActivity

/**
 * The interest points stored in the database, as a list: a tap opens the point's detail. The
 * augmented reality button opens ARActivity once location may be read.
 */
class Maps : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_maps, container, false)
        Utils.navigationBar(rootView, getString(R.string.map), activity!!)

        // One list feeds both the titles and the click handler, so a tapped position maps straight
        // to points[position].
        val points = App.instance.database.getPOIs(MAX_POINTS)
        val list = rootView.findViewById<ListView>(R.id.list_points)
        list.adapter = ArrayAdapter(activity!!, android.R.layout.simple_list_item_1, points.map { it.title })
        list.setOnItemClickListener { _, _, position, _ ->
            val bundle = Bundle()
            bundle.putString("theme", getString(R.string.map))
            // The detail fragment gets the point's id, with the map title as its theme.
            bundle.putInt("id", points[position].id)
            val fragment = MapDetailFragment()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        }

        rootView.findViewById<View>(R.id.bt_ar).setOnClickListener {
            if (Utils.checkLocationPermissions(this)) startActivity(Intent(activity, ARActivity::class.java))
        }
        return rootView
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the location request code, and only when checkGrantedPermissions accepts the
        // results, starts ARActivity; a denial leaves the user on this list.
        if (requestCode == LOCATION_PERMISSIONS && Utils.checkGrantedPermissions(grantResults))
            startActivity(Intent(activity, ARActivity::class.java))
    }

    companion object {
        /**
         * ARActivity passes the same limit to getPOIs, so both screens read the same number of
         * points.
         */
        const val MAX_POINTS = 100L
    }
}
