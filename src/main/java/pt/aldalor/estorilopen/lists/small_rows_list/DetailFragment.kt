/*
 * Shows the detail screen for one item: an image slider, a web view body, a title line, share and
 * open-in-browser buttons, and a report bar with likes, comments and rating. Subclasses set item
 * and theme, then call setLayout, which wires the scroll-driven top bar fade and fills the slider,
 * content and bottom buttons in turn. Each onResume loads the report bar for info and calendar
 * items: local like data is shown first, then the backend report replaces it and the new like
 * count is saved to the matching DAO. The comment and rating buttons open child fragments keyed by
 * the item's id and type.
 */
package pt.aldalor.estorilopen.lists.small_rows_list

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.FullScreenImage
import pt.aldalor.estorilopen.MAX_DOTS_SLIDER
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.STORAGE_PERMISSIONS
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.items_ratings.ItemComments
import pt.aldalor.estorilopen.items_ratings.ItemRatings
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx

/**
 * Activity detail (information and agenda)
 */
open class DetailFragment : Fragment() {
    /**
     * The item shown on this screen; it must be assigned before setLayout or onResume run, or
     * reading it throws UninitializedPropertyAccessException.
     */
    protected open lateinit var item: Item
    /**
     * Passed to Utils.navigationBar in setLayout, so it must be set before that call.
     */
    protected lateinit var theme: String

    /**
     * Opens ItemComments only while online. Info items send their id as "InfoId" and calendar
     * items as "CalendarId", each with the matching "IsInfoType" flag. Any other item type gets a
     * bundle holding only the title.
     */
    private val commentListener = View.OnClickListener {
        if (Utils.isOnline(activity!!)) {
            val itemComments = ItemComments()
            val bundle = Bundle()
            when (item) {
                is InfoItem -> {
                    bundle.putInt("InfoId", item.id)
                    bundle.putBoolean("IsInfoType", true)
                }
                is CalendarItem -> {
                    bundle.putInt("CalendarId", item.id)
                    bundle.putBoolean("IsInfoType", false)
                }
            }
            bundle.putString("INFO_THEME", item.title)
            itemComments.arguments = bundle
            Utils.createFragment(this@DetailFragment, itemComments)
        } else {
            Toast.makeText(activity, this@DetailFragment.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens ItemRatings. Unlike the comments listener, the id always goes under "InfoId" whatever
     * the type, and the type flag key is "Is_Info", so the two child screens read different
     * argument keys.
     */
    private val ratingListener = View.OnClickListener {
        if (Utils.isOnline(activity!!)) {
            val bundle = Bundle()
            val itemRatings = ItemRatings()
            when (item) {
                is InfoItem -> {
                    bundle.putBoolean("Is_Info", true)
                }
                is CalendarItem -> {
                    bundle.putBoolean("Is_Info", false)
                }
            }
            bundle.putInt("InfoId", item.id)
            bundle.putString("INFO_THEME", item.title)
            itemRatings.arguments = bundle
            Utils.createFragment(this@DetailFragment, itemRatings)
        } else {
            Toast.makeText(activity, this@DetailFragment.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the screen in a fixed order: navigation bar, scroll listener, web view, then slider,
     * title content and bottom buttons. Everything after the navigation bar reads item.
     */
    protected fun setLayout(v: View, activity: Activity) {
        Utils.navigationBar(v, theme, activity)

        val scrollView = v.findViewById<ScrollView>(R.id.scroll_view_list)
        // The listener can fire after the fragment is detached; the isAdded check keeps resources
        // from being read then.
        scrollView.viewTreeObserver.addOnScrollChangedListener {
            if (this@DetailFragment.isAdded) {
                //top bar color with transparency depending on scroll
                val maxScroll = resources.getDimension(R.dimen.slider_height_small).toInt() + 50
                // Alpha is scrollY clamped to [0, maxScroll] divided by maxScroll. For example,
                // with a 300 px slider height, maxScroll is 350 and scrollY 175 gives 0.5; any
                // scroll past 350 stays at 1.
                Utils.changeTopBarBgAlpha(v, Math.min(Math.max(scrollView.scrollY, 0), maxScroll).toFloat() / maxScroll)
            }
        }

        val web = v.findViewById<WebView>(R.id.web)
        Utils.setWebviewNoPadding(web, item)

        configImageSlider(v)
        setContent(v)
        setBottomButtons(v)
    }

    override fun onResume() {
        super.onResume()

        // The reset to the top is posted 100 ms later and only runs if the view still exists at
        // that point.
        Handler().postDelayed({
            if (view != null) {
                val sv = view!!.findViewById<ScrollView>(R.id.scroll_view_list)
                //scroll to top
                sv?.scrollTo(0, 0)
            }
        }, 100)

        // Only info and calendar items have a report bar; other item types hide it. Both branches
        // assume the view already exists.
        if (item is CalendarItem || item is InfoItem)
            getReport(view!!)
        else
            view!!.findViewById<LinearLayout>(R.id.report_bar).visibility = View.GONE

        Log.d("Detail", "OnResume")
    }

    /**
     * Fills the slider from the images stored for item. The number of images decides who handles
     * taps and which page indicator is shown.
     */
    private fun configImageSlider(rootView: View) {
        val slider = rootView.findViewById<SliderLayout>(R.id.slider)

        Utils.resizeSliderPageIndicators(slider)

        slider.stopAutoCycle() //workaround for one slider

        try {
            // If the lookup throws SQLException, the catch below only logs it and the slider stays
            // empty.
            val images = App.instance.database.lookupImagesFor(item)
            if (images.size > 0) {
                for (image in images) {
                    val textSliderView = Utils.newSlider(activity!!, image, true)

                    val sliderFullScreenBt = rootView.findViewById<View>(R.id.slider_fullscreen_bt)

                    // With several images, each slide opens its own image full screen and the
                    // overlay button is turned off. With exactly one image, the loop runs once and
                    // the overlay button opens that image instead.
                    if (images.size > 1) {
                        //if has more images the slider will handle clicks, disable fullscreen button
                        sliderFullScreenBt.isClickable = false

                        textSliderView.setOnSliderClickListener {
                            // Slides whose image has no sourceLink do nothing when tapped.
                            if (image.sourceLink != null) {
                                val openImage = Intent(activity, FullScreenImage::class.java)
                                openImage.putExtra("ImagePath", image.sourceLink)
                                startActivity(openImage)
                            }
                        }
                    } else {
                        sliderFullScreenBt.isClickable = true

                        sliderFullScreenBt.setOnClickListener {
                            if (image.sourceLink != null) {
                                val openImage = Intent(activity, FullScreenImage::class.java)
                                openImage.putExtra("ImagePath", image.sourceLink)
                                startActivity(openImage)
                            }
                        }
                    }
                    slider.addSlider(textSliderView)
                }
                //more images than available spots show custom text indicator
                if (images.size == 1) {
                    slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    slider.disableInteractions()
                } else if (images.size > MAX_DOTS_SLIDER) {
                    slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)

                    val customIndicator = rootView.findViewById<TextView>(R.id.customPageIndicator)
                    customIndicator.visibility = View.VISIBLE
                    // The counter starts on the first page and reads "1/total", using the number
                    // of slides just added.
                    customIndicator.text = "1/" + slider.sliderCount

                    slider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                        }

                        override fun onPageSelected(position: Int) {
                            // Positions are zero-based, so with 8 slides, selecting position 2
                            // shows "3/8".
                            customIndicator.text = (position + 1).toString() + "/" + slider.sliderCount
                        }

                        override fun onPageScrollStateChanged(state: Int) {

                        }
                    })
                }
            } else { //no image available add message
                // With no stored images, one placeholder slide is shown, with no indicator and no
                // swiping.
                slider.addSlider(DefaultSliderView(activity!!)
                        .image(R.drawable.image_not_found)
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop))
                slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                slider.disableInteractions()
            }
        } catch (e: SQLException) {
            // A database failure leaves the slider as configured so far, with no placeholder.
            e.printStackTrace()
        }

    }

    /**
     * Set the top big text according to the subclass
     *
     * @param rootView the root view
     */
    protected open fun setContent(rootView: View) {
        (rootView.findViewById<View>(R.id.item_title) as TextView).text = item.formatedDate
        (rootView.findViewById<View>(R.id.item_title) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.row_text_big))
    }

