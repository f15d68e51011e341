/*
 * Collects app-wide helpers in one singleton: toolbar setup, opening detail screens, wrapping HTML
 * into styled WebView pages, YouTube buttons, Glide image loading, bitmap maths, runtime
 * permission checks, like and dislike requests, update prompts, and shortening of player names.
 * Most helpers take their shared state from App.instance: preferences, the local database and the
 * backOffice client. They write results into the views, fragments or activities passed in. The
 * "UPDATE_PRIORITY" level that showUpdateDialog stores is read again by both navigationBar
 * overloads to colour the update banner. The "UserId" preference decides whether likes are
 * allowed. Each permission checker returns true when nothing is missing; otherwise it starts a
 * request and returns false, and the answer arrives later in the caller's permission callback.
 */
package pt.aldalor.estorilopen

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_CALENDAR
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.j256.ormlite.dao.ForeignCollection

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.RoundItem
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.backend.database.tables.classification.TrialItem
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.calendar.CalendarDetailFragment
import pt.aldalor.estorilopen.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.estorilopen.main_menu.CONTACTS_THEME
import pt.aldalor.estorilopen.main_menu.NEWS_THEME
import pt.aldalor.estorilopen.main_menu.PLAYERS_THEME
import pt.aldalor.estorilopen.main_menu.More
import pt.aldalor.estorilopen.map.Maps
import pt.aldalor.estorilopen.photos.selfie.PhotoAddSticker
import pt.aldalor.estorilopen.photos.selfie.PhotoGallery
import pt.aldalor.estorilopen.photos.selfie.TakeAPhoto
import pt.aldalor.estorilopen.selfie.ImagePager
import pt.aldalor.estorilopen.user_profile.UserProfile
import pt.aldalor.estorilopen.user_profile.UserRegister
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.estorilopen.social_networks.youtube.YoutubeDetailActivity

/**
 * A Kotlin object, so every helper is called as Utils.x and the two atomic fields below exist once
 * per process.
 */
object Utils {

    /**
     * Screen names for analytics; each constant carries nothing but its name.
     */
    enum class AnalyticsAppCenter {
        MainScreen,
        Live,
        Directo,
        Map,
        Classifications,
        StageDetail,
        ParticipantDetail,
        NewsDetail,
        Selfies,
        TeamDetail,
        TeamList,
        ListWithTheme,
        MapDetail,
        Weather,
        SelfiesGallery,
        Login
    }

    /**
     * Always a new, empty, mutable map, so a caller can add entries without affecting maps handed
     * to other callers.
     */
    fun getAnalyticsMap(): HashMap<String,String> {
        return HashMap()
    }

    /**
     * Stores the key with an empty string value, e.g. getAnalyticsMap("x") gives {x=}.
     */
    fun getAnalyticsMap(key: String): HashMap<String,String> {
        return getAnalyticsMap(key, "")
    }

    /**
     * Builds a fresh map through the no-argument overload and puts one pair into it; repeated
     * calls never share a map.
     */
    fun getAnalyticsMap( key: String, value: String): HashMap<String,String> {
        val properties: HashMap<String,String> = getAnalyticsMap()
        properties[key] = value
        return properties
    }

    /**
     * Configura a navigation bar (título, versão e aviso de atualização)
     */
    fun navigationBar(activity: Activity, theme: String){
        // Only CONTACTS_THEME is replaced by a localised label; any other theme string is shown
        // exactly as passed in.
        var theme = theme
        if(theme == CONTACTS_THEME){
            theme=  activity.getString(R.string.contacts_label)
        }

        val myCustomFont =
            ResourcesCompat.getFont(activity,R.font.helveticaneuebold)

        // The activity layout must contain toolbar (with a TextView title inside), version_view
        // and update_notification. Each lookup is assigned to a non-null Kotlin type, so a missing
        // view throws here.
        val toolbar: View = activity.findViewById(R.id.toolbar)
        //Section Title
        val title_view: TextView = toolbar.findViewById(R.id.title)

        title_view.text = theme
        // The font resource is applied and BOLD style is requested on top of it.
        title_view.setTypeface(myCustomFont, Typeface.BOLD)
        // Tapping the title requires the host to be a MainActivity. This overload has no try
        // around the cast, unlike the View overload.
        title_view.setOnClickListener {
            (activity as MainActivity).scrollToTop()
        }

        // The version area opens VersionActivity on every tap.
        val version_view: View = activity.findViewById(R.id.version_view)
        version_view.setOnClickListener {
            val intent = Intent(activity, VersionActivity::class.java)
            activity.startActivity(intent)
        }
        val update_notification: TextView = activity.findViewById(R.id.update_notification)
        // Reads the level last saved by showUpdateDialog; when the key is absent the default
        // UPDATE_DISABLED applies and the banner is hidden.
        val updateLevel = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        if(updateLevel != UPDATE_DISABLED){
            update_notification.visibility = View.VISIBLE
            // NORMAL and CRITICAL each get their own colour; any other enabled value falls through
            // to the forced-update colour.
            if(updateLevel == UPDATE_NORMAL){
                update_notification.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            }else if(updateLevel == UPDATE_CRITICAL){
                update_notification.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
            }else{
                update_notification.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }
            // The banner opens the store link that goToGoogleStore resolves.
            update_notification.setOnClickListener{
                goToGoogleStore(activity)
            }
        }else{
            update_notification.visibility = View.GONE
        }
    }


    /**
     * Does the same job as the Activity overload, but finds views under v, maps three theme
     * constants to labels and uses a different font without forcing bold. A host that is not a
     * MainActivity is tolerated.
     */
    fun navigationBar(v: View, theme: String, activity: Activity){
        var theme = theme
        if(theme == CONTACTS_THEME){
            theme=  activity.getString(R.string.contacts_label)
        }else if(theme==NEWS_THEME){
            theme=  activity.getString(R.string.news_label)
        }else if(theme==PLAYERS_THEME){
            theme=  activity.getString(R.string.jogadores)
        }

        val myCustomFont =
            ResourcesCompat.getFont(activity,R.font.brauerneue_black)

        val toolbar: View = v.findViewById(R.id.toolbar)
        //Section Title
        val title_view: TextView = toolbar.findViewById(R.id.title)

        title_view.text = theme
        title_view.setTypeface(myCustomFont)
        title_view.setOnClickListener {
            // If the activity is not a MainActivity, the ClassCastException is only printed, so
            // tapping the title does nothing.
            try {
                (activity as MainActivity).scrollToTop()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val version_view: View = v.findViewById(R.id.version_view)
        version_view.setOnClickListener {
            val intent = Intent(activity, VersionActivity::class.java)
            activity.startActivity(intent)
        }
        val update_notification: TextView = v.findViewById(R.id.update_notification)
        // Same stored update level and colour mapping as the Activity overload.
        val updateLevel = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        if(updateLevel != UPDATE_DISABLED){
            update_notification.visibility = View.VISIBLE
            if(updateLevel == UPDATE_NORMAL){
                update_notification.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            }else if(updateLevel == UPDATE_CRITICAL){
                update_notification.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
            }else{
                update_notification.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }
            update_notification.setOnClickListener{
                goToGoogleStore(activity)
            }
        }else{
            update_notification.visibility = View.GONE
        }
    }


    /**
     * Only the item id and theme travel in the bundle, and no other item data is passed. A
     * CalendarItem opens CalendarDetailFragment; every other Item subtype opens
     * InfoDetailFragment. MainActivity.performTransaction does the actual fragment change.
     */
    fun startDetailFragment(activity: MainActivity, item: Item, theme: String?) {
        val bundle = Bundle()
        bundle.putInt("id", item.getId())
        bundle.putString("theme", theme)
        val fragment = if (item is CalendarItem){
            CalendarDetailFragment()
        }else{
            InfoDetailFragment()
        }
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    /**
     * A Double is formatted with one required and one optional decimal, e.g. 3.0 gives "3.0" and
     * 3.456 gives "3.46". Any other value, including Float and null, goes through string
     * templating, so null yields the text "null" and the result is never actually null.
     */
    fun format(number: Any?): String? {
        return if (number is Double) {
            val oneDecimal = DecimalFormat("0.0#")
            oneDecimal.format(number.toDouble())
        } else {
            "$number"
        }
    }

    /**
     * Encodes contents as a QR code on a square of 130 dp converted to pixels, then copies the
     * module matrix into an ARGB_8888 bitmap, black for set modules and white for the rest.
     * Returns null when the encoder throws IllegalArgumentException.
     */
    fun createQRCode(
        contents: String,
        activity: Activity
    ): Bitmap? {
        var matrix: BitMatrix? = null

        try {
            matrix = MultiFormatWriter().encode(
                contents,
                BarcodeFormat.QR_CODE,
                dpToPx(130, activity), dpToPx(
                    130,
                    activity
                ),
                null
            )
        } catch (e: IllegalArgumentException) {
            return null
        }

        // Width and height come from the returned matrix. The pixel array is filled row by row, so
        // module (x, y) sits at index y * width + x.
        val width = matrix!!.getWidth()
        val height = matrix.getHeight()
        val pixels =
            IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (matrix.get(
                        x,
                        y
                    )
                ) Color.BLACK else Color.WHITE
            }
        }

        val bitmap = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        )
        bitmap.setPixels(
            pixels,
            0,
            dpToPx(
                130,
                activity
            ),
            0,
            0,
            width,
            height
        )
        return bitmap
    }

