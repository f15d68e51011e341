/*
 * Shows one theme's info items from the local database as a list grouped by subcategory, with each
 * row holding an image slider and an optional subcategory title. onCreateView reads the theme
 * argument, queries the items and sorts them into subcategory order in itemsSorted before handing
 * them to an OrderAdapter. Pull-to-refresh checks connectivity and asks the back office for a
 * token, whose Int reply may open an update dialog. performUpdates then fetches subcategories and
 * infos, re-reads the database and reruns the same grouping. That pass shares the items,
 * itemsSorted and first fields with onCreateView.
 */
package pt.aldalor.estorilopen.lists

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.FullScreenImage
import pt.aldalor.estorilopen.MAX_DOTS_SLIDER
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.SwipeRefreshCustom
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.Tricks.ViewPagerEx

/**
 * List fragment for one theme, which is passed in the INFO_THEME argument; rows are built by the
 * inner OrderAdapter.
 */
class DetailedList : ListFragment() {

    private var mainActivity: MainActivity? = null
    /**
     * Raw query result for the theme, replaced on each refresh; it is cast to
     * MutableList<InfoItem> wherever it is iterated.
     */
    var items: List<*>? = null
    private lateinit var swipe: SwipeRefreshCustom
    private var theme: String? = null
    /**
     * Items in subcategory order, rebuilt by clearing and refilling on every load; it can hold the
     * same item more than once, so readers pass it through distinct().
     */
    private var itemsSorted: MutableList<InfoItem>? = mutableListOf()
    /**
     * Marks whether the current subcategory has not yet had an item added; it is reset at the
     * start of each subcategory pass.
     */
    var first: Boolean = true


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // With no container, no view is created, so swipe stays uninitialized.
        if (container == null)
            return null

        val rootView = inflater.inflate(R.layout.listview_default, container, false)

        mainActivity = activity as MainActivity

        swipe = rootView.findViewById(R.id.swipe_container)

        // The argument is required; a missing bundle throws here, and a missing key fails on
        // theme!! below.
        theme = this.arguments!!.getString("INFO_THEME")

        Utils.navigationBar(rootView, theme!!, mainActivity!!)

        // Selects items whose category equals the theme, with no row limit, ordered by orderValue.
        items = App.instance.database.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", true)

        // Holds one entry per item that has a subcategory, so a subcategory shared by three items
        // appears three times.
        val subcategories: MutableList<SubCategoryItem> = mutableListOf()

        (items!! as MutableList<InfoItem>).forEach {
            if (it.subCategoryItem != null) {
                val sub: SubCategoryItem? = it.subCategoryItem
                subcategories.add(sub!!)
                if(subcategories.size > 1){
                    // The list is re-sorted after each add once it has two or more entries, so it
                    // ends up ordered by orderValue.
                    subcategories.sortBy { it.orderValue }
                }
            }
        }

        // Clearing first keeps rows from a previous load from piling up.
        itemsSorted!!.clear()

        // Only the first item of each subcategory keeps its title
        subcategories.forEach { subcategory ->
            first = true
            (items!! as MutableList<InfoItem>).forEach { item ->
                if (item.subCategoryItem != null && item.subCategoryItem.title.equals(subcategory.title)) {
                    // Items are visited in query order within each subcategory; only the first
                    // match keeps its title, and later matches get an empty title.
                    if (first) {
                        itemsSorted!!.add(item)
                        first = false
                    } else {
                        item.subCategoryItem.title = ""
                        itemsSorted!!.add(item)
                    }
                }
            }
        }
        // Because subcategories repeats entries, an item can be added once per repeat; for
        // example, two items in one subcategory give two passes over the list. distinct() drops
        // those repeated adds.
        listAdapter = OrderAdapter(mainActivity!! ,itemsSorted!!.distinct())


