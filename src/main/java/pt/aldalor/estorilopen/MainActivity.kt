/*
 * Hosts one fragment container and a custom bottom navigation bar, and keeps the bar's images,
 * login button and banner strip in step with whichever fragment sits on top of main_container.
 * Screens are pushed by performTransaction, which adds the fragment to the back stack and then
 * sets the bar and banner visibility by fragment type; onBackPressed undoes this according to back
 * stack depth. The chosen language and the signed-in user live in the shared preferences;
 * switching language clears language-dependent data and restarts through LoadingScreen. Banners
 * rotate stored publicity items every 5 seconds on a Timer, or fall back to an ad view when the
 * build enables it; they are stopped in onStop and restarted in onStart.
 */
package pt.aldalor.estorilopen

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.facebook.login.LoginManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import java.sql.SQLException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import pt.aldalor.estorilopen._libraries.BottomNavigationViewHelper
import pt.aldalor.estorilopen._libraries.ContextWrapper
import pt.aldalor.estorilopen._libraries.augmented_reality.ARActivity
import pt.aldalor.estorilopen.calendar.CalendarDetailFragment
import pt.aldalor.estorilopen.calendar.CalendarMain
import pt.aldalor.estorilopen.lists.small_rows_list.DetailFragment
import pt.aldalor.estorilopen.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.estorilopen.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.estorilopen.lists.small_rows_list.ViewPagerWithListTabLayout
import pt.aldalor.estorilopen.main_menu.MainMenu
import pt.aldalor.estorilopen.main_menu.NEWS_THEME
import pt.aldalor.estorilopen.main_menu.PLAYERS_THEME
import pt.aldalor.estorilopen.main_menu.More
import pt.aldalor.estorilopen.map.MapDetailFragment
import pt.aldalor.estorilopen.photos.selfie.PhotoGallery
import pt.aldalor.estorilopen.photos.selfie.TakeAPhoto
import pt.aldalor.estorilopen.social_feed.SocialFeed
import pt.aldalor.estorilopen.user_profile.UserProfile

class MainActivity : AppCompatActivity() {

    /**
     * Time in ms of the last back press on an empty back stack. A second press within
     * TIME_INTERVAL exits: a press at 10000 stores 10000, a press at 11500 passes 10000 + 2000 >
     * 11500 and exits, and a press at 12500 only shows the toast again.
     */
    private var mBackPressed: Long = 0
    private val TIME_INTERVAL = 2000
    /**
     * Created lazily by showBanners the first time ads are used, and set back to null when custom
     * banners take the strip over.
     */
    private var mAdView: AdView? = null

    private lateinit var preferences: SharedPreferences
    /**
     * True once the more button has pushed the More screen, so the next tap goes back instead of
     * pushing More again. onBackPressed resets it only in its single-entry branch, and only when
     * More was on top.
     */
    private var more : Boolean = false
    /**
     * Non-null while a banner rotation is running. showBanners starts a timer only when this is
     * null, and stopBanners cancels it and clears it, so at most one rotation runs at a time.
     */
    private var timerProgressBarPub: Timer? = null
    /**
     * Set when the delayed pop in onBackPressed finds the fragment state already saved. onStart
     * performs the pop and clears the flag.
     */
    private var popOnStart = false

