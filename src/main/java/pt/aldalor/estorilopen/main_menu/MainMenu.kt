/*
 * Builds the home screen fragment: a highlights image slider, a featured slider showing either top
 * players or today's matches, a tickets button, and a tab pager of news, video, Twitter, schedule
 * and, optionally, Spotify pages. The games flag is set in onCreateView from the current time and
 * picks between the player slider and the match slider. configMainMatchSlider clears that flag
 * when no event falls on today. refresh() rebuilds the active featured slider and the highlights
 * slider from the local database, then recreates the pager pages; it runs once the view exists and
 * again after a pull-to-refresh request whose callback gets null. The slider page listeners read
 * itemsPlayer, itensOfDay and eventOfSlide to fill the text overlays for the selected page, so
 * those fields must match the slides that were added.
 */
package pt.aldalor.estorilopen.main_menu

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.microsoft.appcenter.analytics.Analytics

import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.RoundItem
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.MagicViewPager
import pt.aldalor.estorilopen._libraries.SwipeRefreshCustom
import pt.aldalor.estorilopen.lists.small_rows_list.PlayerDetailFragment
import pt.aldalor.estorilopen.main_menu.top_five.News
import pt.aldalor.estorilopen.main_menu.top_five.Schedule
import pt.aldalor.estorilopen.main_menu.top_five.Spotify
import pt.aldalor.estorilopen.main_menu.top_five.Twitter
import pt.aldalor.estorilopen.main_menu.top_five.Youtube
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.estorilopen.BuildConfig
import pt.aldalor.estorilopen.requireView

const val MAX_ELEMENTS = 5L
/**
 * The theme keys are taken by position from the BuildConfig themes array; NEWS_THEME is the theme
 * passed to the back-office request on pull-to-refresh.
 */
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val PLAYERS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
/**
 * Key passed with an InfoItem to Utils.startYoutubeWithFullscreenMainMenu to find the item's video
 * link.
 */
const val VIDEO_LINK = "Video Link"
val QUIZ_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[6]
/**
 * Minimum gap in milliseconds between two accepted pull-to-refresh requests, compared against
 * mRefresh.
 */
const val TIME_INTERVAL = 5000
const val SUBTITLE = "Subtitle"
const val SUBTITLE_EN = "Subtitle_EN"

class MainMenu : Fragment() {

    /**
     * Both the tab layout and the pager are created in onViewCreated, so they stay unset until the
     * view exists.
     */
    private lateinit var tabLayout: TabLayout
    private var viewPager: MagicViewPager? = null
    private lateinit var adapter: PagerAdapter
    /**
     * Last page position reported by the pager's onPageScrolled; addTopFiveFragments uses it to
     * return to the same tab after the pages are recreated.
     */
    private var currentPagerPosition = 0

    /**
     * Time in epoch milliseconds of the last refresh request actually sent. It stays 0 until the
     * first one, so the first pull always passes the TIME_INTERVAL check.
     */
    var mRefresh = 0L

    private var roundtext: String = ""

    private val itemsDescription = ArrayList<String>()

    /**
     * Players shown by the player slider, in slide order. The slider's page listener indexes this
     * list by page position.
     */
    private var itemsPlayer: List<Participant>? = null

    /**
     * Calendar events whose start falls on today's date, rebuilt by each configMainMatchSlider
     * call.
     */
    private var itensOfDay: MutableList<CalendarItem>? = ArrayList()
    // The index in itensOfDay of the event each match slide shows
    private val eventOfSlide = ArrayList<Int>()
    /**
     * When true the match slider is shown and the tickets layout and player slider are hidden;
     * when false it is the other way round.
     */
    var games = false