        swipe.setOnRefreshListener {
            if (Utils.isOnline(mainActivity!!)) {
                // The refresh goes through the token request first; a reply is only acted on while
                // the fragment is still attached.
                App.instance.backOffice.getToken(object : Listener<Any?> {
                    override fun onResponse(response: Any?) {
                        if (isAdded) {
                            if (response != null && response is Int) {
                                // When showUpdateDialog returns true, a dialog is shown and the
                                // spinner stops here; performUpdates then runs only from the
                                // dialog's callback. When it returns false, or the reply is not an
                                // Int, the update runs straight away.
                                if (!Utils.showUpdateDialog(response, mainActivity!!, { _, _ -> performUpdates() }, view!!.findViewById<TextView>(R.id.update_available))) {
                                    performUpdates()
                                } else {
                                    swipe.isRefreshing = false
                                }
                            } else {
                                performUpdates()
                            }
                        }
                    }
                })
            } else {
                // When offline, the spinner is stopped at once, because nothing else would end the
                // refresh.
                Toast.makeText(mainActivity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipe.isRefreshing = false
            }
        }

        return rootView
    }

    /**
     * The infos request is sent only from inside the subcategories callback, so the two calls run
     * in that order. Neither response body is read; the list is rebuilt by querying the database
     * again.
     */
    fun performUpdates() {
        App.instance.backOffice.getSubcategories(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                App.instance.backOffice.getInfos(object : Listener<Any?> {
                    override fun onResponse(response: Any?) {
                        // The callback can arrive after the fragment is detached, and touching
                        // views or mainActivity then would fail.
                        if (isAdded) {
                            swipe.isRefreshing = false

                            items = App.instance.database.getInfoItemsFiltered("category", theme, DBHelper.NO_LIMIT, "orderValue", true)

                            val subcategories: MutableList<SubCategoryItem> = mutableListOf()

                            (items!! as MutableList<InfoItem>).forEach {
                                if (it.subCategoryItem != null) {
                                    val sub: SubCategoryItem? = it.subCategoryItem
                                    subcategories.add(sub!!)
                                    if(subcategories.size > 1){
                                        subcategories.sortBy { it.orderValue }
                                    }
                                }
                            }

                            itemsSorted!!.clear()

                            // This repeats the grouping from onCreateView: the first item per
                            // subcategory keeps its title and later ones are blanked.
                            subcategories.forEach { subcategory ->
                                first = true
                                (items!! as MutableList<InfoItem>).forEach { item ->
                                    if (item.subCategoryItem != null && item.subCategoryItem.title.equals(subcategory.title)) {
                                        if (first) {
                                            itemsSorted!!.add(item)
                                            first = false
                                        } else {
                                            item.subCategoryItem.title = ""
                                            itemsSorted!!.add(item)
                                        }
                                    }
                                }
                            }
                            // An existing adapter is updated in place through setData, which
                            // notifies the list; otherwise a new one is attached.
                            if(listAdapter != null) {
                                (listAdapter as OrderAdapter).setData(itemsSorted!!.distinct())
                            } else {
                                listAdapter = OrderAdapter(mainActivity!! ,itemsSorted!!.distinct())
                            }
                        }
                    }
                }, theme!!, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
            }
        }, theme!!, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // swipe is a lateinit field set in onCreateView, so this requires that call to have
        // returned a view. The list view is registered with swipe only while swipe is enabled.
        if (swipe.isEnabled)
            swipe.setMyScrollableView(listView)
    }

