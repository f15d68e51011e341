/*
 * Shows a player's detail screen: it loads a Participant by the "id" argument, then fills name,
 * country, ranking and background image. A tab bar and a MagicViewPager are linked both ways, and
 * the Twitter tab is added only when the player has option1. The PagerAdapter's page count is
 * taken from the tab count, so the pager never offers a page without a tab. Before returning, the
 * view also writes the player's Twitter value and a default flag to the app's shared preferences.
 */
package pt.aldalor.estorilopen.lists.small_rows_list

import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.sql.SQLException
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.Info_Player
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.MagicViewPager
import pt.aldalor.estorilopen.main_menu.top_five.Twitter

class PlayerDetailFragment : Fragment() {
    private var viewPager: MagicViewPager? = null
    private lateinit var tabLayout: TabLayout
    private lateinit var adapter    : PagerAdapter
    private lateinit var preferences: SharedPreferences
    /**
     * Holds the last position reported by onPageScrolled.
     */
    private var currentPagerPosition  = 0

    /**
     * Assigned from the database in onCreateView and read later by the adapter's getItem.
     */
    lateinit var item: Participant

    var theme: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        if (container == null) {
            return null
        }
        val rootView = inflater.inflate(R.layout.detail_view_player, container, false)
        try {
            val arguments = arguments ?: return null
            val id         = arguments.getInt("id")
            val themeName  = arguments.getString("theme")
            theme         = themeName as String
            item          = App.instance.database.participantDao.queryForId(id)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        Utils.navigationBar(rootView, theme, activity!!)

        // Pager Navigation
        tabLayout = rootView.findViewById(R.id.tab_layout) as TabLayout
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL)
        tabLayout.addTab(tabLayout.newTab().setText("INFO"))
        // Twitter
        if (item.option1 != null) {
            tabLayout.addTab(tabLayout.newTab().setText("TWITTER"))
        }

        viewPager = rootView.findViewById(R.id.viewpager) as MagicViewPager
        val fragmentManager = childFragmentManager
        // The adapter is built after the tabs, so its count matches them and getItem is only asked
        // for position 0, or positions 0 and 1.
        adapter = PagerAdapter(fragmentManager, tabLayout.tabCount)
        if (viewPager != null) {
            viewPager!!.setAdapter(adapter)
        }
        // A limit of 2 keeps both possible pages alive while the other one is shown.
        viewPager?.setOffscreenPageLimit(2)
        // Add PageChangeListener
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Remember the current page position
                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {
                tabLayout.getTabAt(position)?.select()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Set TabSelectedListener
        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Tab clicks move the pager, and onPageSelected above selects the matching tab, so the
            // two stay in step.
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager?.setCurrentItem(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Names split on single spaces. "Ana" shows as one line and "Ana Silva" as "Ana" over
        // "Silva". "Ana Maria Silva" is first set to "Ana" over "Maria" and then replaced by "Ana
        // Maria" over "Silva".
        if (item.name != null) {
            var nameString    = item.name!!
            var splittedNames = nameString.split(" ")
            if (splittedNames.size == 1) {
                (rootView.findViewById(R.id.name_player) as TextView).setText(splittedNames[0])
            } else {
                (rootView.findViewById(R.id.name_player) as TextView).setText(splittedNames[0] + "\n" + splittedNames[1])
            }
            if (splittedNames.size == 3) {
                (rootView.findViewById(R.id.name_player) as TextView).setText(splittedNames[0] + " " + splittedNames[1] + "\n" + splittedNames[2])
            }
        }

        if (item.country != null) {
            (rootView.findViewById(R.id.nationality) as TextView).setText(item.country)
        }

        // The ranking is shown as whole-number text.
        if (item.frontal != null) {
            (rootView.findViewById(R.id.number_ranking) as TextView).setText(item.frontal!!.toInt().toString())
        }

        Utils.fillImageView(this, rootView.findViewById(R.id.info_background) as ImageView, item, false, false, false)

        // Saving the twitter option to sharedPreferences
        preferences = App.instance.preferences
        val settingsEditor: SharedPreferences.Editor = preferences.edit()
        // With option1 set, TWITTER_DEFAULT becomes false and TWITTER_PLAYER holds its text.
        // Otherwise TWITTER_DEFAULT becomes true and TWITTER_PLAYER is cleared.
        if (item.option1 != null) {
            settingsEditor.putBoolean("TWITTER_DEFAULT", false)
            settingsEditor.putString("TWITTER_PLAYER", item.option1!!.toString())
        } else {
            settingsEditor.putBoolean("TWITTER_DEFAULT", true)
            settingsEditor.putString("TWITTER_PLAYER", "")
        }
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        settingsEditor.apply()

        return rootView
    }

    /**
     * An inner class, so getItem can read the fragment's item.
     */
    inner class PagerAdapter (fm: FragmentManager, private val mNumOfTabs: Int) : FragmentStatePagerAdapter(fm) {
        private var mCurrentPosition = -1
        /**
         * Remeasuring runs once for each new primary position. mCurrentPosition is only updated
         * once the fragment has a view, so a page whose view is not yet created is measured on a
         * later call.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)

            // Verify which page should be measured, based on the position
            if (position != mCurrentPosition) {
                // Got the respective item from pager.
                val fragment = obj as Fragment
                val pager = container as MagicViewPager
                if (fragment.view != null) {
                    mCurrentPosition = position
                    pager.measureCurrentView(fragment.view)
                }
            }
        }

        /**
         * Position 0 is the info page and 1 the Twitter page; any other position yields null.
         */
        override fun getItem(position: Int): Fragment? {
            return when (position) {
                0 -> {
                    Info_Player.newInstance(item)
                }

                1 -> {
                    Twitter()
                }

                else -> null
            }
        }
        override fun getCount(): Int {
            return mNumOfTabs
        }

        /**
         * POSITION_NONE makes the pager drop and recreate its pages whenever the adapter reports a
         * data change.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }
    }
}