    /**
     * Inflates the layout, decides the games flag, and scales the header image as the page
     * scrolls; the remaining wiring waits for onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.main_menu, container, false)

        val timestamp = System.currentTimeMillis()
        // games is true only when the current time lies inside this fixed window of epoch
        // milliseconds, both ends included.
        if (timestamp in 1556319600000..1557097200000) {
            games=true
        }

        // Paired with the "Exit" event sent in onDestroyView.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Enter"))// Enter
        itemsPlayer = ArrayList<Participant>()

        val scrollView = rootView.findViewById<NestedScrollView>(R.id.scroll_main)
        // The listener runs on every scroll change and is ignored once the fragment is detached,
        // because activity would then be null.
        scrollView.viewTreeObserver.addOnScrollChangedListener {
            if (isAdded) {
                val scroll = scrollView.scrollY
                // The slider's small height in pixels plus 50 px is the scroll distance over which
                // the header image shrinks.
                val slider_height = resources.getDimension(R.dimen.slider_height_small).toInt() + 50
                // fraction of the slider height scrolled so far, clamped to 0..1
                var x = Math.min(Math.max(scroll, 0), slider_height).toFloat() / slider_height
                // The image scale is 1 - x until x reaches 0.62, then it stays at 0.38, so the
                // curve is continuous. For example, with slider_height 300, a scroll of 150 gives
                // x = 0.5 and scale 0.5, while a scroll of 240 gives x = 0.8 and scale 0.38.
                if (x < 0.62)
                    Utils.changeImageSize(activity!!, 1 - x)
                else
                    Utils.changeImageSize(activity!!, 0.38f)

            }
        }
        return rootView
    }

    /**
     * Only sends the exit analytics event before the normal teardown.
     */
    override fun onDestroyView() {


        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Exit")) // Exit

        super.onDestroyView()


    }

    /**
     * Wires the tickets button, pull-to-refresh and the tabs and pager, shows the layout for the
     * games flag, then calls refresh(). The featured slider is configured once more one second
     * later.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //TICKETs LAYOUT
        view.findViewById<LinearLayout>(R.id.layout_tickets).setOnClickListener {
            // An empty or missing ticket link shows a "not available" toast; otherwise the stored
            // link opens through an ACTION_VIEW intent.
            if (App.instance.preferences.getString("PARAMS_TICKETSLINK", "") == "") {
                Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(App.instance.preferences.getString("PARAMS_TICKETSLINK", "")))
                startActivity(intent)
            }
        }

        //SWIPE REFRESH
        view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            // Pulls inside TIME_INTERVAL of the last sent request only stop the spinner. mRefresh
            // is updated only when a request is actually sent, so offline pulls do not start the
            // wait.
            if (System.currentTimeMillis() - mRefresh > TIME_INTERVAL) {
                Log.d("Refresh", "Going to refresh")
                if (Utils.isOnline(activity!!)) {
                    mRefresh = System.currentTimeMillis()
                    // The callback first stops the spinner. Null means success and triggers
                    // refresh(). The string "error" shows an error toast, and any other non-null
                    // response only stops the spinner. The isAdded check skips all of this if the
                    // fragment left before the response arrived.
                    val networkCallback = Listener<Any?> { response ->

                        if (isAdded) {
                            requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setRefreshing(false)
                            if (response != null) {
                                if (response == "error") {
                                    Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                refresh()
                            }
                        }
                    }

                    Utils.performBackOfficeRequests(networkCallback, NEWS_THEME)

                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setRefreshing(false)
                }
            } else {
                Log.d("Refresh", "NOT going to refresh")
                requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setRefreshing(false)
            }
        })

        tabLayout = view.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.news_label)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.youtube)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.twitter_label)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.calendar_label)))
        // The Spotify tab is added only when a Spotify link preference exists. The adapter count
        // is taken from the tab count, so page 4 (Spotify) can be created only in that case.
        if (App.instance.preferences.getString("PARAMS_SPOTIFYLINK", null) != null) {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.spotify_label)))
        }

        viewPager = view.findViewById<View>(R.id.viewpager) as MagicViewPager
        var fragmentManager = childFragmentManager
        var tabcount = tabLayout.tabCount
        adapter = PagerAdapter(fragmentManager, tabcount)
        viewPager?.adapter = adapter
        // Keeps up to two pages on each side of the current one alive.
        viewPager?.offscreenPageLimit = 2

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                // Records the page being scrolled so addTopFiveFragments can restore it.
                currentPagerPosition = position

            }

            // Keeps the tab strip in step with swipes; the tab listener below does the reverse.
            override fun onPageSelected(position: Int) {
                tabLayout.getTabAt(position)?.select()
            }


            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager?.setCurrentItem(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })


        // Sets the visibility before refresh() so the layout already matches the games flag on
        // first display.
        if (!games) {
            requireView().findViewById<LinearLayout>(R.id.layout_tickets).visibility=View.VISIBLE
            requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).visibility=View.VISIBLE
            requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).visibility=View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_tickets).visibility=View.GONE
            requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).visibility=View.GONE
            requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).visibility=View.VISIBLE
        }
        refresh()

        // One second later, if still attached, the active featured slider is rebuilt again and its
        // arrow buttons re-wired, using the activity as context.
        Handler().postDelayed({
            if (isAdded) {
                if (!games) {
                    configMainPlayerSlider(activity!!)

                    requireView().findViewById<ImageView>(R.id.left_arrow).setOnClickListener {
                        requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).movePrevPosition(true)
                    }

                    requireView().findViewById<ImageView>(R.id.right_arrow).setOnClickListener {
                        requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).moveNextPosition(true)
                    }
                } else {

                    configMainMatchSlider(activity!!)

                    requireView().findViewById<LinearLayout>(R.id.left_arrow_match).setOnClickListener {
                        requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).movePrevPosition(true)
                    }

                    requireView().findViewById<LinearLayout>(R.id.right_arrow_match).setOnClickListener {
                        requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).moveNextPosition(true)
                    }
                }
            }
        }, 1000)

    }


    /**
     * Rebuilds the visible content: sets visibility for the games flag, rebuilds the player or
     * match slider and its arrows, rebuilds the highlights slider, and recreates the pager pages.
     * It needs a live view and context, because both are read with requireView() and context!!.
     */
    fun refresh() {

        if (!games) {
            requireView().findViewById<LinearLayout>(R.id.layout_tickets).visibility=View.VISIBLE
            requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).visibility=View.VISIBLE
            requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).visibility=View.GONE