    /**
     * Adds nextFragment on top of main_container without removing the current fragment and records
     * the change on the back stack, so Back returns to the current one. Does nothing when current
     * is null or not added. commitAllowingStateLoss lets the commit run after state was saved, and
     * such a change can be lost if the activity is recreated.
     */
    fun createFragment(current: Fragment?, nextFragment: Fragment) {
        if (current != null && current.isAdded) {
            val manager = current.fragmentManager
            manager!!.beginTransaction()
                .add(R.id.main_container, nextFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Null or empty item.html hides the WebView. Otherwise the html is placed, unescaped, inside a
     * generated page whose inline style loads FONT_PATH from the app's assets as MyFont and sets
     * size, line height, text colour and background.
     */
    fun setWebview(webView: WebView, item: Item) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val mWebSettings = webView.getSettings()
            mWebSettings.safeBrowsingEnabled = false
        }
        if (item.html != null && !item.html.isEmpty()) {
            var style = "<style type=\"text/css\">@font-face {"
            style += "font-family: MyFont;"
            style += "src: url(\"file:///android_asset/"+ FONT_PATH +"\")"
            style += "; font-color= #d70564 }"
            style += "body {font-family: MyFont;font-size: 16px; line-height: 1.25; "
            style += "color:#565656 ; background-color:#f3f3f3;} "
            style += "img{display: inline;height: auto;max-width: 100%;}</style>"
            val html = "<html><head>$style</head><body>" + item.html + "</body></html>"
            webView.visibility = View.VISIBLE
            val webSettings = webView.settings
            // SINGLE_COLUMN asks the WebView to fit content to the view width; the data is loaded
            // as UTF-8 HTML with no base URL.
            webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            // Turning off isScrollContainer stops the WebView from being treated as a resizable
            // scroll container for the window's soft input adjustments.
            webView.isScrollContainer = false
        } else {
            webView.visibility = View.GONE
        }
    }

    /**
     * Same page building as setWebview, fed from Participant.description, using FONT_PATH_BRAUER
     * and black text; null or empty description hides the view.
     */
    fun setWebviewParticipant(webView: WebView, item: Participant) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val mWebSettings = webView.getSettings()
            mWebSettings.safeBrowsingEnabled = false
        }
        if (item.description != null && !item.description.isEmpty()) {
            var style = "<style type=\"text/css\">@font-face {"
            style += "font-family: MyFont;"
            style += "src: url(\"file:///android_asset/"+ FONT_PATH_BRAUER +"\")"
            style += "; font-color= #000000 }"
            style += "body {font-family: MyFont;font-size: 16px; line-height: 1.25; "
            style += "color:#000000 ; background-color:#f3f3f3;} "
            style += "img{display: inline;height: auto;max-width: 100%;}</style>"
            val html = "<html><head>$style</head><body>" + item.description + "</body></html>"
            webView.visibility = View.VISIBLE
            val webSettings = webView.settings
            webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            webView.isScrollContainer = false
        } else {
            webView.visibility = View.GONE
        }
    }

    /**
     * Variant of setWebview whose body has zero padding and margin, medium font size and line
     * height 1.2, for layouts that already supply their own spacing.
     */
    fun setWebviewNoPadding(webView: WebView, item: Item) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val mWebSettings = webView.getSettings()
            mWebSettings.safeBrowsingEnabled = false
        }
        if (item.html != null && !item.html.isEmpty()) {
            var style = "<style type=\"text/css\">@font-face {"
            style += "font-family: MyFont;"
            style += "src: url(\"file:///android_asset/"+ FONT_PATH +"\")"
            style += "; font-color= #d70564 }"
            style += "body {padding: 0; margin: 0; font-family: MyFont;font-size: medium; line-height: 1.2; "
            style += "color:#565656 ; background-color:#f3f3f3;} "
            style += "img{display: inline;height: auto;max-width: 100%;}</style>"
            val html = "<html><head>$style</head><body>" + item.html + "</body></html>"
            webView.visibility = View.VISIBLE
            val webSettings = webView.settings
            webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            webView.isScrollContainer = false
        } else {
            webView.visibility = View.GONE
        }
    }

    /**
     * API 24 and later need the flags argument; FROM_HTML_MODE_LEGACY keeps the older
     * single-argument behaviour, which is what earlier versions use.
     */
    private fun fromHtml(html: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(html)
        }
    }

    /**
     * Linear scan over the stored options: the first option whose name equals name wins, so later
     * duplicates are ignored. A null collection or no match gives null.
     */
    fun getValueFrom(options: ForeignCollection<Option>?, name: String): String? {
        if (options != null) {
            for (option in options) {
                if (option.name == name)
                    return option.value
            }
        }
        return null
    }

    fun getYoutubeIdFrom(youtubeLink: String): String? {
        val compiledPattern = Pattern.compile("^.*v=([a-zA-Z0-9]+).*$")
        val matcher = compiledPattern.matcher(youtubeLink)

        if (matcher.find() == true) {
            return matcher.group(1)
        }
        return null
    }

    /**
     * Reads the link from the item option named optionValue. The button is hidden when the option
     * is missing or empty, or when no id can be extracted. Otherwise the button is shown, and
     * tapping it opens YoutubeDetailActivity with the id under "videoId", sliding in from the
     * right.
     */
    fun startYoutubeWithFullscreenMainMenu (
        activity: Activity,
        item: InfoItem,
        videoButton: ImageView,
        optionValue: String
    ) {

        val youtubeLink: String? = getValueFrom(item.getOptionsStored(), optionValue)
        if(youtubeLink == null || youtubeLink.isEmpty()) {
            videoButton.visibility = View.GONE
        }
        else {
            val videoId = getYoutubeIdFrom(youtubeLink)

            if(videoId != null && !videoId.isEmpty()) {
                videoButton.visibility = View.VISIBLE
                videoButton.setOnClickListener {
                    val intent = Intent(activity, YoutubeDetailActivity::class.java)
                    intent.putExtra("videoId", videoId)
                    activity.startActivity(intent)
                    activity.overridePendingTransition(R.anim.slide_in_right, 0)
                }
            } else {
                videoButton.visibility = View.GONE
            }

        }

    }

    /**
     * Same as the item overload but takes the link string directly, and starts the player without
     * the custom transition.
     */
    fun startYoutubeWithFullscreenMainMenu (
        activity: Activity,
        value: String?,
        videoButton: ImageView
    ) {

        if(value == null || value.isEmpty()) {
            videoButton.visibility = View.GONE
        }
        else {
            val videoId = getYoutubeIdFrom(value)

            if(videoId != null && !videoId.isEmpty()) {
                videoButton.visibility = View.VISIBLE
                videoButton.setOnClickListener {
                    val intent = Intent(activity, YoutubeDetailActivity::class.java)
                    intent.putExtra("videoId", videoId)
                    activity.startActivity(intent)
                }
            } else {
                videoButton.visibility = View.GONE
            }

        }

    }

    /**
     * Never hides anything; it swaps the icon between loud and loud_inactive and puts the click on
     * videoButtonParent, not on the icon. When no id is found no listener is set, so any listener
     * the parent already had is kept.
     */
    fun startYoutubeWithFullscreenOption (
        activity: Activity,
        item: InfoItem,
        videoButton: ImageView,
        videoButtonParent: View,
        optionValue: String
    ) {

        val youtubeLink: String? = getValueFrom(item.getOptionsStored(), optionValue)
        if(youtubeLink == null || youtubeLink.isEmpty()) {
            videoButton.setImageResource(R.drawable.loud_inactive)
        }
        else {
            val videoId = getYoutubeIdFrom(youtubeLink)

            if(videoId != null && !videoId.isEmpty()) {
                videoButton.setImageResource(R.drawable.loud)
                videoButtonParent.setOnClickListener {
                    val intent = Intent(activity, YoutubeDetailActivity::class.java)
                    intent.putExtra("videoId", videoId)
                    activity.startActivity(intent)
                }
            } else {
                videoButton.setImageResource(R.drawable.loud_inactive)
            }

        }

    }

    /**
     * Link-string version of the option variant above, with the same icon swap and parent click.
     */
    fun startYoutubeWithFullscreenOption (
        activity: Activity,
        value: String?,
        videoButton: ImageView,
        videoButtonParent: View
    ) {

        if(value == null || value.isEmpty()) {
            videoButton.setImageResource(R.drawable.loud_inactive)
        }
        else {
            val videoId = getYoutubeIdFrom(value)

            if(videoId != null && !videoId.isEmpty()) {
                videoButton.setImageResource(R.drawable.loud)
                videoButtonParent.setOnClickListener {
                    val intent = Intent(activity, YoutubeDetailActivity::class.java)
                    intent.putExtra("videoId", videoId)
                    activity.startActivity(intent)
                }
            } else {
                videoButton.setImageResource(R.drawable.loud_inactive)
            }

        }

    }

    /**
     * An image with a non-empty link loads from its URL, with image_not_found as both placeholder
     * and error image. A null image shows image_not_found directly. An image whose link is null or
     * empty gets no source at all. centerCrop picks CenterCrop, otherwise CenterInside.
     */
    fun newSlider(context: Context, image: Image?, centerCrop: Boolean): BaseSliderView {
        val defaultSliderView = DefaultSliderView(context)

        if (image != null) {
            val link = image.getSourceLink()

            if (link != null && !link.isEmpty())
                defaultSliderView.setUrl(link, R.drawable.image_not_found, R.drawable.image_not_found)
        } else {
            defaultSliderView.image(R.drawable.image_not_found)
        }
        if (centerCrop) defaultSliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop) else defaultSliderView.setScaleType(BaseSliderView.ScaleType.CenterInside)
        return defaultSliderView
    }

    /**
     * Always returns a slider view showing the transparent colour resource.
     */
    fun newSliderPlayer(context: Context, image: Image?, centerCrop: Boolean): BaseSliderView {
        val defaultSliderView = DefaultSliderView(context)
        defaultSliderView.image(R.color.transparent)

        return defaultSliderView
    }

    /**
     * Uses the first image the database links to item. The Glide request is tied to the fragment's
     * lifecycle, so it follows that fragment being stopped or destroyed.
     */
    fun fillImageView(
        fragment: Fragment,
        imageView: ImageView,
        item: Any?,
        goToFullscreen: Boolean,
        hideIfNullImage: Boolean,
        isCircle: Boolean
    ) {
        val myImage = App
            .instance
            .database
            .lookupFirstImageFor(item)
        if (myImage != null) {
            val image = myImage.getSourceLink()

            // HIGH priority, image_not_found while loading, and DiskCacheStrategy.ALL, which
            // caches both the original and the transformed result.
            val options = RequestOptions()
                .priority(Priority.HIGH)
                .placeholder(R.drawable.image_not_found)
                .diskCacheStrategy(DiskCacheStrategy.ALL)

            if (isCircle)
                options.circleCrop() //Forçar isto para o glide não ajustar mal a imagem ao circulo
            else
                options.centerCrop()

            Glide
                .with(fragment)
                .load(image)
                .apply(options)
                .into(imageView)

            // The click sends an image-view analytics event with the source link, then opens
            // ImagePager with the Image object under "current" as an Intent extra.
            if (goToFullscreen) {
                imageView.setOnClickListener {
                    App
                        .instance
                        .backOffice
                        .sendEventAnalytics(BackOffice.EventEntity.Image, BackOffice.EventAction.View, myImage.getSourceLink(), 1)
                    val gotoPhoto = Intent(it.context,
                        ImagePager::class.java)
                    gotoPhoto.putExtra("current", myImage)
                    it.context.startActivity(gotoPhoto)
                }
            }
            imageView.visibility = View.VISIBLE
        } else {
            // With no image and hideIfNullImage, circular views become INVISIBLE and keep their
            // layout space, while others become GONE and collapse. Without hideIfNullImage the
            // not-found picture is shown.
            if (hideIfNullImage) {
                if (isCircle)
                    imageView.visibility = View.INVISIBLE
                else
                    imageView.visibility = View.GONE
            } else {
                imageView.setImageResource(R.drawable.image_not_found)
                imageView.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Same visibility rules as fillImageView, but takes the URL directly; null or "" counts as
     * missing, and login_template is the loading placeholder. The click only sends the analytics
     * event and opens no screen.
     */
    fun fillImageViewRatting(
        fragment: Fragment,
        imageView: ImageView,
        imagelink: String?,
        goToFullscreen: Boolean,
        hideIfNullImage: Boolean,
        isCircle: Boolean
    ) {
        if (imagelink == null || imagelink =="") {
            if (hideIfNullImage) {
                if (isCircle)
                    imageView.visibility = View.INVISIBLE
                else
                    imageView.visibility = View.GONE
            } else {
                imageView.setImageResource(R.drawable.image_not_found)
                imageView.visibility = View.VISIBLE
            }
        } else {
            val options = RequestOptions()
                .priority(Priority.HIGH)
                .placeholder(R.drawable.login_template)
                .diskCacheStrategy(DiskCacheStrategy.ALL)


            if (isCircle)
                options.circleCrop() //Forçar isto para o glide não ajustar mal a imagem ao circulo
            else
                options.centerCrop()

            Glide
                .with(fragment)
                .load(imagelink)
                .apply(options)
                .into(imageView)

            if (goToFullscreen) {
                imageView.setOnClickListener {
                    App
                        .instance
                        .backOffice
                        .sendEventAnalytics(BackOffice.EventEntity.Image, BackOffice.EventAction.View, imagelink, 1)
                }
            }
            imageView.visibility = View.VISIBLE
        }
    }

    fun fillImageViewSelfie(
        activity: Activity,
        imageView: ImageView,
        item: Any,
        goToFullscreen: Boolean
    ) {
        val myImage = App.instance.database.lookupFirstImageFor(item)
        // Needs an image with both a path and a sourceLink; without them the not-found image is
        // shown and no click handler is set.
        if (myImage?.path != null && myImage.sourceLink != null) {
            // A file still present at myImage.path is decoded from disk. Otherwise the bitmap is
            // downloaded from sourceLink into SaveAndShowImageTarget, which is given the view, the
            // activity and the image record.
            val image = getImageFile(myImage.path)
            if (image != null) {
                Glide.with(activity)
                    .load(image)
                    .apply(RequestOptions().centerInside().dontAnimate().placeholder(R.color.white))
                    .into(imageView)
            } else {
                val target = SaveAndShowImageTarget(imageView, activity, myImage)
                Glide.with(activity)
                    .asBitmap()
                    .load(myImage.sourceLink)
                    .apply(RequestOptions().priority(Priority.HIGH).placeholder(R.color.white).dontAnimate())
                    .into(target)
            }
            if (goToFullscreen) {
                imageView.setOnClickListener {
                    App
                        .instance
                        .backOffice
                        .sendEventAnalytics(BackOffice.EventEntity.Image, BackOffice.EventAction.View, myImage.sourceLink, 1)
                    val gotoPhoto = Intent(activity, ImagePager::class.java)
                    gotoPhoto.putExtra("current", myImage)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                    activity.startActivity(gotoPhoto)
                }
            }
        } else {
            imageView.setImageResource(R.drawable.image_not_found)
        }
    }

    /**
     * A null sourceLink shows the not-found picture and sets no click handler.
     */
    fun fillPublicity(
        activity: Activity,
        imageView: ImageView,
        publicityItem: Publicity,
        goToFullscreen: Boolean
    ) {
        if (publicityItem.getSourceLink() != null) {
            val options = RequestOptions()
                .priority(Priority.HIGH)
                .dontAnimate()
                .placeholder(R.color.white)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerInside()

            // Skips the Glide load when the activity is finishing, because Glide rejects loads for
            // an activity that is being destroyed.
            if(!activity.isFinishing){
                Glide
                    .with(activity)
                    .load(publicityItem.sourceLink)
                    .apply(options)
                    .into(imageView)
            }

            // If publicity.link is a full web URL, it opens in whatever app handles ACTION_VIEW
            // for it. Otherwise the click logs an analytics event and shows the image fullscreen
            // in ImagePager.
            if (goToFullscreen) {
                imageView.setOnClickListener {
                    //Para obter o link
                    if (publicityItem.link != null && canOpenLink(publicityItem.link)) {
                        // Abrir o link quando Publicity
                        val openLink = Intent(Intent.ACTION_VIEW)
                        openLink.data = Uri.parse(publicityItem.link)
                        activity.startActivity(openLink)
                    } else {
                        App
                            .instance
                            .backOffice
                            .sendEventAnalytics(BackOffice.EventEntity.Image, BackOffice.EventAction.View, publicityItem.sourceLink, 1)
                        val gotoPhoto = Intent(activity, ImagePager::class.java)
                        val database = App.instance.database
                        val images = database.getImageDao().queryForEq("source", publicityItem.sourceLink)
                        // Expects at least one Image row whose source equals the publicity's
                        // sourceLink; images[0] throws when there is none.
                        gotoPhoto.putExtra("current", images[0])
                        activity.startActivity(gotoPhoto)
                        activity.overridePendingTransition(R.anim.slide_in_right, 0)
                    }
                }
            }
        } else {
            imageView.setImageResource(R.drawable.image_not_found)
        }

    }

    /**
     * Creates DCIM/Camera under the external storage root when it is missing. The mkdirs result is
     * not checked, so a failure leaves no trace.
     */
    fun fixMediaDir() {
        val sdcard = Environment.getExternalStorageDirectory()
        if (sdcard != null) {
            val mediaStorageDir = File(sdcard, "DCIM/Camera")
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs()
            }
        }
    }

    /**
     * True only for non-null text that matches Patterns.WEB_URL as a whole; matches() fails when
     * any extra text surrounds the URL.
     */
    fun canOpenLink(potentialUrl: String?): Boolean {
        return if (potentialUrl != null && Patterns.WEB_URL.matcher(potentialUrl).matches()) true else false
    }

    /**
     * Returns null when nothing exists at path; existence is the only check, so a directory at
     * that path is also returned.
     */
    fun getImageFile(path: String): File? {
        val image = File(path)

        if (!image.exists()) {
            return null
        }

        return image
    }

    /* UI ----------------- */
    fun resizeSliderPageIndicators(slider: SliderLayout) {
        // Gives the selected and unselected dots the same PAGER_INDICATOR_SIZE in dp, so the
        // active page is not marked by a size difference.
        slider.getPagerIndicator().setDefaultSelectedIndicatorSize(
            PAGER_INDICATOR_SIZE,
            PAGER_INDICATOR_SIZE,
            PagerIndicator.Unit.DP
        )
        slider.getPagerIndicator().setDefaultUnselectedIndicatorSize(
            PAGER_INDICATOR_SIZE,
            PAGER_INDICATOR_SIZE,
            PagerIndicator.Unit.DP
        )
    }

    /**
     * Multiplies by display density and rounds, e.g. 130 dp at density 2.75 gives 357.5, which
     * becomes 358. A null context gives density 0, so the result is 0.
     */
    fun dpToPx(dp: Int, context: Context?): Int {
        val scale: Float = context?.resources?.displayMetrics?.density ?: 0f
        val px = dp * scale
        return Math.round(px)
    }



    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        // options must already hold the source size, typically from a decode with
        // inJustDecodeBounds. Example: 4000x3000 with a request of 1000x1000 halves to 2000x1500;
        // the loop doubles the size to 2 and then stops because 2000/2 is not above 1000.
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Maps the whole source onto newWidth x newHeight with FILL, so the aspect ratio can change.
     * The source is recycled afterwards, so callers must not draw or reuse it. A null source
     * returns null.
     */
    fun resizeBitmap(source: Bitmap?, newWidth: Int, newHeight: Int): Bitmap? {
        var result: Bitmap? =null
        val matrix = Matrix()
        if(source!=null){
            matrix.setRectToRect(RectF(0f, 0f, source.getWidth().toFloat(), source.getHeight().toFloat()), RectF(0f, 0f, newWidth.toFloat(), newHeight.toFloat()), Matrix.ScaleToFit.FILL)
            result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true)
            source.recycle()
        }
        return  result
    }

    /**
     * show() is already part of the chain, so the dialog appears here; calling show() again on the
     * returned builder would open a second one. The dialog is not cancellable, so only Ok, through
     * clickListener, closes it.
     */
    fun getDialog(
        activity: Activity,
        message: String,
        clickListener: DialogInterface.OnClickListener
    ): AlertDialog.Builder {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        val builder = AlertDialog.Builder(activity)

        // 2. Chain together various setter methods to set the dialog characteristics
        builder
            .setMessage(message)
            .setTitle("Aviso")
            .setPositiveButton("Ok", clickListener)
            .setCancelable(false)
            .show()
        return builder
    }

    /**
     * Uses a ShowDialogClick built from flag and the activity as the Ok handler, and shows the
     * dialog at once.
     */
    fun showDialog(activity: Activity, message: String, flag: Int): AlertDialog.Builder {
        return getDialog(activity, message, ShowDialogClick(flag, activity))
    }


    /* UI For FULLSCREEN ----------------- */

    //-A. Alterar a coloração
    fun changeTopBarBgAlpha(rootView: View, alpha: Float) {
        // The bar's alpha is set directly. The separator appears only once the alpha reaches
        // MAX_VISIBILITY_TOP_BAR, and stays hidden when topBarBg is missing. toolbar_separator
        // must exist, since its lookup is used without a null check.
        val topBarBg = rootView.findViewById<View>(R.id.topBarBg)

        if (topBarBg != null) {
            topBarBg.setAlpha(alpha)
        }
        if (topBarBg != null && topBarBg.getAlpha() >= MAX_VISIBILITY_TOP_BAR) {
            val separator = rootView.findViewById<View>(R.id.toolbar_separator)
            separator.visibility = View.VISIBLE
        } else {
            val separator = rootView.findViewById<View>(R.id.toolbar_separator)
            separator.visibility = View.GONE
        }
    }

    /**
     * The alpha argument is applied as the X and Y scale, and pivotY 0 keeps the top edge fixed
     * while scaling. The top margin is reset to 30 pixels on each call, and topBarImage must sit
     * in a RelativeLayout for the cast to work.
     */
    fun changeImageSize(activity: Activity, alpha: Float) {
        val imageView = activity.findViewById<View>(R.id.topBarImage)
        val layoutParams = imageView.layoutParams as RelativeLayout.LayoutParams
        layoutParams.setMargins(
            layoutParams.leftMargin, 30,
            layoutParams.rightMargin, layoutParams.bottomMargin
        )
        imageView.pivotY = 0f
        imageView.scaleX = alpha
        imageView.scaleY = alpha
    }
    /**********************CÓDIGO PARA PERMISSÕES***********************/
    /**
     * Method for verifying granted permissions
     * @param grantResults => int[]
     * @return true or false
     */
    fun checkGrantedPermissions(grantResults: IntArray): Boolean {
        // Check if request has been denied
        for (result in grantResults) {
            // A single denial returns false; an empty array returns true.
            if (result == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    /**
     * Generate intent for opening app settings
     * @param context => Activity
     */
    fun startInstalledAppDetailsActivity(context: Activity?) {
        // Opens this app's system details page as a new task, kept out of history and recents,
        // where the user can grant permissions by hand. A null activity does nothing.
        if (context == null) {
            return
        }
        val i = Intent()
        i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        i.addCategory(Intent.CATEGORY_DEFAULT)
        i.data = Uri.parse("package:" + context.packageName)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivity(i)
    }

    /**
     * Collects only the storage permissions still denied and requests them with
     * STORAGE_PERMISSIONS. Returns true only when nothing was requested; false means the outcome
     * arrives later in the fragment's onRequestPermissionsResult. The fragment must be attached,
     * or activity!! throws.
     */
    @SuppressLint("NewApi")
    fun checkStoragePermissions(fragment: Fragment): Boolean {
        val permissionCheckWrite = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            WRITE_EXTERNAL_STORAGE
        )
        val permissionCheckRead = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            READ_EXTERNAL_STORAGE
        )
        var hasPermissions = true
        val permissions = ArrayList<String>()
        if (permissionCheckWrite == PackageManager.PERMISSION_DENIED) permissions.add(
            WRITE_EXTERNAL_STORAGE
        )
        if (permissionCheckRead == PackageManager.PERMISSION_DENIED) permissions.add(
            READ_EXTERNAL_STORAGE
        )
        if (permissions.size > 0) {
            hasPermissions = false
            fragment.requestPermissions(
                permissions.toTypedArray(),
                STORAGE_PERMISSIONS
            )
        }
        return hasPermissions
    }

    /**
     * Same flow for WRITE_CALENDAR and READ_CALENDAR, requested together with
     * CALENDAR_PERMISSIONS.
     */
    @SuppressLint("NewApi")
    fun checkCalendarPermissions(fragment: Fragment): Boolean {
        val permissionCheckWrite = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            WRITE_CALENDAR
        )
        val permissionCheckRead = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            READ_CALENDAR
        )
        var hasPermissions = true
        val permissions = ArrayList<String>()
        if (permissionCheckWrite == PackageManager.PERMISSION_DENIED) permissions.add(
            WRITE_CALENDAR
        )
        if (permissionCheckRead == PackageManager.PERMISSION_DENIED) permissions.add(
            READ_CALENDAR
        )
        if (permissions.size > 0) {
            hasPermissions = false
            fragment.requestPermissions(
                permissions.toTypedArray(),
                CALENDAR_PERMISSIONS
            )
        }
        return hasPermissions
    }

    /**
     * One-permission version for ACCESS_FINE_LOCATION using LOCATION_PERMISSIONS; true only when
     * it is already granted.
     */
    @SuppressLint("NewApi")
    fun checkLocationPermissions(fragment: Fragment): Boolean {
        val permissionCheckWrite = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            ACCESS_FINE_LOCATION
        )
        var hasPermissions = true
        val permissions = ArrayList<String>()
        if (permissionCheckWrite == PackageManager.PERMISSION_DENIED) permissions.add(
            ACCESS_FINE_LOCATION
        )
        if (permissions.size > 0) {
            hasPermissions = false
            fragment.requestPermissions(
                permissions.toTypedArray(),
                LOCATION_PERMISSIONS
            )
        }
        return hasPermissions
    }

    /**
     * Matches by fully qualified class name against the services ActivityManager reports. From
     * Android 8 getRunningServices returns only the caller's own services.
     */
    fun isMyServiceRunning(activity: Activity, serviceClass: Class<*>): Boolean {
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Activity version with a caller-chosen request code; it calls the framework
     * Activity.requestPermissions, an API 23 method, under the NewApi suppression.
     */
    @SuppressLint("NewApi")
    fun checkStoragePermissions(activity: Activity, code: Int): Boolean {
        val permissionCheckWrite = ContextCompat.checkSelfPermission(
            activity,
            WRITE_EXTERNAL_STORAGE
        )
        val permissionCheckRead = ContextCompat.checkSelfPermission(
            activity,
            READ_EXTERNAL_STORAGE
        )
        var hasPermissions = true
        val permissions = ArrayList<String>()
        if (permissionCheckWrite == PackageManager.PERMISSION_DENIED) permissions.add(
            WRITE_EXTERNAL_STORAGE
        )
        if (permissionCheckRead == PackageManager.PERMISSION_DENIED) permissions.add(
            READ_EXTERNAL_STORAGE
        )
        if (permissions.size > 0) {
            hasPermissions = false
            activity.requestPermissions(
                permissions.toTypedArray(),
                code
            )
        }
        return hasPermissions
    }

    /**
     * Requests CAMERA and ACCESS_FINE_LOCATION under PHOTO_PERMISSIONS, the same code
     * checkPhotoPermissions uses. A result handler must inspect the permissions array to tell the
     * two requests apart.
     */
    fun checkCameraAndLocationPermissions(fragment: Fragment): Boolean {
        val permissionCheckCamera = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            CAMERA
        )
        val permissionCheckLocation = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            ACCESS_FINE_LOCATION
        )
        var hasPermissions = true
        val permissions = ArrayList<String>()
        if (permissionCheckCamera == PackageManager.PERMISSION_DENIED) permissions.add(CAMERA)
        if (permissionCheckLocation == PackageManager.PERMISSION_DENIED) permissions.add(
            ACCESS_FINE_LOCATION
        )
        if (permissions.size > 0) {
            hasPermissions = false
            fragment.requestPermissions(
                permissions.toTypedArray(),
                PHOTO_PERMISSIONS
            )
        }
        return hasPermissions
    }


    /**
     * Camera plus both storage permissions; the denied ones are requested together with
     * PHOTO_PERMISSIONS and false is returned.
     */
    fun checkPhotoPermissions(fragment: Fragment): Boolean {
        val permissionCheckCamera = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            CAMERA
        )
        val permissionCheckWrite = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            WRITE_EXTERNAL_STORAGE
        )
        val permissionCheckRead = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            READ_EXTERNAL_STORAGE
        )
        val permissions = ArrayList<String>()
        if (permissionCheckCamera == PackageManager.PERMISSION_DENIED) permissions.add(CAMERA)
        if (permissionCheckWrite == PackageManager.PERMISSION_DENIED) permissions.add(WRITE_EXTERNAL_STORAGE)
        if (permissionCheckRead == PackageManager.PERMISSION_DENIED) permissions.add(READ_EXTERNAL_STORAGE)

        if (permissions.isEmpty()) return true
        else {
            fragment.requestPermissions(permissions.toTypedArray(), PHOTO_PERMISSIONS)
            return false
        }
    }

    /**
     * With no focused view, a new View that is not attached to any window stands in, so its token
     * is null.
     */
    fun hideKeyboard(activity: Activity) {
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val v = activity.currentFocus
        inputManager.hideSoftInputFromWindow((v ?: View(activity)).windowToken, 0)
    }

    fun validEmail(email: String): Boolean {
        val pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(email)

        return matcher.find()
    }

    /**
     * Same as checkPhotoPermissions but with the caller's request code.
     */
    fun checkPhotoPermissions(fragment: Fragment, code: Int): Boolean {
        val permissionCheckCamera = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            CAMERA
        )
        val permissionCheckWrite = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            WRITE_EXTERNAL_STORAGE
        )
        val permissionCheckRead = ContextCompat.checkSelfPermission(
            fragment.activity!!,
            READ_EXTERNAL_STORAGE
        )
        val permissions = ArrayList<String>()
        if (permissionCheckCamera == PackageManager.PERMISSION_DENIED) permissions.add(CAMERA)
        if (permissionCheckWrite == PackageManager.PERMISSION_DENIED) permissions.add(WRITE_EXTERNAL_STORAGE)
        if (permissionCheckRead == PackageManager.PERMISSION_DENIED) permissions.add(READ_EXTERNAL_STORAGE)

        if (permissions.isEmpty()) return true
        else {
            fragment.requestPermissions(permissions.toTypedArray(), code)
            return false
        }
    }

    /**
     * A file present at image.path goes to ShowImageTarget. Otherwise the bitmap is fetched from
     * the source link into SaveAndShowImageTarget, which also receives the image record. Both
     * targets drive the given progress bar.
     */
    fun loadImageGlide(imageView: ImageView, loading: ProgressBar, image: Image) {
        val showImageTarget = ShowImageTarget(imageView, loading)
        val saveAndShowImageTarget = SaveAndShowImageTarget(imageView, loading, image)

        if (getImageFile(image.path) != null) {
            Glide.with(imageView.context)
                .load(getImageFile(image.path))
                .apply(RequestOptions().placeholder(R.drawable.image_not_found))
                .into(showImageTarget)
        } else {
            Glide.with(imageView.context)
                .asBitmap()
                .load(image.getSourceLink())
                .apply(RequestOptions().placeholder(R.drawable.image_not_found))
                .into(saveAndShowImageTarget)
        }
    }

    /**
     * Held on the singleton, so there is one pair per process, shared by everything that reads or
     * writes them.
     */
    internal val success = AtomicBoolean(true)
    internal var receivedResponses = AtomicInteger(0)
    /**
     * Starts three requests at once (highlights, infos for theme, first calendar page) with one
     * BackOfficeListener wrapping listener. That single wrapper receives all three responses, in
     * whatever order they return.
     */
    fun performBackOfficeRequests(listener: Listener<Any?>, theme: String) {
        val sharedListener =
            BackOfficeListener(
                listener
            )
        App.instance.backOffice.getHighlights(sharedListener, null, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        App.instance.backOffice.getInfos(sharedListener, theme, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        App.instance.backOffice.getCalendar(sharedListener, BackOffice.FIRST_PAGE, BackOffice.RECORDS, true)
    }

    /**
     * Starts only the first calendar page, handing the responses to a CalendarThenRoundsListener
     * that wraps listener.
     */
    fun performBackOfficeRequestsRounds(listener: Listener<Any?>, theme: String) {
        val sharedListener = CalendarThenRoundsListener(listener)
        App.instance.backOffice.getCalendar(sharedListener, BackOffice.FIRST_PAGE, BackOffice.RECORDS)

    }

    /**
     * Uses the framework AlertDialog, not the support one. OK has no handler and simply closes it.
     * current must be attached for activity and getString to work.
     */
    fun showLoginNeededDialog(current: Fragment) {
        android.app.AlertDialog.Builder(current.activity)
            .setMessage(current.getString(R.string.login_needed))
            .setPositiveButton(current.getString(R.string.ok), null)
            .setCancelable(false)
            .show()

    }

    /**
     * A UserId of -1 means no login and only shows the login dialog. Otherwise the local like
     * state picks the action. The heart icon changes before the request is sent, and the listener
     * is given the count view, item, user, icon and, for likes, the fragment.
     */
    fun likeItem(
        fragment: Fragment,
        likeIcon: ImageView,
        likesNum: TextView?,
        item: InfoItem
    ) {
        val userId = App.instance.preferences.getInt("UserId", -1)
        if (userId == -1) {
            Utils.showLoginNeededDialog(fragment)
        } else {
            val userLiked = Utils.userLikesItem(item)
            Log.d("userliked", "" + userLiked)
            if (!userLiked) {
                val anim = AnimationUtils.loadAnimation(fragment.activity, R.anim.heart_pulse)
                likeIcon.startAnimation(anim)
                likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
                val likeListener = ItemLikeListener(likesNum, item, userId, fragment, likeIcon)
                App.instance.backOffice.postItemLike(likeListener, userId, item)
            } else {
                likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
                val dislikeListener = ItemDislikeListener(likesNum, item, userId, likeIcon)
                App.instance.backOffice.postItemDislike(dislikeListener, userId, item)
            }
        }
    }

    /**
     * Calendar version of likeItem: same login check and icon switch, using the agenda like and
     * dislike calls and their listeners.
     */
    fun likeAgenda(
        fragment: Fragment,
        likeIcon: ImageView,
        likesNum: TextView?,
        item: CalendarItem
    ) {
        val userId = App.instance.preferences.getInt("UserId", -1)
        if (userId == -1) {
            Utils.showLoginNeededDialog(fragment)
        } else {
            val userLiked = Utils.userLikesItem(item)
            Log.d("userliked", "" + userLiked)
            if (!userLiked) {
                val anim = AnimationUtils.loadAnimation(fragment.activity, R.anim.heart_pulse)
                likeIcon.startAnimation(anim)
                likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
                val likeListener = AgendaLikeListener(likesNum, item, userId, fragment, likeIcon)
                App.instance.backOffice.postAgendaLike(likeListener, userId, item)
            } else {
                likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
                val dislikeListener = AgendaDislikeListener(likesNum, item, userId, likeIcon)
                App.instance.backOffice.postAgendaDislike(dislikeListener, userId, item)
            }
        }
    }

    /**
     * Answers from the local database, not the server; with no stored user it returns false
     * without a lookup.
     */
    fun userLikesItem(item: Item): Boolean {
        val userId = App.instance.preferences.getInt("UserId", -1)
        if (userId == -1) return false
        return App.instance.database.userLikesItem(item, userId)
    }

    /**
     * Connecting also counts as connected, so this reports only that a network is up;
     * isInternetAvailable adds a real request on top.
     */
    fun isOnline(context: Context): Boolean {
        var connected = false
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        if (netInfo != null && netInfo.isConnectedOrConnecting) {
            connected = true
        }
        return connected
    }

    /**
     * Starts at JPEG quality 100 and re-encodes from scratch, 15 points lower each time, while the
     * output exceeds MB_3 bytes: 100, 85, 70 and so on. Base64.DEFAULT inserts line breaks into
     * the encoded text.
     */
    fun getImageBase64(bitmap: Bitmap): String {
        var factor = 100
        var stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, factor, stream)

        while (stream.size() > MB_3) {
            stream = ByteArrayOutputStream()
            factor -= 15
            bitmap.compress(Bitmap.CompressFormat.JPEG, factor, stream)
        }

        val byteArray = stream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    /**
     * Writes into the app-private "imageDir" directory as image_<name>.<extension>, overwriting
     * any file of that name. "png" gives PNG and any other extension gives JPEG at quality 100.
     * Errors are only printed and the path is returned anyway, so the file may be missing or
     * partial.
     */
    fun saveToInternalStorage(context: Context, bitmapImage: Bitmap, name: String, extension: String): String {
        val cw: android.content.ContextWrapper = android.content.ContextWrapper(context)
        // path to /data/data/yourapp/app_data/imageDir
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val mypath = File(directory, "image_" + name +"." +  extension)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(mypath, false)
            if (extension == "png")
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos)
            else
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return mypath.getAbsolutePath()
    }

    /**
     * Takes height before width, unlike the other resize helpers here.
     */
    fun scaleCenterCrop(source: Bitmap, newHeight: Int, newWidth: Int): Bitmap {
        val sourceWidth = source.getWidth()
        val sourceHeight = source.getHeight()

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        val xScale = newWidth.toFloat() / sourceWidth
        val yScale = newHeight.toFloat() / sourceHeight
        // Example: a 400x200 source into 100x100 gives xScale 0.25 and yScale 0.5, so scale 0.5
        // and a 200x100 image. left is -50 and top is 0, so 50 px are cut from each side.
        val scale = Math.max(xScale, yScale)

        // Now get the size of the source bitmap when scaled
        val scaledWidth = scale * sourceWidth
        val scaledHeight = scale * sourceHeight

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        val left = (newWidth - scaledWidth) / 2
        val top = (newHeight - scaledHeight) / 2

        // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        val targetRect: RectF = RectF(left, top, left + scaledWidth, top + scaledHeight)

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        val dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig())
        val canvas = Canvas(dest)
        canvas.drawBitmap(source, null, targetRect, null)

        return dest
    }

    fun getRoundedBitmap(context: Context?, bitmap: Bitmap): Bitmap {
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        // The radius is half the smaller side. A 100x60 bitmap gets a radius-30 circle centred at
        // (54, 34) in the 108x68 output.
        val circleRadius = Math.min(bitmapHeight / 2, bitmapWidth / 2)

        // The output is 8 px larger in each dimension: a 4 px margin on every side leaves room for
        // the stroke drawn below.
        val output =
            Bitmap.createBitmap(bitmap.width + 8, bitmap.height + 8, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.isAntiAlias = true
        val canvas = Canvas(output)
        canvas.drawARGB(0, 0, 0, 0)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(
            (bitmapWidth / 2 + 4).toFloat(),
            (bitmapHeight / 2 + 4).toFloat(),
            circleRadius.toFloat(),
            paint
        )
        // SRC_IN keeps the bitmap only where the filled circle was drawn, clipping it to the disc;
        // drawing at (4, 4) lines it up with the circle's offset centre.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 4f, 4f, paint)


        val strokeWidth = 1
        // The transfer mode is cleared so the outline draws normally: the same circle again as a
        // stroke of 1 dp, white when a context is given. With a null context the paint keeps its
        // colour and the width becomes 0, which Android draws as a hairline.
        paint.xfermode = null
        paint.style = Paint.Style.STROKE
        if (context != null) paint.color =
            context.resources.getColor(android.R.color.white)
        paint.strokeWidth = Utils.dpToPx(strokeWidth, context).toFloat()
        canvas.drawCircle(
            (bitmapWidth / 2 + 4).toFloat(),
            (bitmapHeight / 2 + 4).toFloat(),
            circleRadius.toFloat(),
            paint
        )
        return output
    }

    /**
     * The coordinates are strings, and only their presence is checked, not whether they parse as
     * numbers.
     */
    fun itemHasValidCoordinates(item: InterestPoint): Boolean {
        return (item.latitude != null
                && item.latitude.length != 0
                && item.longitude != null
                && item.longitude.length != 0)
    }

    /**
     * Treats NameNotFoundException as not installed. On Android 11 and later, package visibility
     * rules also limit which packages this lookup can see.
     */
    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }

    fun resizeMaxWidth(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        var image = image
        // A bound of 0 or less returns the image unchanged. Example for ratioMax > ratioBitmap: a
        // 500x1000 image with max 800x600 has ratioBitmap 0.5, giving 300x600. Example for the other
        // branch: a 1000x500 image with max 600x800 has ratioBitmap 2, giving 600x300.
        if (maxHeight > 0 && maxWidth > 0) {
            val width = image.width
            val height = image.height
            val ratioBitmap = width.toFloat() / height.toFloat()
            val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()

            var scaledWidth = maxWidth
            var scaledHeight = maxHeight
            if (ratioMax > ratioBitmap) {
                scaledWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
            } else {
                scaledHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
            }
            image = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true)
        }
        return image
    }

    /**
     * Any non-SUCCESS result returns false. A user-resolvable one also shows Google's error
     * dialog, whose result returns to the activity under PLAY_SERVICES_RESOLUTION_REQUEST.
     */
    fun checkPlayServices(activity: Activity): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(activity)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show()
            }

            return false
        }

        return true
    }

    /**
     * Replaces the calling thread's StrictMode policy with permitAll so the blocking request below
     * is allowed there; the policy stays changed after return.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        val online = isOnline(context)
        return try {
            // Only an empty 204 response counts as real internet access, since a captive portal
            // would answer differently. Any exception, including hitting the 1.5 s connect
            // timeout, returns false.
            if (online) {
                val url = URL("http://clients3.google.com/generate_204")
                val urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.setRequestProperty("User-Agent", "Android")
                urlConnection.setRequestProperty("Connection", "close")
                urlConnection.connectTimeout = 1500
                urlConnection.connect()
                (urlConnection.responseCode == 204 && urlConnection.contentLength == 0).also { urlConnection.disconnect() }
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }

    }

    /**
     * time is epoch milliseconds, formatted with the shared hourFormat.
     */
    fun formatMyHour(time: Long): String {
        val date = Date(time)
        return hourFormat.format(date)
    }

    /**
     * Sets dateFormat to UTC before parsing, which also changes the zone for later users of the
     * same formatter. A malformed string throws ParseException.
     */
    fun formatMyDate(dateString: String): Date {
        var date: Date? = null

        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        date = dateFormat.parse(dateString)

        return date
    }

    /**
     * Moves the view 150 px up over 500 ms. The movement is only drawn, and the layout position is
     * unchanged; SlideUpAnimationListener receives the animation's events.
     */
    fun slideUp(view: View) {
        val animate = TranslateAnimation(
            0f,                 // fromXDelta
            0f,                 // toXDelta
            0f,  // fromYDelta
            -150f)                // toYDelta
        animate.duration = 500
        animate.setAnimationListener(SlideUpAnimationListener(view))
        view.startAnimation(animate)
    }

    /**
     * Parses the string as UTC, then formats the hour and the day separated by a space, with
     * hourFormat and dayFormat in their own time zones.
     */
    fun formatMyLastUpdate(dateString: String): String {
        val date = formatMyDate(dateString)
        return hourFormat.format(date).toString() + " " + dayFormat.format(date)
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. managedQuery ties
     * the cursor to the activity. An empty result leaves the cursor on no row, and getString then
     * throws.
     */
    fun getRealPathFromURI(contentUri: Uri, context: Activity): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context.managedQuery(contentUri, proj, null, null, null)
        val column_index = cursor
            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(column_index)
    }

    /** Create a File for saving an image  */
    @SuppressLint("SimpleDateFormat")
    fun getOutputMediaFile(type: Int, context: Context): File? {
        // The target is Pictures/<app name> in shared external storage. Only type 1 is supported;
        // other types return null. The name uses local time to the second, so two calls within the
        // same second get the same file.
        val mediaStorageDir = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            ), context.resources.getString(R.string.app_name)
        )
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(
                    "photo",
                    "APP_PREFERENCES failed to create directory"
                )
                return null
            }
        }

        // Create a media file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss")
            .format(Date())
        val mediaFile: File
        if (type == 1) {
            mediaFile = File(
                mediaStorageDir.path + File.separator
                        + "IMG_" + timeStamp + ".jpg"
            )
        } else {
            return null
        }

        return mediaFile
    }

    /**
     * Decodes the whole array with default options.
     */
    fun convertToBitmap(data: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    /**
     * Load updates dialog
     */
    fun showUpdateDialog(
        updateValue: Int,
        activity: Activity,
        updatesListener: (dialog: DialogInterface, which: Int) -> Unit,
        updateAvailableView: TextView
    ): Boolean {
        // Always saves updateValue as the new stored level. DISABLED hides the banner and returns
        // false, and NORMAL shows the non-critical banner and returns false. Every other value
        // shows the banner, builds a non-cancellable dialog and returns true.
        var status: Boolean = false;
        updateAvailableView.setOnClickListener {
            goToGoogleStore(activity)
        }
        val currentUpdate = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        App.instance.preferences.edit().putInt("UPDATE_PRIORITY", updateValue).apply()
        if(updateValue == UPDATE_DISABLED) {
            updateAvailableView.visibility = View.GONE;
        }else if(updateValue == UPDATE_NORMAL) {
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            updateAvailableView.visibility = View.VISIBLE;
            status = false;
        }else {
            // The positive button on Lollipop and later calls checkApiConnection with a
            // PostUpdateCallback holding the dialog and a new PostUpdate; older versions go
            // straight to the store. The dialog is dismissed in both cases.
            val builder = android.app.AlertDialog.Builder(activity)
            builder.setTitle(activity.getString(R.string.updates_dialog))
                .setPositiveButton(activity.getString(R.string.update)) { dialog, which ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val postUpdate = PostUpdate()
                        App.instance
                            .backOffice
                            .checkApiConnection(PostUpdateCallback(dialog, postUpdate))
                    } else {
                        Utils.goToGoogleStore(activity)
                    }
                    dialog.dismiss()
                }
            updateAvailableView.visibility = View.VISIBLE;
            // CRITICAL offers "continue", handled by updatesListener. Any other level reaching
            // here offers only exit, which finishes the activity.
            if(updateValue == UPDATE_CRITICAL) {
                builder.setMessage(activity.getString(R.string.updates_normal))
                builder.setNegativeButton(activity.getString(R.string.continue_string), updatesListener)
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
            }else{
                builder.setMessage(activity.getString(R.string.updates_forced))
                builder.setNegativeButton(activity.getString(R.string.exit)) { dialog, which -> activity.finish() }
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }
            // The new level is stored above, before this comparison. The dialog therefore opens
            // only when the level rises above the one stored before, so repeating the same level
            // does not show it again.
            if (updateValue > currentUpdate) //this will make sure the dialog is not shown multiple times
                builder
                    .setCancelable(false)
                    .create()
                    .show()

            status = true
        }
        return status;
    }

    /**
     * Go to store when an update is to be done
     * @param activity Applisction activity
     */
    fun goToGoogleStore(activity: Activity) {
        val preferences = App.instance.preferences
        val defaultLink = "market://details?id=" + activity.applicationContext.packageName
        val packageLink = preferences.getString("STORE_LINK", defaultLink)
        Log.e("BO", "App package: " + packageLink)
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(packageLink)));
    }

    /**
     * Reads versionCode for this app's own package; if the lookup fails, the error is printed and
     * 1 is returned.
     */
    fun getVersionCode(context: Context): Int {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return 1

    }

    /**
     * Does nothing until SCREEN_HEIGHT has been stored. Resolves the slider, tab, status bar and
     * bottom navigation heights in pixels, using 0 for any by-name lookup that fails. The work is
     * posted to the main looper so it runs after the current message, and
     * SetContentWithLeftSpaceRunnable receives every height with the view.
     */
    fun setContentWithLeftSpace(activity: Activity, view: View) {
        val windowHeight: Int = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)
        if (windowHeight != -1) {
            // Default left space - height of slider in each activity
            val slider_height_dimen: Int = activity.resources.getDimension(R.dimen.slider_height_big).toInt()

            // Default Tab layout
            val tablet_height_dimen: Int = activity.resources.getDimension(R.dimen.tab_dimen).toInt()

            // Status bar height
            val statusResId: Int = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            val status_bar_height_dimen: Int = if (statusResId > 0) activity.resources.getDimensionPixelSize(statusResId) else 0

            //Bottom navigation
            val navigationResId: Int = activity.resources.getIdentifier("design_bottom_navigation_height", "dimen", activity.packageName)
            val bottom_bar_height_dimen: Int = if (navigationResId > 0) activity.resources.getDimensionPixelSize(navigationResId) else 0

            val handler: Handler = Handler(Looper.getMainLooper())
            handler.post(SetContentWithLeftSpaceRunnable(windowHeight, bottom_bar_height_dimen, slider_height_dimen, tablet_height_dimen, status_bar_height_dimen, view))

        }
    }

    /**
     * Uses the same heights as setContentWithLeftSpace but returns the remainder directly, e.g.
     * 1920 - 168 - 600 - 144 - 72 = 936. Returns -1 when SCREEN_HEIGHT is unknown. getDimension
     * gives pixels, and toInt truncates them.
     */
    fun getLeftSpace(activity: Activity, view: View): Int {
        val windowHeight: Int = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)


        if(windowHeight != -1){
            // Default left space - height of slider in each activity
            val slider_height_dimen: Int = activity.resources.getDimension(R.dimen.slider_height_big).toInt()

            // Default Tab layout
            val tablet_height_dimen: Int = activity.resources.getDimension(R.dimen.tab_dimen).toInt()

            // Status bar height
            val statusResId: Int = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            val status_bar_height_dimen: Int = if(statusResId > 0) activity.resources.getDimensionPixelSize(statusResId) else 0

            //Bottom navigation
            val navigationResId: Int = activity.resources.getIdentifier("design_bottom_navigation_height", "dimen", activity.packageName)
            val bottom_bar_height_dimen: Int = if(navigationResId > 0) activity.resources.getDimensionPixelSize(navigationResId) else 0

            return windowHeight - bottom_bar_height_dimen - slider_height_dimen - tablet_height_dimen - status_bar_height_dimen
        }
        return -1
    }

    /**
     * Adds a leading # when it is missing, so "ff0000" and "#ff0000" both parse to red. A null or
     * unparseable value falls back to back_row_color.
     */
    fun getColor(color: String?, context: Activity): Int {
        if(color != null){
            var safeColor: String? = color
            if(!color.startsWith("#")){
                safeColor = "#$color"
            }
            try{
                return Color.parseColor(safeColor)
            }catch (e: IllegalArgumentException){
                e.printStackTrace()
            }
        }

        return context.getResources().getColor(R.color.back_row_color)
    }


    /**
     * True for every fragment except the listed screen types; the is-checks also exclude
     * subclasses of those types.
     */
    fun isFragmentWithBanner(frag: Fragment): Boolean {
        return frag !is Maps &&
                frag !is More &&
                frag !is PhotoAddSticker &&
                frag !is PhotoGallery &&
                frag !is TakeAPhoto &&
                frag !is WebviewSimple &&
                frag !is UserProfile &&
                frag !is UserRegister &&
                frag !is Sugestions;
    }

    /**
     * Every round the database links to the given agenda id, possibly empty.
     */
    fun getRound(id: Int): List<RoundItem> {
        return App.instance.database.getRoundByAgendaId(id)
    }

    /**
     * First round for the agenda id, or null when there is none.
     */
    fun getRoundItem(id: Int): RoundItem? {
        val round = App.instance.database.getRoundByAgendaId(id)
        return if (!round.isEmpty()) {
            round[0]
        } else {
            null
        }
    }

    /**
     * First participant returned for the id, or null when the list is empty.
     */
    fun getPlayer(participant_id: Int): Participant? {
        val participant = App.instance.database.getParticipant(participant_id)
        return if (!participant.isEmpty()) {
            participant[0]
        } else {
            null
        }
    }

    /**
     * Primary-key lookup through the trial DAO; a null id returns null with no query.
     */
    fun trialName(trial_id: Int?): TrialItem? {

        return if(trial_id!=null) {
            return App.instance.database.getTrialDao().queryForId(trial_id)
        }else {
            return null
        }
    }


    /**
     * The id arrives as text and goes through toInt, so non-numeric text throws
     * NumberFormatException. Returns the first match's title or null.
     */
    fun getTrialName(trial_id: String?): String?{
        return if(trial_id!=null) {
            val database = App.instance.database
            val trial = database.getTrial(trial_id.toInt())

            if(!trial.isEmpty()) {
                return trial[0].title
            }
            return null
        }else {
            return null
        }

    }

    /**
     * Initial of the first word plus the last word, e.g. "Ana Maria Silva" becomes "A. Silva". A
     * single word returns name unchanged, and so do null or an empty first word, because the
     * exception from !! or first() is caught.
     */
    fun shortName(name: String?): CharSequence? {
        val words: List<String>
        try {
            words  = name!!.split(" ")
            if(words.size > 1){
                val nameFirst: String = words[0]
                val lastName: String = words[words.lastIndex]
                return (nameFirst.first().toString() + ". " + lastName)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        return name
    }

    fun shortNameDoubles(name: String?): CharSequence? {
        try {
            // Only the first two parts around "/" are used. A second part that starts with a space
            // yields an empty first token, which getName skips.
            val teams: List<String> = name!!.split("/")
            if(teams.size > 1) {

                val team1: List<String> = teams[0].split(" ")
                val team2: List<String> = teams[1].split(" ")

                var finalName: CharSequence?
                finalName = if(team1.size > 1){

                    // getName on the reversed list picks the last usable token, so the surname is
                    // the last word before any bracketed tag. Example: "Ana Silva (POR)/Rui Costa
                    // [2]" gives "A. Silva\nR. Costa".
                    val nameFirst1: String = getName(team1)
                    val lastName1: String = getName(team1.reversed())
                    nameFirst1.first().toString() + ". " + lastName1

                } else {
                    // When the first part has one word, the whole original string stands in for
                    // it, and the second part may still be appended after it.
                    name
                }

                if(team2.size > 1){
                    val nameFirst2: String = getName(team2)
                    var lastName2: String = getName(team2.reversed())
                    try{
                        if(lastName2.indexOf("(") != -1){
                            val index: Int = lastName2.indexOf("(")
                            lastName2 = lastName2.substring(0, index)
                        }
                        if(lastName2.indexOf("[") != -1){
                            val index: Int = lastName2.indexOf("[")
                            lastName2 = lastName2.substring(0, index)
                        }
                    }catch (e: Exception) {
                        e.printStackTrace()
                    }

                    finalName = finalName.toString() + "\n" + nameFirst2.first().toString() + ". " + lastName2

                }
                return finalName
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }


        return name
    }

    /**
     * Returns the first token that is still non-empty after cutting at the first "(" and then at
     * "[". When no token qualifies it returns "", and first() then throws in the callers, whose
     * catch falls back to the original name.
     */
    private fun getName(splitedString: List<String>): String {
        var name = ""
        for(s in splitedString) {
            var temp = s
            if(temp.indexOf("(") != -1){
                val index: Int = temp.indexOf("(")
                temp = temp.substring(0, index)
            }
            if(temp.indexOf("[") != -1){
                val index: Int = temp.indexOf("[")
                temp = temp.substring(0, index)
            }
            if(temp.length > 0){
                name = temp
                break
            }
        }
        return name
    }


}