    /**
     * Wraps the base context with the locale stored under "Language", defaulting to pt, so
     * resources load in that language. It reads App.instance.preferences because the preferences
     * field is only assigned later, in onCreate.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        setContentView(R.layout.activity_main)

        // MainMenu is put in with replace and no back stack entry, so the root screen never counts
        // in backStackEntryCount. onBackPressed relies on this when it treats a count of 1 as a
        // return to the root.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.main_container, MainMenu())
                .commitAllowingStateLoss()

        preferences = App.instance.preferences

        // Opens a detail screen when the launching intent carries notification or AR extras;
        // otherwise MainMenu stays in place.
        startDetailViewWithIntent(getIntent())
        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).apply()

        // Initial bar state for the root screen: menu icon, bottom image shown, top bar image
        // hidden, and login button INVISIBLE, which keeps its layout space.
        val imageMore = findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<ImageView>(R.id.action_more)
        imageMore.setImageResource(R.drawable.menu)
        imageMore.scaleType = ImageView.ScaleType.CENTER_INSIDE

        val bottomNavigationImage = findViewById<ImageView>(R.id.bottom_navigation_image)
        bottomNavigationImage.visibility=View.VISIBLE

        val topBarImage = findViewById<ImageView>(R.id.topbar_image)
        topBarImage.visibility=View.GONE

        val loginBt = findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<LinearLayout>(R.id.bt_login)
        loginBt.visibility=View.INVISIBLE

        // Greys out the button of the language that is not in use; without a stored language the
        // default pt is assumed, so EN is greyed.
        if(App.instance.preferences.getString("Language", "pt") == "pt")
            findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<Button>(R.id.bt_EN).setTextColor(resources.getColor(R.color.colorGrayLanguage))
        else
            findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<Button>(R.id.bt_PT).setTextColor(resources.getColor(R.color.colorGrayLanguage))

        // A non-empty Username means a user is signed in, and the button then offers logout.
        if(preferences.getString("Username", "") != "")
            findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<TextView>(R.id.text_login).text = getString(R.string.logout)
        else
            findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<TextView>(R.id.text_login).text = getString(R.string.login)

        //**************************************************
        //*    Listener do botão de mudar para PT         **
        //**************************************************
        findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<View?>(R.id.bt_PT).setOnClickListener {
            // Acts only when the stored language differs. With no stored value, the "" default
            // also differs, so a tap still switches.
            if (preferences.getString("Language", "") != "pt") {
                findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<Button>(R.id.bt_EN).setTextColor(resources.getColor(R.color.colorGrayLanguage))
                findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<Button>(R.id.bt_PT).setTextColor(resources.getColor(R.color.black))

                // Stores the new language, marks ChangingLanguage and, unlike the EN handler, also
                // removes LastRounds, before the backend is reinitialised and the content is
                // reloaded.
                preferences.edit().putBoolean("ChangingLanguage", true).apply()
                preferences.edit().putString("Language", "pt").apply()
                preferences.edit().remove("LastRounds").apply()

                App.instance.initBackend()

                deleteLanguageDependentContent()
            }
        }

        //**************************************************
        //*   Listener do botão de o mudar para EN         **
        //**************************************************
        findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<View?>(R.id.bt_EN).setOnClickListener(View.OnClickListener {
            // Mirrors the PT handler for en, but leaves LastRounds in place.
            if (preferences.getString("Language", "") != "en") {
                findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<Button>(R.id.bt_PT).setTextColor(resources.getColor(R.color.colorGrayLanguage))
                findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<Button>(R.id.bt_EN).setTextColor(resources.getColor(R.color.black))

                preferences.edit().putBoolean("ChangingLanguage", true).apply()
                preferences.edit().putString("Language", "en").apply()

                App.instance.initBackend()
                deleteLanguageDependentContent()
            }
        })

        // Toggles the More screen. The first tap pushes More and switches the bar to its open
        // look: close icon, visible login button and top image instead of bottom image. The second
        // tap restores the images and goes through onBackPressed, which pops More and resets the
        // flag.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<View?>(R.id.action_more_bigger).setOnClickListener {

            if (!more) {
                more = true

                performTransaction(More())

                val imageMore = findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<ImageView>(R.id.action_more)
                imageMore.setImageResource(R.drawable.icon_close)
                imageMore.scaleType = ImageView.ScaleType.CENTER_INSIDE

                val loginBt = findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<LinearLayout>(R.id.bt_login)
                loginBt.visibility=View.VISIBLE

                val bottomNavigationImage = findViewById<ImageView>(R.id.bottom_navigation_image)
                bottomNavigationImage.visibility=View.GONE

                val topBarImage = findViewById<ImageView>(R.id.topbar_image)
                topBarImage.visibility=View.VISIBLE

            } else {
                val bottomNavigationImage = findViewById<ImageView>(R.id.bottom_navigation_image)
                bottomNavigationImage.visibility=View.VISIBLE

                val topBarImage = findViewById<ImageView>(R.id.topbar_image)
                topBarImage.visibility=View.GONE

                onBackPressed()
            }
        }

        findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<View?>(R.id.bt_login).setOnClickListener {
            // Signed in: ends the login manager session, removes every stored user key in one
            // editor, applied once, and relabels the button as login. Signed out: opens
            // UserProfile.
            if (preferences.getString("Username", "") != "") {
                if (LoginManager.getInstance() != null)
                    LoginManager.getInstance().logOut()
                val editor = preferences.edit()
                editor.remove("UserId")
                editor.remove("Username")
                editor.remove("Email")
                editor.remove("ProfilePicture")
                editor.remove("Phone")
                editor.remove("Option1")
                editor.remove("Option2")
                editor.remove("IsPublic")
                editor.remove("Trace")

                editor.apply()

                Toast.makeText(this, getString(R.string.logout_efetuado), Toast.LENGTH_SHORT).show()

                findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<TextView>(R.id.text_login).text = getString(R.string.login)
            } else {
                performTransaction(UserProfile())
            }
        }
        // Turns off the bar's shift mode through the helper before the item listener is attached.
        BottomNavigationViewHelper.disableShiftMode(findViewById(R.id.bottom_navigation))

        // Selecting an item other than the current one makes the divider visible; reselecting the
        // current item changes nothing.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener { item: MenuItem ->
            if (findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId != item.itemId) {
                findViewById<View>(R.id.bottom_navigation_divider).visibility = View.VISIBLE
                when (item.itemId) {
                }
            }

            // Returning true lets the tapped item become the selected one.
            true
        }
    }

    override fun onResume() {
        super.onResume()
        // Calls onResume directly on MainMenu or WebviewSimple when one of them is on top; any
        // other fragment gets only its normal lifecycle callbacks.
        when (val currentFragment = supportFragmentManager.findFragmentById(R.id.main_container)) {
            is MainMenu -> currentFragment.onResume()
            is WebviewSimple -> currentFragment.onResume()
        }
    }

    override fun onPause() {
        // The top fragment is paused before super.onPause, the reverse of the order used in
        // onResume.
        when (val currentFragment = supportFragmentManager.findFragmentById(R.id.main_container)) {
            is MainMenu -> currentFragment.onPause()
            is WebviewSimple -> currentFragment.onPause()
        }
        super.onPause()
    }

    /**
     * Checks three id extras in a fixed order, where -1 means the extra is absent. An id is used
     * only when its DAO finds the row, and only the first match opens a screen. For example,
     * Notification_InfoId 12 with no category opens an info detail themed with the notifications
     * label.
     */
    private fun startDetailViewWithIntent(fromIntent : Intent) {

        val notificationCategory = fromIntent.getStringExtra("Notification_Category")
        val notificationInfoId = fromIntent.getIntExtra("Notification_InfoId", -1)
        val notificationCalendarId = fromIntent.getIntExtra("Notification_CalendarId", -1)
        val arInfoId = fromIntent.getIntExtra("AR_InfoId", -1)

        if(notificationInfoId != -1 && App.instance.database.infoDao.queryForId(notificationInfoId) != null) {
            startDetailViewFromIntent("id", notificationInfoId, notificationCategory ?: getString(R.string.notifications))
        } else if(notificationCalendarId != -1 && App.instance.database.calendarDao.queryForId(notificationCalendarId) != null) {
            // Passing a null type makes startDetailViewFromIntent choose the calendar detail
            // fragment.
            startDetailViewFromIntent("id", notificationCalendarId, null)
        }else if(arInfoId != -1 && App.instance.database.interestPointsDao.queryForId(arInfoId) != null) {
            // AR ids open the map detail screen directly under the map theme.
            val bundle = Bundle()
            val fragment = MapDetailFragment()
            bundle.putString("theme", getString(R.string.map))
            bundle.putInt("id", arInfoId)
            fragment.arguments = bundle
            performTransaction(fragment)
        }
    }