            configMainPlayerSlider(context!!)

            requireView().findViewById<ImageView>(R.id.left_arrow).setOnClickListener {
                requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).movePrevPosition(true)
            }

            requireView().findViewById<ImageView>(R.id.right_arrow).setOnClickListener {
                requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).moveNextPosition(true)
            }


        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_tickets).visibility=View.GONE
            requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).visibility=View.GONE
            requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).visibility=View.VISIBLE

            // This call may clear games and switch to the player slider when no events fall on
            // today.
            configMainMatchSlider(context!!)

            requireView().findViewById<LinearLayout>(R.id.left_arrow_match).setOnClickListener {
                requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).movePrevPosition(true)
            }

            requireView().findViewById<LinearLayout>(R.id.right_arrow_match).setOnClickListener {
                requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).moveNextPosition(true)
            }

        }

        configMainImageSlider(context!!)
        // Recreates the tab pages so they reload their content after the database may have
        // changed.
        addTopFiveFragments()
    }

    /**
     * Stops the highlights slider's auto-cycle while the fragment is not visible; onResume starts
     * it again.
     */
    override fun onStop() {
        requireView().findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()

        val image_slider_main = requireView().findViewById<SliderLayout?>(R.id.image_slider_main)
        // Auto-cycling starts only when there are at least two highlights; with one highlight
        // configMainImageSlider has already stopped it.
        if (image_slider_main != null && image_slider_main.getSliderCount() > 1) {
            image_slider_main.startAutoCycle()
        }
    }


    //CONFIGS THE MAIN IMAGE SLIDER
    private fun configMainImageSlider(context: Context) {

        Utils.resizeSliderPageIndicators(requireView().findViewById<SliderLayout>(R.id.image_slider_main))

        // Clears the slides from an earlier call so that refreshes do not stack duplicates.
        requireView().findViewById<SliderLayout>(R.id.image_slider_main).removeAllSliders()

        val gradient_shape = requireView().findViewById<SliderLayout>(R.id.image_slider_main).findViewById<View>(R.id.gradient)

        gradient_shape.visibility = View.GONE

        try {
            val highlights = App.instance.database.getHighlights(5)
            if (highlights.size > 0) {

                for (highlight in highlights) {
                    val image = App.instance.database.lookupFirstImageFor(highlight)
                    val slider = Utils.newSlider(context, image, true)

                    slider.setOnSliderClickListener {
                        Utils.startDetailFragment(activity as MainActivity, highlight, getString(R.string.highlights_label))

                    }

                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).addSlider(slider)
                }
                // The text overlay is filled for the slider's current page, which indexes the
                // highlights list in the same order the slides were added.
                val current = requireView().findViewById<SliderLayout>(R.id.image_slider_main).currentPosition
                updateMainSliderValues(highlights[current])

                // With a single highlight the indicator is hidden, swiping and cycling are
                // stopped, and a tap on the slider's parent view opens that highlight instead.
                if (highlights.size == 1) {
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)

                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).disableInteractions()
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).parent.run {
                        (this as View).setOnClickListener {

                            Utils.startDetailFragment(activity as MainActivity, highlights[0], getString(R.string.highlights_label))
                        }
                    }

                } else {
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        }

                        override fun onPageSelected(position: Int) {
                            // Page positions past the end of the list are ignored rather than
                            // indexed.
                            if (position <= highlights.size - 1)
                                updateMainSliderValues(highlights[position])

                        }

                        override fun onPageScrollStateChanged(state: Int) {
                        }
                    })
                }


            } else {
                requireView().findViewById<SliderLayout>(R.id.image_slider_main).visibility = View.GONE
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }

    //CONFIGS THE MAIN PLAYER SLIDER
    internal fun configMainPlayerSlider(context: Context) {


        Utils.resizeSliderPageIndicators(requireView().findViewById<SliderLayout>(R.id.image_slider_main_player))

        requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).removeAllSliders()

        // Sets the gradient background and then hides the gradient view, so it stays invisible
        // after each rebuild.
        requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).findViewById<View>(R.id.gradient).setBackgroundResource(R.drawable.detailview_gradient)

        requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).findViewById<View>(R.id.gradient).visibility = View.GONE


        try {
            // itemsPlayer is replaced here and read later by the page listener, so slide order and
            // list order stay the same.
            itemsPlayer = App.instance.database.getParticipantsMain(5)
            if (itemsPlayer!!.isNotEmpty()) {
                for (player in itemsPlayer!!) {
                    val image = App.instance.database.lookupFirstImageFor(player)
                    val slider = Utils.newSliderPlayer(context, image, true)

                    slider.setOnSliderClickListener {
                        val bundle = Bundle()
                        bundle.putInt("id", player.getId())
                        bundle.putString("theme", getString(R.string.jogadores))
                        val fragment = PlayerDetailFragment()
                        fragment.arguments = bundle

                        (activity as MainActivity).performTransaction(fragment)

                    }

                    requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).addSlider(slider)
                }
                val current = requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).currentPosition
                updateMainSliderPlayerValues(this.itemsPlayer!![current])

                requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)

                requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).stopAutoCycle()


                requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        if (position <= itemsPlayer!!.size - 1)
                            updateMainSliderPlayerValues(this@MainMenu.itemsPlayer!![position])

                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }
                })

            } else {
                requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).visibility = View.GONE
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }


    //CONFIGS THE MAIN MATCH SLIDER
    internal fun configMainMatchSlider(context: Context) {


        Utils.resizeSliderPageIndicators(requireView().findViewById<SliderLayout>(R.id.image_slider_main_match))

        requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).removeAllSliders()
        // Auto-cycling is stopped, so the match slides change only through swipes or the arrow
        // buttons.
        requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).stopAutoCycle()

        requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).findViewById<View>(R.id.gradient).setBackgroundResource(R.drawable.detailview_gradient)

        requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).findViewById<View>(R.id.gradient).visibility = View.GONE


        // The database query results are filtered below to events whose start date is today.
        val calendarItems = App.instance.database.getCurrentCalendarEvents(-1, false)

        val calendarDate = Calendar.getInstance()
        val todayDate = Calendar.getInstance()

        // Both lists are rebuilt from scratch so that eventOfSlide indexes stay valid for the new
        // itensOfDay.
        itensOfDay!!.clear()
        eventOfSlide.clear()

        for (event in calendarItems) {
            val beginTimestamp = event.beginTimeInMillis
            calendarDate.timeInMillis = beginTimestamp
            val calendarYear = calendarDate.get(Calendar.YEAR)
            val calendarMonth = calendarDate.get(Calendar.MONTH)
            val calendarDay = calendarDate.get(Calendar.DAY_OF_MONTH)

            todayDate.timeInMillis = System.currentTimeMillis()

            val todayYear = todayDate.get(Calendar.YEAR)
            val todayMonth = todayDate.get(Calendar.MONTH)
            val todayDay = todayDate.get(Calendar.DAY_OF_MONTH)

            // Year, month and day are compared in the device's default time zone, so an event
            // counts as today by local calendar date and not by a 24-hour window.
            if (calendarYear == todayYear && calendarMonth == todayMonth && calendarDay == todayDay) {
                itensOfDay!!.add(event)
            }
        }
        // iteration counts every event of the day, including those skipped below for lacking a
        // round or players. The match texts are filled for the first event that yields a slide.
        var iteration=0

        // The loop below adds a slide only when the event's first round has both participant ids
        // and both players resolve. For example, if today's events are [A with no round, B, C],
        // then B gets iteration 2 and C gets iteration 3, so eventOfSlide becomes [1, 2] and page
        // 1 maps to itensOfDay[2] = C.
        if (itensOfDay!!.size > 0) {
            for (event in itensOfDay!!) {

                iteration++

                val round = Utils.getRound(event.id)
                if (!round.isEmpty()) {
                    val item = round[0]
                    if (item.getParticipant1_id() != null && item.getParticipant2_id() != null) {

                        val player1 = Utils.getPlayer(item.getParticipant1_id().toInt())
                        val player2 = Utils.getPlayer(item.getParticipant2_id().toInt())
                        if (player1 != null && player2 != null) {

                            try {


                                    val image = App.instance.database.lookupFirstImageFor(player1)
                                    // The slide image is player 1's first image; both players'
                                    // pictures appear in the overlay views.
                                    val slider = Utils.newSliderPlayer(context, image, true)

                                    slider.setOnSliderClickListener {

                                    }


                                    eventOfSlide.add(iteration - 1)
                                    // fill the texts for the first match of the day
                                    if (eventOfSlide.size == 1) {
                                        // The event's position is passed, so the schedule prefix
                                        // compares it with the day's previous event.
                                        updateMainSliderMatchValues(item, iteration - 1, itensOfDay!!, event, player1, player2)
                                    }

                                    requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).addSlider(slider)

                            } catch (e: SQLException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }

            }

            requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // Repeats the round and player lookups for the selected slide's event and refills
                // the overlay text only when they all succeed again.
                override fun onPageSelected(position: Int) {

                    // Slide positions are mapped to the index of their event among today's events.
                    val round = Utils.getRound(itensOfDay!![eventOfSlide[position]].getId())
                    if (!round.isEmpty()) {

                        val item = round[0]
                        if (item.getParticipant1_id() != null && item.getParticipant2_id() != null) {

                            val player1 = Utils.getPlayer(item.getParticipant1_id().toInt())
                            val player2 = Utils.getPlayer(item.getParticipant2_id().toInt())
                            if (player1 != null && player2 != null) {
                                updateMainSliderMatchValues(item, eventOfSlide[position], itensOfDay!!, itensOfDay!!.get(eventOfSlide[position]), player1, player2)
                            }
                        }
                    }

                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })


        } else {

            // No events start today, so games is cleared and the player slider takes over for this
            // screen and for later refreshes.
            games=false

            configMainPlayerSlider(activity!!)

            requireView().findViewById<ImageView>(R.id.left_arrow).setOnClickListener {
                requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).movePrevPosition(true)
            }

            requireView().findViewById<ImageView>(R.id.right_arrow).setOnClickListener {
                requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).moveNextPosition(true)
            }

            //AGENDA VIEWS
            if (games) {
                requireView().findViewById<LinearLayout>(R.id.layout_tickets).visibility=View.GONE
                requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).visibility=View.GONE
                requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).visibility=View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.layout_tickets).visibility=View.VISIBLE
                requireView().findViewById<SliderLayout>(R.id.image_slider_main_player).visibility=View.VISIBLE
                requireView().findViewById<SliderLayout>(R.id.image_slider_main_match).visibility=View.GONE
            }


        }
    }

    /**
     * REFRESHES THE PAGER FRAGMENTS AND RESTORES THE LAST PAGE
     */
    fun addTopFiveFragments() {

        // getItemPosition returns POSITION_NONE, so this call recreates every tab page, and the
        // selected page must then be restored.
        adapter.notifyDataSetChanged()

        // The restore is skipped when the position is 0, the pager's starting page anyway.
        if (currentPagerPosition != 0) {
            viewPager?.currentItem = currentPagerPosition
        }
    }

    /**
     * Supplies the tab pages and resizes the MagicViewPager to the current page's view. The page
     * count is fixed to the tab count at creation.
     */
    inner class PagerAdapter(fm: FragmentManager, private val mNumOfTabs: Int) : FragmentStatePagerAdapter(fm) {
        private var mCurrentPosition = -1

        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            super.setPrimaryItem(container, position, `object`)

            // The pager is measured only once per new primary position. If the fragment has no
            // view yet, mCurrentPosition is left unchanged so the next call tries again.
            if (position != mCurrentPosition) {
                val fragment = `object` as Fragment
                val pager = container as MagicViewPager
                val view = fragment.view
                if (view != null) {
                    mCurrentPosition = position
                    pager.measureCurrentView(view)
                }
            }

        }


        /**
         * The positions match the tab order added in onViewCreated; any other position returns
         * null.
         */
        override fun getItem(position: Int): Fragment? {


            when (position) {
                0 -> {
                    return News()
                }

                1 -> {
                    return Youtube()
                }

                2 -> {
                    // Each time the Twitter page is created, TWITTER_DEFAULT is stored as true
                    // before the page is returned.
                    val editor = App.instance.preferences.edit()
                    editor.putBoolean("TWITTER_DEFAULT", true)
                    editor.apply()

                    return Twitter()
                }

                3 -> return Schedule()

                4 -> return Spotify()


                else -> return null
            }
        }

        override fun getCount(): Int {
            return mNumOfTabs
        }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged treat every page as gone, so all
         * pages are created anew.
         */
        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }
    }

    /**
     * Shows the highlight's title, hides the date, and binds the video button: an InfoItem passes
     * its own item with the VIDEO_LINK key, a CalendarItem passes its videoLink, and other item
     * types leave the button as it was.
     */
    private fun updateMainSliderValues(item: Item) {
        val root_image_slider = requireView().findViewById<SliderLayout>(R.id.image_slider_main)



        if (root_image_slider != null) {
            val title = root_image_slider.findViewById<TextView>(R.id.title_main)
            title.text = item.getTitle()

            root_image_slider.findViewById<TextView>(R.id.date_main).visibility = View.GONE

            when (item) {
                is InfoItem -> Utils.startYoutubeWithFullscreenMainMenu(activity!!, item, root_image_slider.findViewById<View>(R.id.video_button) as ImageView, VIDEO_LINK)
                is CalendarItem -> {
                    val link = item.videoLink
                    Utils.startYoutubeWithFullscreenMainMenu(activity!!, link, root_image_slider.findViewById<View>(R.id.video_button) as ImageView)
                }
            }


        }
    }


    /**
     * Fills the player overlay: picture, name, country, ranking, age and type. Every field is
     * cleared first and the age and type rows are hidden, so nothing from the previously shown
     * player remains when a value is null.
     */
    private fun updateMainSliderPlayerValues(item: Participant) {

        //PICTURES
        val picture_player = requireView().findViewById<ImageView>(R.id.picture_player)
        Utils.fillImageView(this,picture_player, item, false, false, false)

        val root_image_slider = requireView().findViewById<SliderLayout>(R.id.image_slider_main_player)


        root_image_slider.findViewById<TextView>(R.id.name_player).text = ""
        root_image_slider.findViewById<TextView>(R.id.nationality).text = ""
        root_image_slider.findViewById<TextView>(R.id.number_ranking).text = ""
        root_image_slider.findViewById<TextView>(R.id.age).text = ""
        root_image_slider.findViewById<LinearLayout>(R.id.layout_age).visibility = View.INVISIBLE
        root_image_slider.findViewById<TextView>(R.id.player_type).text = ""
        root_image_slider.findViewById<LinearLayout>(R.id.layout_player_type).visibility = View.INVISIBLE

        //NAME
        val name_player_temp = item.name


        if (name_player_temp != null) {

            // Names are split on single spaces. One word is shown as it is; two words as "A\nB";
            // three as "A B\nC"; four or more show only the first two words, as "A\nB".
            var name_player = name_player_temp.split(" ")
            if (name_player.size == 1) {
                root_image_slider.findViewById<TextView>(R.id.name_player).text = name_player[0]

            } else {
                root_image_slider.findViewById<TextView>(R.id.name_player).text = name_player[0] + "\n" + name_player[1]
            }

            if (name_player.size == 3) {
                root_image_slider.findViewById<TextView>(R.id.name_player).text = name_player[0] + " " + name_player[1] + "\n" + name_player[2]
            }


        }

        if (item.country != null) {
            root_image_slider.findViewById<TextView>(R.id.nationality).text = item.country

        }

        if (item.frontal != null) {
            // The ranking text comes from the participant's frontal value.
            root_image_slider.findViewById<TextView>(R.id.number_ranking).text = item.frontal.toString()

        }

        if (item.option3 != null) {

            root_image_slider.findViewById<LinearLayout>(R.id.layout_age).visibility = View.VISIBLE
            root_image_slider.findViewById<TextView>(R.id.age).text = item.option3

        }

        if (item.option4 != null) {
            // option4 holds a Portuguese value and an English value separated by "|", and spaces
            // are removed from the chosen one. For example, "X Y|Z W" shows "XY" when the language
            // is pt and "ZW" otherwise. The row stays hidden when the chosen part is empty or
            // missing.
            val language = App.instance.preferences.getString("Language", "pt")

            val player_type = item.option4.split("|")
            if (language == "pt") {
                if (!player_type.isEmpty() && player_type[0] != "") {
                    root_image_slider.findViewById<LinearLayout>(R.id.layout_player_type).visibility = View.VISIBLE
                    root_image_slider.findViewById<TextView>(R.id.player_type).text = player_type[0].replace(" ", "")
                }
            } else {
                if (player_type.size > 1 && player_type[1] != "") {
                    root_image_slider.findViewById<LinearLayout>(R.id.layout_player_type).visibility = View.VISIBLE
                    root_image_slider.findViewById<TextView>(R.id.player_type).text = player_type[1].replace(" ", "")
                }
            }

        }


    }


    /**
     * Fills the match overlay for one event. The texts are always cleared first, but the pictures,
     * time, trial title, place and names are filled only when the round has both an agenda id and
     * a trial id. position is the event's index in eventsOfDay and is used to look at the previous
     * event.
     */
    private fun updateMainSliderMatchValues(round: RoundItem, position: Int, eventsOfDay: List<CalendarItem>, calendar: CalendarItem, player1: Participant, player2: Participant) {
        // Formats times as hours, a literal "h", then minutes, so 14:05 shows as "14h05".
        val df = SimpleDateFormat("HH'h'mm", Locale.getDefault())

        val root_image_slider = requireView().findViewById<SliderLayout>(R.id.image_slider_main_match)


        root_image_slider.findViewById<TextView>(R.id.match).text = ""
        root_image_slider.findViewById<TextView>(R.id.place).text = ""
        root_image_slider.findViewById<TextView>(R.id.time).text = ""

        root_image_slider.findViewById<TextView>(R.id.player_1).text = ""
        root_image_slider.findViewById<TextView>(R.id.player_2).text = ""


        //ROUND
        if (round.getAgenda_id() != null && round.getTrial_id() != null) {

            //PICTURE
            val picture_player1 = root_image_slider.findViewById<ImageView>(R.id.picture_player1)
            Utils.fillImageView(this,picture_player1, player1, false, false, false)
            val picture_player2 = root_image_slider.findViewById<ImageView>(R.id.picture_player2)
            Utils.fillImageView(this,picture_player2, player2, false, false, false)


            //At its schedule
            if (position > 0 && eventsOfDay[position - 1].location != null && eventsOfDay[position - 1].location == calendar.location) {
                root_image_slider.findViewById<TextView>(R.id.time).text = getString(R.string.schedule) + " " + df.format(Date(calendar.beginTimeInMillis))
            } else {
                root_image_slider.findViewById<TextView>(R.id.time).text = df.format(Date(calendar.beginTimeInMillis))
            }

            //TRIAL NAME
            val trial = Utils.trialName(round.getTrial_id().toInt())

            if (trial != null) {
                root_image_slider.findViewById<TextView>(R.id.match).text = trial.title
            }

            root_image_slider.findViewById<TextView>(R.id.place).text = calendar.location

            //SHORT NAME PLAYER
            if (player1.dorsal != null && player1.dorsal == 1 && player2.dorsal != null && player2.dorsal == 1) {


                root_image_slider.findViewById<TextView>(R.id.player_1).text = Utils.shortNameDoubles(player1.name)
                root_image_slider.findViewById<TextView>(R.id.player_2).text = Utils.shortNameDoubles(player2.name)

            } else {
                root_image_slider.findViewById<TextView>(R.id.player_1).text = Utils.shortName(player1.name)
                root_image_slider.findViewById<TextView>(R.id.player_2).text = Utils.shortName(player2.name)
            }


        }
    }

}