    /**
     * Try to share the image
     */
    private fun shareImage() {
        // The subject is the app name plus the item title. The body is the title, a blank line,
        // and the plain text of item.html with its tags removed, followed by the link when one is
        // set.
        try {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, this@DetailFragment.getString(R.string.app_name) + " - " + item.title)
            shareIntent.type = "message/rfc822"
            shareIntent.type = "text/plain"
            var message: String
            if (item.html == null || item.html.isEmpty())
                message = ""
            else
                message = Html.fromHtml(item.html).toString()

            // A link that is empty or made only of spaces is left out of the message.
            if (item.link != null && !item.link.trim().isEmpty()) {
                message += "\n\nLink: " + item.link
            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + message)
            //may fail if a compatible app is not installed
            try {
                // The chooser lets the user pick the target app. A missing handler shows the
                // compatible-apps message; any other failure shows the generic error.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_method)))
            } catch (x: ActivityNotFoundException) {
                Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * This fragment only shares after a storage permission grant. Any other request code, or a
     * denied grant, shows the storage message and opens the app's system settings page.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            shareImage()
        } else {
            Toast.makeText(activity, getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
            //open app setting details
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }

    /**
     * Set bottom bar buttons
     */
    protected open fun setBottomButtons(v: View) {
        // Sharing starts right away only when the permission check passes. Otherwise it happens
        // later, from onRequestPermissionsResult, once the grant arrives.
        v.findViewById<View>(R.id.share_button).setOnClickListener { if (Utils.checkStoragePermissions(this@DetailFragment)) shareImage() }

        val openInBrowser = v.findViewById<View>(R.id.openInBrowser)

        // Any non-null link, even an empty one, tints the icon purple and enables the button. A
        // null link tints it gray and adds no click listener.
        if (item.link != null) {
            val image = v.findViewById<ImageView>(R.id.openInBrowser_icon)
            image.drawable.setColorFilter(resources.getColor(R.color.purple), PorterDuff.Mode.SRC_ATOP)

            openInBrowser.setOnClickListener {
                try {
                    val link = item.link!!
                    val url = if (link.startsWith("http://") || link.startsWith("https://"))
                        link
                    else
                        "http://$link" //if no scheme add http before
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    this@DetailFragment.startActivity(intent)
                } catch (e: Exception) {
                    // A failed launch, for example when no browser can handle the URL, is only
                    // logged.
                    e.printStackTrace()
                }
            }
        } else {
            val openInBrowserImg = v.findViewById<View>(R.id.openInBrowser_icon) as ImageView
            openInBrowserImg.drawable.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Fills the report bar from local data first, then asks the backend for current totals. The
     * comment and rating buttons are wired at the end for every item type.
     */
    private fun getReport(rootView: View) {
        val likesIcon = rootView.findViewById<ImageView>(R.id.likes_icon)
        val likesNum = rootView.findViewById<TextView>(R.id.likes)

        // Only the liked state is shown here; an unliked item keeps the icon from the layout.
        if (Utils.userLikesItem(item))
            likesIcon.setImageResource(R.drawable.baseline_favorite_24px)

        // While offline, comments and rating show "-". The backend request below is still sent,
        // and its response overwrites these values.
        if (!Utils.isOnline(activity!!)) {
            val comments = rootView.findViewById<TextView>(R.id.comments)
            comments.text = "-"
            val rating = rootView.findViewById<TextView>(R.id.rating)
            rating.text = "-"
        }

        when (item) {
            is InfoItem -> {
                likesNum.text = (item as InfoItem).likes.toString()
                // The tap target is the icon's parent, so the whole like cell responds, not just
                // the icon.
                val like = likesIcon.parent as View
                like.setOnClickListener {
                    Utils.likeItem(this@DetailFragment, likesIcon, likesNum, item as InfoItem)
                }
                App.instance.backOffice.getInfoReport(object : Listener<Any> {
                    override fun onResponse(data: Any?) {
                        // The response can arrive after the fragment is detached; isAdded keeps
                        // the code from touching views or activity then.
                        if (this@DetailFragment.isAdded) {
                            if (data != null) {
                                val comments = rootView.findViewById<TextView>(R.id.comments)
                                comments.text = (data as APIInterface.Report).totalComments.toString()
                                val rating = rootView.findViewById<TextView>(R.id.rating)
                                rating.text = Utils.format(data.averageRating)
                                val likes = rootView.findViewById<TextView>(R.id.likes)
                                likes.text = data.totalLikes.toString()
                                (item as InfoItem).likes = data.totalLikes

                                val database = App.instance.database
                                val infoDao = database.infoDao
                                // Saving the server's like count keeps the cached InfoItem in line
                                // with what the bar now shows.
                                infoDao.update(item as InfoItem)

                            } else {
                                Toast.makeText(activity!!, this@DetailFragment.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }, item.id)
            }

            is CalendarItem -> {
                // Same flow as the info branch, but it uses the calendar like helper, the calendar
                // report endpoint and calendarDao.
                likesNum.text = (item as CalendarItem).likes.toString()
                val like = likesIcon.parent as View
                like.setOnClickListener {
                    Utils.likeAgenda(this@DetailFragment, likesIcon, likesNum, item as CalendarItem)
                }
                App.instance.backOffice.getCalendarReport(object : Listener<Any> {
                    override fun onResponse(data: Any?) {
                        //set the text view
                        if (this@DetailFragment.isAdded) {
                            if (data != null) {
                                val comments = rootView.findViewById<TextView>(R.id.comments)
                                comments.text = (data as APIInterface.Report).totalComments.toString()
                                val rating = rootView.findViewById<TextView>(R.id.rating)
                                rating.text = Utils.format(data.averageRating)
                                val likes = rootView.findViewById<TextView>(R.id.likes)
                                likes.text = data.totalLikes.toString()
                                (item as CalendarItem).likes = data.totalLikes

                                val database = App.instance.database
                                val calendarDao = database.calendarDao
                                // The refreshed CalendarItem is saved so later screens read the
                                // backend's like total.
                                calendarDao.update(item as CalendarItem)
                            } else {
                                Toast.makeText(activity!!, this@DetailFragment.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }, item.id)
            }
        }

        //set listeners on comment and rating buttons
        rootView.findViewById<View>(R.id.comment_button_top).setOnClickListener(commentListener)
        // Both buttons check connectivity again when tapped, because being online here does not
        // mean being online later.
        rootView.findViewById<View>(R.id.rating_button_top).setOnClickListener(ratingListener)
    }
}
