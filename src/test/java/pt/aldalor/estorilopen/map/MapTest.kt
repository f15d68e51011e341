/*
 * Covers the map screens opened from More: the Mapa pager with its directions, parking and venue
 * pages, the interest-point list and its detail, and the augmented-reality list that hands a
 * chosen point back to MainActivity. The top-level helpers here (tapInMore, awaitPage,
 * nextStarted, ListView.items and ListView.tap) are also imported by other test files. Geo intents
 * are read from Robolectric's queue of started activities, and each nextStarted call takes one
 * intent off that queue.
 */
package pt.aldalor.estorilopen.map

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.app.Fragment
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.StandIns
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.WebviewSimple
import pt.aldalor.estorilopen._libraries.augmented_reality.ARActivity
import pt.aldalor.estorilopen.lists.openMore
import pt.aldalor.estorilopen.lists.shown
import pt.aldalor.estorilopen.selfie.ImagePager

/** Opens the More menu and taps one of its entries. */
fun MainActivity.tapInMore(button: Int) = openMore().view!!.findViewById<View>(button).performClick()

/** A page of a pager screen, once its view exists. */
inline fun <reified T : Fragment> Fragment.awaitPage(): T {
    // Waits until a child fragment of type T has a view, since pager pages are created lazily. The
    // cast on the next line cannot fail because first only matches instances of T.
    StandIns.await(T::class.java.simpleName) { childFragmentManager.fragments.any { it is T && it.view != null } }
    return childFragmentManager.fragments.first { it is T } as T
}

/**
 * Takes the oldest recorded started intent off the queue. It is null when none is left, so each
 * call should follow exactly one click that starts an activity.
 */
fun MainActivity.nextStarted(): Intent = shadowOf(this).nextStartedActivity

/**
 * Uses each adapter item's toString, so both the order and the text come from the adapter.
 */
fun ListView.items() = (0 until adapter.count).map { adapter.getItem(it).toString() }

/**
 * Builds a fresh row view for the position and fires the item click, using the position as both
 * index and id.
 */
fun ListView.tap(position: Int) = performItemClick(adapter.getView(position, null, this), position, position.toLong())

@RunWith(RobolectricTestRunner::class)
class MapTest {
    @After
    fun tearDown() = StandIns.tearDown()

    @Test
    fun mapTabsShowTheWayParkingAndVenueAndGoButtonsOpenGeo() {
        val main = StandIns.launchApp()
        main.tapInMore(R.id.bt_mapa)
        val mapa = main.shown<Mapa>()
        assertEquals(View.VISIBLE, mapa.view!!.findViewById<ImageView>(R.id.picture_mapa).visibility)

        val way = mapa.awaitPage<ComoChegar>().view!!
        assertEquals("Clube de Ténis da Costa", way.findViewById<TextView>(R.id.titlemain).text)
        assertEquals(2, way.findViewById<LinearLayout>(R.id.child_container_map).childCount)
        way.findViewById<View>(R.id.bt_como_chegar).performClick()
        // The directions button starts a geo: URI holding the venue's latitude and longitude.
        assertEquals("geo:38.7058,-9.4187", main.nextStarted().data.toString())

        val parks = mapa.awaitPage<Estacionar>().view!!.findViewById<LinearLayout>(R.id.child_container_map)
        assertEquals(3, parks.childCount)
        parks.getChildAt(1).findViewById<View>(R.id.button_parking).performClick()
        assertEquals("geo:38.7031,-9.4152", main.nextStarted().data.toString())

        val venue = mapa.awaitPage<WebviewSimple>().view!!.findViewById<WebView>(R.id.webview)
        // The venue page loads whatever link the PARAMS_PDFLINK preference holds, so the expected
        // URL follows the synced parameters.
        assertEquals(App.instance.preferences.getString("PARAMS_PDFLINK", null), shadowOf(venue).lastLoadedUrl)

        // Without the address item the first one has no coordinates: no directions button.
        StandIns.admin("delete?entity=info&id=170")
        var synced = false
        // Re-syncs the directions theme's info items (offset 0, up to 100), so the deleted address
        // item is gone locally. awaitBackground then lets the local writes finish before a new
        // Mapa is built.
        App.instance.backOffice.getInfos(Listener<Any> { synced = true }, COMOCHEGAR_THEME, 0, 100)
        StandIns.await("the sync") { synced }
        StandIns.awaitBackground()
        main.performTransaction(Mapa())
        // Compared by identity, because the same Mapa would still hold the old pages.
        StandIns.await("a new map screen") { main.shown<Mapa>() !== mapa }
        val bare = main.shown<Mapa>().awaitPage<ComoChegar>().view!!
        assertEquals("De comboio", bare.findViewById<TextView>(R.id.titlemain).text)
        assertEquals(View.GONE, bare.findViewById<View>(R.id.bt_como_chegar).visibility)
    }