    /**
     * Pushes the list pager filtered to NEWS_THEME through INFO_THEME; performTransaction then
     * sets the bar for that type.
     */
    fun goToNews() {
        val bundle = Bundle()
        bundle.putString("INFO_THEME", NEWS_THEME)

        val fragment = ViewPagerWithList()
        fragment.arguments = bundle

        performTransaction(fragment)
    }

    fun goToCalendar() {
        // Replaces the container without a back stack entry and without performTransaction, so the
        // bar visibility and the banners stay as they are.
        supportFragmentManager.beginTransaction().replace(R.id.main_container, CalendarMain()).commitAllowingStateLoss()
    }

    /** Scrolls the scroll views and lists of the fragment on top of main_container back to the top. */
    fun scrollToTop() {
        // Walks the view tree depth first. ScrollView and NestedScrollView are matched before
        // ViewGroup, so the walk scrolls them and does not descend into them; lists go back to
        // position 0.
        fun scroll(v: View) {
            when (v) {
                is android.widget.ScrollView -> v.smoothScrollTo(0, 0)
                is android.support.v4.widget.NestedScrollView -> v.smoothScrollTo(0, 0)
                is android.widget.AbsListView -> v.smoothScrollToPosition(0)
                is android.view.ViewGroup -> for (i in 0 until v.childCount) scroll(v.getChildAt(i))
            }
        }
        // Does nothing when the container has no fragment or the fragment has no view.
        supportFragmentManager.findFragmentById(R.id.main_container)?.view?.let { scroll(it) }
    }