    /**
     * This is an inner class, so row clicks can use the fragment's mainActivity and startActivity.
     */
    inner class OrderAdapter(private val context: Context, itemsAdaptor: List<Any?>) : BaseAdapter() {
        private var items: List<*>? = itemsAdaptor

        override fun getCount(): Int {
            // A null list counts as empty, so getView is never called for it.
            return items?.size ?: 0
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any? {
            // Assumes the position is within bounds and that the list is non-null, as getCount
            // guarantees.
            return items!![position]
        }
        /**
         * Replaces the backing list and redraws, keeping the scroll position that recreating the
         * adapter would reset.
         */
        fun setData(itemsAdaptor: List<Any?>) {
            items = itemsAdaptor
            notifyDataSetChanged()
        }
        override fun getView(position: Int, convertViewOrig: View?, parent: ViewGroup): View {
            var convertView = convertViewOrig
            // Row views are recycled, so every field set below must be reset for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.detailed_list_item, parent, false)
            }
            val itemAux = getItem(position) as InfoItem

            configImageSlider(convertView!!, itemAux)

            val textView: TextView = convertView.findViewById(R.id.title)
            // isShowTitle decides visibility; the text shown is the subcategory title, which may
            // have been blanked by the grouping pass.
            if (!itemAux.isShowTitle) {
                textView.visibility = View.GONE
            } else {
                textView.text = itemAux.subCategoryItem.title
                textView.visibility = View.VISIBLE
            }
            return convertView
        }

        /**
         * Fills a recycled row's slider from scratch: old slides, the gradient and the text
         * counter are cleared before images are added.
         */
        private fun configImageSlider(rootView: View, item: InfoItem) {
            val mSlider: SliderLayout = rootView.findViewById(R.id.image_slider)
            mSlider.removeAllSliders()
            mSlider.findViewById<View>(R.id.gradient).visibility = View.GONE
            rootView.findViewById<View>(R.id.customPageIndicator).visibility = View.GONE
            Utils.resizeSliderPageIndicators(mSlider)
            mSlider.stopAutoCycle()
            try {
                // Looks up the item's images from the database; an SQLException leaves the slider
                // emptied, with the visibility of image_slider_parent left as the recycled row had
                // it.
                val imageList: List<Image> = App.instance.database.lookupImagesFor(item)
                if (imageList.isNotEmpty()) {
                    rootView.findViewById<View>(R.id.image_slider_parent).visibility = View.VISIBLE
                    for (image in imageList) {
                        val textSliderView = Utils.newSlider(mainActivity!!, image, true)
                        val sliderButton: View = rootView.findViewById(R.id.slider_fullscreen_bt)
                        // With several images, tapping a slide opens the target and the fullscreen
                        // button is made unclickable. With one image, the button opens it instead.
                        if (imageList.size > 1) {
                            sliderButton.isClickable = false
                            textSliderView.setOnSliderClickListener { view ->
                                if(item.link != null && Utils.canOpenLink(item.link)) {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                                    startActivity(intent)
                                } else {
                                    if (image.sourceLink != null) {
                                        val fullImageIntent = Intent(this@DetailedList.activity, FullScreenImage::class.java)
                                        fullImageIntent.putExtra("ImagePath", image.sourceLink)
                                        startActivity(fullImageIntent)
                                    }
                                }
                            }
                        } else {
                            sliderButton.isClickable = true
                            sliderButton.setOnClickListener {
                                if(item.link != null && Utils.canOpenLink(item.link)) {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                                    startActivity(intent)
                                } else {
                                    if (image.sourceLink != null) {
                                        val fullImageIntent = Intent(this@DetailedList.activity, FullScreenImage::class.java)
                                        fullImageIntent.putExtra("ImagePath", image.sourceLink)
                                        startActivity(fullImageIntent)
                                    }
                                }
                            }

                        }
                        mSlider.addSlider(textSliderView)
                    }

                    // One image hides the dots and disables swiping. More than MAX_DOTS_SLIDER
                    // images swap the dots for a text counter. Counts in between keep the slider's
                    // default indicator.
                    if (imageList.size == 1) {
                        mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        mSlider.disableInteractions()
                    } else if (imageList.size > MAX_DOTS_SLIDER) {
                        mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        val pageIndicator = rootView.findViewById<TextView>(R.id.customPageIndicator)
                        pageIndicator.visibility = View.VISIBLE
                        pageIndicator.text = "1/${mSlider.sliderCount}"
                        mSlider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                            override fun onPageSelected(position: Int) {
                                // Positions are zero-based, so with 5 slides, selecting position 2
                                // shows "3/5".
                                pageIndicator.text = "${(position + 1)}/${mSlider.sliderCount}" //just 1 page off
                            }
                            override fun onPageScrollStateChanged(state: Int) {}
                        })
                    }

                } else {
                    rootView.findViewById<View>(R.id.image_slider_parent).visibility = View.GONE
                }
            } catch (e: SQLException) {
                // The error is only printed; the row still renders with its title.
                e.printStackTrace()
            }
        }

    }

}