    @Test
    fun interestPointsOpenTheirDetailWithPictureAndGeo() {
        val main = StandIns.launchApp()
        main.tapInMore(R.id.bt_mapa)
        main.shown<Mapa>().view!!.findViewById<View>(R.id.picture_mapa).performClick()
        val points = main.shown<Maps>().view!!.findViewById<ListView>(R.id.list_points)
        // Three points in adapter order; index 2 is Park & Ride, which the next tap opens.
        assertEquals(listOf("Parque do Clube (P1)", "Parque da Estação (P2)", "Park & Ride"), points.items())

        points.tap(2)
        val detail = main.shown<MapDetailFragment>().view!!
        assertEquals("Park & Ride", detail.findViewById<TextView>(R.id.title_main).text)
        detail.findViewById<View>(R.id.map_arrow).performClick()
        assertEquals("geo:38.7143,-9.4011", main.nextStarted().data.toString())

        detail.findViewById<View>(R.id.map_point_image).performClick()
        val full = main.nextStarted()
        // The picture tap passes the whole Image to the pager as the "current" extra. The pager
        // finishes when its picture is tapped.
        assertTrue((full.getSerializableExtra("current") as Image).sourceLink.endsWith("/files/poi-park-ride.jpg"))
        val pager = Robolectric.buildActivity(ImagePager::class.java, full).setup().get()
        pager.findViewById<View>(R.id.image_pager_picture).performClick()
        assertTrue(pager.isFinishing)
    }

    @Test
    fun augmentedRealityListsNearestPointsAndHandsTheChosenOneToMain() {
        val main = StandIns.launchApp()
        shadowOf(main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        main.performTransaction(Maps())
        main.shown<Maps>().view!!.findViewById<View>(R.id.bt_ar).performClick()
        val ar = Robolectric.buildActivity(ARActivity::class.java, main.nextStarted())
        // A fix close to Park & Ride, so that point is expected first in the list. The provider is
        // enabled and this last known location set before setup, so the AR screen finds it as it
        // starts.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 38.7140; longitude = -9.4015; time = 1 }
        shadowOf(ar.get().getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        }
        ar.setup()
        try {
            val points = ar.get().findViewById<ListView>(R.id.ar_points)
            assertTrue(points.items()[0], points.items()[0].startsWith("Park & Ride · "))

            points.tap(0)
            val chosen = shadowOf(ar.get()).nextStartedActivity
            // The chosen point's info id travels as the AR_InfoId extra. Activity.onNewIntent is
            // protected, so it is reached by reflection.
            assertEquals(403, chosen.getIntExtra("AR_InfoId", -1))
            android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                    .apply { isAccessible = true }.invoke(main, chosen)
            assertEquals("Park & Ride", main.shown<MapDetailFragment>().view!!.findViewById<TextView>(R.id.title_main).text)

            main.onBackPressed()
            // Back from the detail starts the AR screen again rather than only popping back to the
            // list.
            assertEquals(ARActivity::class.java.name, main.nextStarted().component!!.className)
            // Main saves its state behind the AR screen before the pop; the pop waits for main's next start.
            fun call(name: String, vararg args: Any) = FragmentActivity::class.java.getDeclaredMethod(name, *args.map { it.javaClass }.toTypedArray())
                    .apply { isAccessible = true }.invoke(main, *args)
            // Both lifecycle methods are non-public on FragmentActivity. call looks them up using
            // the runtime classes of its arguments, so the argument must be exactly a Bundle.
            call("onSaveInstanceState", Bundle())
            StandIns.pause(600)
            call("onStart")
            main.shown<Maps>()
        } finally {
            // Runs in finally so the AR activity is paused, stopped and destroyed even when an
            // assertion fails; getInstance is then expected to be null.
            ar.pause().stop().destroy()
        }
        assertNull(ARActivity.getInstance())
    }
}