    fun startNewIntent(classe: Class<*>) {
        startActivity(Intent(this, classe))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents that arrive while the activity already exists go through the same detail routing
        // as the launch intent.
        startDetailViewWithIntent(intent)
    }

    /**
     * Branch order matters: an existing AR screen wins, then exactly one back stack entry, then an
     * empty stack, then a profile being edited, and otherwise the default pop.
     */
    override fun onBackPressed() {
        // While an ARActivity instance exists, back brings it to the front. The top fragment is
        // popped 500 ms later, after the AR screen has been reordered, or at the next onStart if
        // this activity has saved its state by then.
        if (ARActivity.getInstance() != null) {
            Handler().postDelayed({
                // Popping after the fragment state has been saved would throw
                // IllegalStateException, so the pop is deferred to onStart instead.
                if (supportFragmentManager.isStateSaved) popOnStart = true
                else supportFragmentManager.popBackStackImmediate()
            }, 500)
            val i = Intent(this, ARActivity::class.java)
            // REORDER_TO_FRONT brings the existing AR activity forward rather than starting a new
            // one.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(i)
        } else if (supportFragmentManager.backStackEntryCount == 1) {
            // Exactly one entry means the pop returns to the root screen, so the full root bar
            // look is restored before popping: bar, bottom image and login text visible, menu
            // icon, top image and divider hidden, login button invisible.
            findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = View.VISIBLE

            val bottomNavigationImage = findViewById<ImageView>(R.id.bottom_navigation_image)
            bottomNavigationImage.visibility=View.VISIBLE

            val loginText = findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<TextView>(R.id.text_login)
            loginText.visibility = View.VISIBLE

            val imageMore = findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<ImageView>(R.id.action_more)
            imageMore.setImageResource(R.drawable.menu)

            val topBarImage = findViewById<ImageView>(R.id.topbar_image)
            topBarImage.visibility=View.GONE

            val loginBt = findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<LinearLayout>(R.id.bt_login)
            loginBt.visibility=View.INVISIBLE

            imageMore.scaleType = ImageView.ScaleType.CENTER_INSIDE

            findViewById<View>(R.id.bottom_navigation_divider).visibility = View.GONE

            // Checked before the pop, while More is still on top, so the toggle is reset only when
            // More itself is being closed.
            if ((supportFragmentManager.findFragmentById(R.id.main_container) as? More) != null) {
                more = false
            }

            supportFragmentManager.popBackStackImmediate()

            // The fragment left after the pop decides the final layout of the bar.
            val fragment = supportFragmentManager.findFragmentById(R.id.main_container)

            if ((fragment as? More) != null) {
                val loginBt = findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<LinearLayout>(R.id.bt_login)
                loginBt.visibility=View.VISIBLE

                val imageMore = findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<ImageView>(R.id.action_more)
                imageMore.setImageResource(R.drawable.icon_close)
                imageMore.scaleType = ImageView.ScaleType.CENTER_INSIDE

            } else {
                // Re-centres the bottom image at 80 dp square with a 30 px top margin; setMargins
                // takes pixels, while the size goes through Utils.dpToPx.
                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
                params.setMargins(0, 30, 0, 0)
                findViewById<ImageView>(R.id.bottom_navigation_image).layoutParams = params

                findViewById<ImageView>(R.id.bottom_navigation_image).layoutParams.width =  Utils.dpToPx(80, this);
                findViewById<ImageView>(R.id.bottom_navigation_image).layoutParams.height =  Utils.dpToPx(80, this);
            }

            (fragment as? More)?.onResume()
            (fragment as? DetailFragment)?.onResume()

            // The root screens never show banners.
            stopBanners()

        } else if (supportFragmentManager.backStackEntryCount == 0) {
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                // Second press inside the window: the default handling finishes the activity.
                super.onBackPressed()
            } else {
                Toast.makeText(this, this.getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
                mBackPressed = System.currentTimeMillis()
            }
        } else if (supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile && App.instance.preferences.getBoolean("EDITING_PROFILE", false)) {
            val fragment = supportFragmentManager.findFragmentById(R.id.main_container)
            (fragment as UserProfile).goBack()
        } else {
            // Two or more entries: the default pop runs, then the newly exposed fragment is
            // refreshed by type. A More screen gets the bar, top image and login text shown again,
            // and MainMenu rebuilds its top five fragments.
            super.onBackPressed()
            val currentFragment = supportFragmentManager.findFragmentById(R.id.main_container)
            if (currentFragment as? More? != null) {
                findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.topbar_image).visibility = View.VISIBLE
                findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<TextView>(R.id.text_login).visibility = View.VISIBLE

            }
            (currentFragment as? DetailFragment)?.onResume()
            (currentFragment as? TakeAPhoto)?.onResume()
            (currentFragment as? MainMenu)?.addTopFiveFragments()
            (currentFragment as? More)?.onResume()
            (currentFragment as? SocialFeed)?.onResume()
            // At least one entry remains after this pop, and the !! relies on the container then
            // holding a fragment. Banners follow whatever Utils.isFragmentWithBanner says about
            // it.
            if (!Utils.isFragmentWithBanner(currentFragment!!))
                stopBanners()
            else
                showBanners()
        }
    }

    //************************************
    //*      Funções Outras             **
    //************************************
    fun performTransaction(frag: Fragment){
        // Builds and commits the transaction on a new thread, then applies the bar changes on the
        // UI thread. Fragments are added, not replaced, so earlier screens stay in the container
        // beneath the new one; commitAllowingStateLoss lets the commit go through even after the
        // state has been saved.
        Thread {
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            when (frag) {
                is PhotoGallery -> {
                    // The asynchronous pop removes the current top entry, so the gallery takes its
                    // place instead of stacking on top of it.
                    supportFragmentManager.popBackStack()
                    fragmentTransaction.add(R.id.main_container, frag, "PhotoGallery")
                    fragmentTransaction.addToBackStack(null)
                }
                is UserProfile -> {
                    fragmentTransaction.add(R.id.main_container, frag, "UserProfile")
                    // The named back stack entry lets startUserProfileFrag pop back to just before
                    // the profile.
                    fragmentTransaction.addToBackStack("UserProfile")
                }
                else -> {
                    fragmentTransaction.add(R.id.main_container, frag)
                    fragmentTransaction.addToBackStack(null)
                }
            }
            fragmentTransaction.commitAllowingStateLoss()
            runOnUiThread {
                // Screens keep the bar only when they are MainMenu, More, or a tabbed list pager
                // whose INFO_THEME is PLAYERS_THEME. Every other screen hides the bar, both
                // images, the divider and the login text, and shows the banner strip only if Utils
                // reports that the fragment has banners.
                if (frag !is MainMenu && (frag !is ViewPagerWithListTabLayout || frag.arguments?.getString("INFO_THEME", "") != PLAYERS_THEME) && frag !is More) {
                    findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = View.GONE
                    findViewById<ImageView>(R.id.bottom_navigation_image).visibility = View.GONE
                    findViewById<ImageView>(R.id.topbar_image).visibility = View.GONE
                    findViewById<View>(R.id.bottom_navigation_divider).visibility = View.GONE
                    findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<TextView>(R.id.text_login).visibility = View.GONE
                    if(Utils.isFragmentWithBanner(frag))
                        showBanners()
                    else
                        findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.GONE
                } else {
                    findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.bottom_navigation_image).visibility = View.VISIBLE
                    findViewById<View>(R.id.bottom_navigation_divider).visibility = View.GONE
                    findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<TextView>(R.id.text_login).visibility = View.VISIBLE
                    // More also swaps the bottom image for the top bar image, matching the look
                    // set by the more button.
                    if (frag is More) {
                        findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.bottom_navigation_image).visibility = View.GONE
                        findViewById<ImageView>(R.id.topbar_image).visibility = View.VISIBLE

                    }
                    // Screens that keep the bar never show banners.
                    stopBanners()
                }
            }
        }.start()
    }

    /**
     * Updates the bar for the current login state, then pops the UserProfile entry and everything
     * above it. If no entry with that name exists, nothing is popped.
     */
    fun startUserProfileFrag() {
        updateTopBar()
        supportFragmentManager.popBackStackImmediate("UserProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * A null or blank type selects the calendar detail under the calendar label; any other type
     * selects the info detail and becomes its theme. The id is stored under idKey in both cases.
     */
    private fun startDetailViewFromIntent(idKey : String, id: Int, type: String?) {
        val bundle = Bundle()
        var fragment: Fragment = InfoDetailFragment()
        if (type == null || type.isBlank()) {
            fragment = CalendarDetailFragment()
            bundle.putString("theme", getString(R.string.calendar_label))
        } else
            bundle.putString("theme", type)
        bundle.putInt(idKey, id)
        fragment.arguments = bundle
        performTransaction(fragment)
    }

    /**
     * Forwards onDestroy to MainMenu or WebviewSimple, then removes MY_TOKEN and MY_TOKEN_DATE
     * from the preferences, so they are not kept once this activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        when (val currentFragment = supportFragmentManager.findFragmentById(R.id.main_container)) {
            is MainMenu -> currentFragment.onDestroy()
            is WebviewSimple -> currentFragment.onDestroy()
        }

        val editor = App.instance.preferences.edit()
        editor.remove("MY_TOKEN")
        editor.remove("MY_TOKEN_DATE")
        editor.apply()
    }

    override fun onStart() {
        super.onStart()
        // Finishes a pop that onBackPressed deferred because the state had already been saved.
        if (popOnStart) {
            popOnStart = false
            supportFragmentManager.popBackStackImmediate()
        }
        // Banners restart only for pushed screens; with an empty back stack the root screen shows
        // none.
        if (supportFragmentManager.backStackEntryCount >= 1) {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.main_container)
            if (Utils.isFragmentWithBanner(currentFragment!!))
                showBanners()
        }
    }

    /**
     * Stopping cancels the rotation timer and hides the strip; onStart starts them again for
     * screens with banners.
     */
    override fun onStop() {
        super.onStop()
        stopBanners()
    }

    /**
     * Loads the active banner publicity each time it runs. The rotation index is kept in ID_LISTA
     * and reset to 0 when it falls outside the list: with 3 items, a stored 5 becomes 0, and an
     * empty list also resets it to 0.
     */
    internal fun showBanners() {
        try {
            val list = App.instance.database.queryForActivePublicityWithType(PUB_BANNER,-1)
            val bannerIv = findViewById<View>(R.id.mainActivityBanner) as ImageButton
            Log.d("PUB", "----- VOU MOSTRAR BANNERS ----")
            if (!(preferences.getInt("ID_LISTA", 0) < list.size)) {
                preferences.edit().putInt("ID_LISTA", 0).apply()
            }

            // Custom banners start only when the list has items and the strip is hidden, so
            // calling this while the strip is visible does not start a second rotation. They take
            // priority over the ad view, which is removed from its layout and destroyed.
            if (list.isNotEmpty() && (findViewById<View>(R.id.mainActivityBannerLayout).visibility == View.INVISIBLE || findViewById<View>(R.id.mainActivityBannerLayout).visibility == View.GONE))
            {
                findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE

                if(BuildConfig.HAS_ADMOB && mAdView != null) {
                    var linearLayoutAd = mAdView!!.parent as 	LinearLayout
                    linearLayoutAd.removeView(mAdView)
                    mAdView!!.destroy()
                    mAdView = null
                }
                findViewById<View>(R.id.mainActivityBanner).visibility = View.VISIBLE

                if (timerProgressBarPub == null) {
                    timerProgressBarPub = Timer()
                    // Runs every 5000 ms with no initial delay, and each tick hops to the UI
                    // thread. The list is the one loaded here, so publicity saved later shows up
                    // only after stopBanners and a fresh showBanners.
                    timerProgressBarPub!!.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {

                            this@MainActivity.runOnUiThread {
                                if (!this@MainActivity.isFinishing) {
                                    val idLista = preferences.getInt("ID_LISTA", 0)
                                    // The index is re-read from the preferences on every tick, so
                                    // the position survives a stop and restart.
                                    val publicity = list[idLista]

                                    Utils.fillPublicity(this@MainActivity, bannerIv, publicity, false)

                                    // Each display raises the print count and saves the item
                                    // straight away.
                                    publicity.numberOfPrints++
                                    App.instance.database.publicityDao.createOrUpdate(publicity)

                                    val editor = preferences.edit()
                                    // WEIGHT_CONTROL counts the ticks shown for the current item.
                                    // An item of weight 1 or less moves on every tick; one of
                                    // weight 3 shows at counts 1 and 2, then at count 3 the index
                                    // moves on and the counter goes back to 0. After the last item
                                    // the index wraps to 0.
                                    editor.putInt("WEIGHT_CONTROL", preferences.getInt("WEIGHT_CONTROL", 0) + 1)
                                    editor.apply()

                                    if (publicity.weight <= 1 || preferences.getInt("WEIGHT_CONTROL", 0) >= publicity.weight) {
                                        if (idLista + 1 < list.size) {
                                            val editor = preferences.edit()
                                            editor.putInt("ID_LISTA", idLista + 1)
                                            editor.putInt("WEIGHT_CONTROL", 0)
                                            editor.apply()
                                        } else {
                                            val editor = preferences.edit()
                                            editor.putInt("ID_LISTA", 0)
                                            editor.putInt("WEIGHT_CONTROL", 0)
                                            editor.apply()
                                        }
                                    }

                                    bannerIv.setOnClickListener {
                                        try {
                                            publicity.numberOfClicks++
                                            App.instance.database.publicityDao.createOrUpdate(publicity)
                                            if (Utils.canOpenLink(publicity.url)) {

                                                var url = publicity.url
                                                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                                    url = "http://$url"
                                                }

                                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                                this@MainActivity.startActivity(browserIntent)
                                            }
                                        } catch (e: Exception) {
                                            // A failure on click is only printed; the banner keeps
                                            // rotating.
                                            e.printStackTrace()
                                        }

                                    }
                                }
                            }
                        }
                    }, 0, 5000)
                }

            }else if(BuildConfig.HAS_ADMOB){
                // Reached when the list is empty or the strip is already visible. With ads
                // enabled, the strip is shown with the custom banner image hidden.
                findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE
                findViewById<View>(R.id.mainActivityBanner).visibility = View.GONE
                // The ad view is built, attached and loaded only once, and then reused while it is
                // non-null.
                if(mAdView == null) {
                    mAdView = AdView(this)
                    mAdView!!.adSize = AdSize.SMART_BANNER
                    mAdView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
                    val mAdRequestBuilder = AdRequest.Builder()
                    val linearLayout = findViewById<LinearLayout>(R.id.mainActivityBannerLayout)
                    linearLayout.addView(mAdView)
                    // The ad view is shown only after an ad has loaded and is hidden again if
                    // loading fails.
                    mAdView!!.setAdListener(object : AdListener() {

                        override fun onAdLoaded() {
                            mAdView!!.visibility = View.VISIBLE
                            Log.e("ADS", "onAdLoaded")
                        }

                        override fun onAdFailedToLoad(errorCode: Int) {
                            Log.e("ADS", "onAdFailedToLoad errorCode " + errorCode)
                            mAdView!!.visibility = View.GONE
                        }

                        override fun onAdOpened() {
                            Log.e("ADS", "onAdOpened")
                        }

                        override fun onAdLeftApplication() {
                            Log.e("ADS", "onAdLeftApplication")
                        }

                        override fun onAdClosed() {
                            Log.e("ADS", "onAdClosed")
                        }
                    })
                    val mAdRequest = mAdRequestBuilder.build()
                    mAdView!!.loadAd(mAdRequest)
                }
            }
        } catch (e: SQLException) {
            // A database error is printed and leaves the strip as it was.
            e.printStackTrace()
        }


    }

    /**
     * Clearing the timer lets the next showBanners start a new rotation. The ad view is only
     * hidden, not destroyed, so it is reused later.
     */
    internal fun stopBanners() {
        Log.d("PUB", "----- VOU PARAR BANNERS ----")
        timerProgressBarPub?.cancel()
        timerProgressBarPub = null

        findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.GONE
        if(BuildConfig.HAS_ADMOB) {
            if(mAdView != null )
                mAdView!!.setVisibility(View.GONE)
        }
    }

    /**
     * Resets the update date and deletes the language-dependent data, then opens LoadingScreen and
     * finishes this activity, so the next activity reads the new locale in attachBaseContext.
     */
    private fun deleteLanguageDependentContent() {
        App.instance.backOffice.resetUpdatesDate()
        App.instance.database.deleteLanguageDependentContent()
        startActivity(Intent(this, LoadingScreen::class.java))
        finish()
    }

    /**
     * Signed in: the login button says logout and the bar is shown; signed out it says login again.
     */
    fun updateTopBar() {
        // The signed-in case also switches the more icon to close and shows the bar, giving it the
        // same look as when More is open.
        if(preferences.getString("Username", "") != "") {
            findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<TextView>(R.id.text_login).text = getString(R.string.logout)

            findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<LinearLayout>(R.id.bt_login).visibility = View.VISIBLE

            findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<ImageView>(R.id.action_more).setImageResource(R.drawable.icon_close)
            findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<ImageView>(R.id.action_more).scaleType = ImageView.ScaleType.CENTER_INSIDE

            findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = View.VISIBLE
        } else
            findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<TextView>(R.id.text_login).text = getString(R.string.login)
    }
}
