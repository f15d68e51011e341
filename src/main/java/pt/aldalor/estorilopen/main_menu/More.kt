/*
 * Builds the "more" menu screen, where each button gets a click listener. Most listeners hand a
 * new fragment to MainActivity.performTransaction. Others open a link kept in shared preferences,
 * or first call the back office before deciding where to go. The preferences field is set in
 * onCreateView and then read by the listeners, onResume and the picture loaders, so onCreateView
 * must run before any of them. Two buttons finish through callbacks on this class: the video
 * button through postExecuteMethod, once FetchVideos answers, and the selfie button through
 * onRequestPermissionsResult, once a permission request is answered.
 */
package pt.aldalor.estorilopen.main_menu

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.PHOTO_PERMISSIONS
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Sugestions
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.calendar.CalendarMain
import pt.aldalor.estorilopen.lists.DetailedList
import pt.aldalor.estorilopen.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.estorilopen.live.Live
import pt.aldalor.estorilopen.map.Mapa
import pt.aldalor.estorilopen.media.Media
import pt.aldalor.estorilopen.networking.Networking
import pt.aldalor.estorilopen.notifications.NotificationsHistory
import pt.aldalor.estorilopen.quadros.QuadroMain
import pt.aldalor.estorilopen.photos.selfie.TakeAPhoto
import pt.aldalor.estorilopen.social_feed.SocialFeed
import pt.aldalor.estorilopen.social_networks.Twitter
import pt.aldalor.estorilopen.social_networks.youtube.FetchVideos
import pt.aldalor.estorilopen.social_networks.youtube.IYoutube
import pt.aldalor.estorilopen.social_networks.youtube.VideoItem
import pt.aldalor.estorilopen.social_networks.youtube.Youtube
import pt.aldalor.estorilopen.tournament.TournamentScreen
import pt.aldalor.estorilopen.user_profile.UserProfile
import pt.aldalor.estorilopen.BuildConfig

/**
 * These theme keys are picked by position from the build config's theme array when the file's
 * top-level properties are first initialised, so that array must hold at least seven entries.
 */
val GALERIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]
val CONTACTS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[3]
val SPONSOR_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[6]

/**
 * Implements IYoutube so that the FetchVideos task started by the video button can pass its result
 * back through postExecuteMethod.
 */
class More : Fragment(), IYoutube {

    /**
     * Assigned in onCreateView from App.instance. The listeners read it only at click time, so
     * they see the values stored then, not those present when the view was built.
     */
    private lateinit var preferences: SharedPreferences


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        preferences = App.instance.preferences
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The picture is loaded once here and again in onResume, which picks between the user and
        // default loaders by whether a Username is stored.
        val userPhoto = view.findViewById(R.id.userimage) as ImageView
        fetchUserPicture(userPhoto)


        // HAS_NETWORKING is fixed at build time; when set, the login button opens Networking
        // instead of UserProfile.
        getView()!!.findViewById<Button>(R.id.login_bt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as MainActivity).performTransaction(if (BuildConfig.HAS_NETWORKING) Networking() else UserProfile())
            }
        })

        getView()!!.findViewById<ImageButton>(R.id.notification_history).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // NotificationsHistory gets the form menu label under the same INFO_THEME key that
                // the list screens use for theme names.
                val args = Bundle()
                args.putString("INFO_THEME", getString(R.string.menu_form))
                val notificationHistory = NotificationsHistory()
                notificationHistory.setArguments(args)
                (activity as MainActivity).performTransaction(notificationHistory)
            }
        })

        getView()!!.findViewById<TextView>(R.id.bt_jogadores).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                val args = Bundle()
                // Players and news share the ViewPagerWithList screen; only the INFO_THEME
                // argument tells them apart.
                args.putString("INFO_THEME", PLAYERS_THEME)

                val fragment = ViewPagerWithList()
                fragment.setArguments(args)
                (activity as MainActivity).performTransaction(fragment)
            }
        })

        getView()!!.findViewById<TextView>(R.id.bt_noticias).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val args = Bundle()
                args.putString("INFO_THEME", NEWS_THEME)
                val fragment = ViewPagerWithList()
                fragment.setArguments(args)
                (activity as MainActivity).performTransaction(fragment)
            }
        })

        getView()!!.findViewById<TextView>(R.id.bt_mapa).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as MainActivity).performTransaction(Mapa())
            }
        })

        getView()!!.findViewById<TextView>(R.id.bt_torneio).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as MainActivity).performTransaction(TournamentScreen())
            }
        })

        getView()!!.findViewById<TextView>(R.id.bt_bilhetes).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A missing or empty PARAMS_TICKETSLINK means no link is set, so a not_available
                // toast is shown instead of starting an ACTION_VIEW intent.
                if (preferences.getString("PARAMS_TICKETSLINK", "") != "") {
                    val browserIntent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(preferences.getString("PARAMS_TICKETSLINK", "")))
                    startActivity(browserIntent)
                } else{
                    Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
                }
            }
        })

        getView()!!.findViewById<TextView>(R.id.bt_loja).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Same rule as the tickets button, using PARAMS_LOJALINK.
                if (preferences.getString("PARAMS_LOJALINK", "") != "") {
                    val browserIntent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(preferences.getString("PARAMS_LOJALINK", "")))
                    startActivity(browserIntent)
                } else{
                    Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
                }
            }
        })

        getView()!!.findViewById<TextView>(R.id.bt_sponsors).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val args = Bundle()
                // Sponsors open in DetailedList rather than in the pager list used for players and
                // news.
                args.putString("INFO_THEME", SPONSOR_THEME)

                val fragment = DetailedList()
                fragment.setArguments(args)
                (activity as MainActivity).performTransaction(fragment)
            }
        })


        getView()!!.findViewById<TextView>(R.id.bt_media).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                (activity as MainActivity).performTransaction(Media())
            }
        })
        getView()!!.findViewById<TextView>(R.id.bt_ordem).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only a stored "true" counts as locked; any other value, or no value (default
                // "false"), opens CalendarMain at once. When locked, getParamsItem is called first
                // and the flag is read again inside its callback, so the decision uses the value
                // as it stands after the response.
                if (preferences.getString("PARAMS_LOCKMENU2", "false") == "true") {
                    App.instance.backOffice.getParamsItem(object :
                        Listener<Any> {
                        override fun onResponse(response: Any?) {
                            //UUpdate UI
                            if (isAdded) {


                                // The lock is bypassed for the two user ids compared here. With no
                                // stored UserId, the default -1 matches neither, so a locked menu
                                // shows the available_soon toast.
                                if (preferences.getString("PARAMS_LOCKMENU2", "false") == "true"
                                    && (preferences.getInt(
                                        "UserId",
                                        -1
                                    ) != 806 && preferences.getInt("UserId", -1) != 887)
                                ) {
                                    Toast.makeText(activity, getString(R.string.available_soon), Toast.LENGTH_SHORT)
                                        .show()
                                } else {
                                    (activity as MainActivity).performTransaction(CalendarMain())
                                }
                            }
                        }
                    })
                } else {
                    (activity as MainActivity).performTransaction(CalendarMain())
                }
            }
        })


        getView()!!.findViewById<TextView>(R.id.bt_quadros).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Same lock flow as the calendar button, using PARAMS_LOCKMENU1 and opening
                // QuadroMain.
                if (preferences.getString("PARAMS_LOCKMENU1", "false") == "true") {
                    App.instance.backOffice.getParamsItem(object :
                        Listener<Any> {
                        override fun onResponse(response: Any?) {
                            //UUpdate UI
                            if (isAdded) {
                                // Re-read after the response, with the same two user ids bypassing
                                // the lock.
                                if (preferences.getString("PARAMS_LOCKMENU1", "false") == "true"
                                    && (preferences.getInt(
                                        "UserId",
                                        -1
                                    ) != 806 && preferences.getInt("UserId", -1) != 887)
                                ) {
                                    Toast.makeText(activity, getString(R.string.available_soon), Toast.LENGTH_SHORT)
                                        .show()
                                } else {
                                    (activity as MainActivity).performTransaction(QuadroMain())
                                }
                            }
                        }
                    })
                } else {
                    (activity as MainActivity).performTransaction(QuadroMain())
                }
            }
        })



        getView()!!.findViewById<TextView>(R.id.bt_live).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The dialog cannot be cancelled, so the screen stays blocked while the two
                // chained requests run; it is dismissed in the inner callback just before Live
                // opens.
                val progressDialog = ProgressDialog(activity)
                progressDialog.isIndeterminate = true
                progressDialog.setCancelable(false)
                progressDialog.show()
                progressDialog.setContentView(R.layout.wait)

                // Parameters are requested first and getCalendar is started from inside that
                // callback, so Live opens only after both calls have answered.
                App.instance.backOffice.getParamsItem(object :
                    Listener<Any> {
                    override fun onResponse(response: Any?) {
                        App.instance.backOffice.getCalendar(
                            object :
                                Listener<Any> {
                                override fun onResponse(response: Any?) {
                                    //UUpdate UI
                                    if (isAdded) {
                                        progressDialog.dismiss()
                                        (activity as MainActivity).performTransaction(Live())
                                    }
                                }
                            },
                            0, 100, true
                        )
                    }
                })

            }
        })

        // When checkPhotoPermissions returns false nothing opens here; onRequestPermissionsResult
        // opens TakeAPhoto if a PHOTO_PERMISSIONS request is later granted.
        getView()!!.findViewById<TextView>(R.id.bt_fancam).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //Check permissions
                if (Utils.checkPhotoPermissions(this@More)) {
                    (activity as MainActivity).performTransaction(TakeAPhoto())
                }
            }
        })

        getView()!!.findViewById<TextView>(R.id.bt_feed).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as MainActivity).performTransaction(SocialFeed())
            }
        })


        getView()!!.findViewById<TextView>(R.id.bt_sugestoes).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as MainActivity).performTransaction(Sugestions())
            }
        })

        getView()!!.findViewById<ImageButton>(R.id.facebook_bt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Unlike the tickets and shop buttons, an empty link here does nothing and shows
                // no toast.
                if (preferences.getString("PARAMS_FACEBOOKLINK", "") != "") {

                    val facebookIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(preferences.getString("PARAMS_FACEBOOKLINK", ""))
                    )
                    startActivity(facebookIntent)

                }
            }
        })

        getView()!!.findViewById<ImageButton>(R.id.twitter_bt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Connectivity is checked first: offline shows need_internet, while online with no
                // PARAMS_TWITTERID does nothing.
                if (Utils.isOnline(activity!!)) {
                    if (preferences.getString("PARAMS_TWITTERID", "") != "") {
                        (activity as MainActivity).performTransaction(
                            Twitter.newInstance(
                                preferences.getString(
                                    "PARAMS_TWITTERID",
                                    ""
                                )!!, true
                            )
                        )
                    }
                } else {
                    Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                }
            }
        })

        getView()!!.findViewById<ImageButton>(R.id.instagram_bt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Same empty-link rule as the Facebook button; only a non-empty
                // PARAMS_INSTAGRAMLINK is opened.
                if (preferences.getString("PARAMS_INSTAGRAMLINK", "") != "") {


                    val uri: Uri = Uri.parse(preferences.getString("PARAMS_INSTAGRAMLINK", ""))
                    val instagramIntent = Intent(Intent.ACTION_VIEW, uri)

                    startActivity(instagramIntent)

                }
            }
        })

        getView()!!.findViewById<ImageButton>(R.id.youtube_bt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // FetchVideos runs as a task with this fragment as its IYoutube callback, so the
                // screen change happens later in postExecuteMethod, not in this listener.
                if (Utils.isOnline(activity!!)) {
                    if (preferences.getString("PARAMS_YOUTUBECHANNELID", "") != "") {
                        FetchVideos(
                            this@More,
                            activity as Activity,
                            preferences.getString("PARAMS_YOUTUBECHANNELID", ""),
                            true
                        ).execute()
                    }
                } else {
                    Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                }
            }
        })

    }


    override fun onResume() {
        // A non-empty Username counts as logged in: the button shows the name and fetchUserPicture
        // runs. Otherwise the button shows the login_menu label and fetchDefaultUserPicture runs.
        // getView()!! depends on onCreateView having returned a view before onResume.
        if (App.instance.preferences.getString("Username", "") != "") {
            val loginBt = getView()!!.findViewById<Button>(R.id.login_bt)
            loginBt.text = App.instance.preferences.getString("Username", "")

            var userPhoto = getView()!!.findViewById(R.id.userimage) as ImageView
            fetchUserPicture(userPhoto)
        } else {
            val loginBt = getView()!!.findViewById<Button>(R.id.login_bt)
            loginBt.text = getText(R.string.login_menu)

            var userPhoto = getView()!!.findViewById(R.id.userimage) as ImageView
            fetchDefaultUserPicture(userPhoto)
        }
        super.onResume()
    }


    /**
     * Called by FetchVideos with the loaded list. It packs the videos, the channel flag and the
     * paging token into the Youtube fragment's arguments. NEXT_PAGE_TOKEN is left out when the
     * token is null, so the receiver must treat a missing key as null.
     */
    override fun postExecuteMethod(videos: java.util.ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        val args = Bundle()
        args.putSerializable("VIDEOS", videos)
        args.putString("INFO_THEME", "YOUTUBE")
        args.putBoolean("IS_CHANNEL", isChannel)
        if (nextPageToken != null) {
            args.putString("NEXT_PAGE_TOKEN", nextPageToken)
        }
        val fragment = Youtube()
        fragment.arguments = args
        (activity as MainActivity).performTransaction(fragment)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only results for PHOTO_PERMISSIONS are acted on. If checkGrantedPermissions accepts the
        // grant results, the camera screen opens, finishing the path started by the selfie button.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PHOTO_PERMISSIONS) {
            if (Utils.checkGrantedPermissions(grantResults)) (activity as MainActivity).performTransaction(TakeAPhoto())
        }
    }


    /**
     * Clears any color filter on the view before loading, so a tint left on it does not cover the
     * photo. Glide loads the ProfilePicture URL tied to this fragment's lifecycle. It caches both
     * source and result on disk, shows login_template until the image arrives and crops it to a
     * circle.
     */
    private fun fetchUserPicture(userPhoto: ImageView?) {
        val photoUrl = preferences.getString("ProfilePicture", "")
        userPhoto!!.setColorFilter(null)
        userPhoto!!.colorFilter = null
        userPhoto!!.invalidate()

        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.login_template)
            .circleCrop()

        Glide.with(this)
            .load(photoUrl)
            .apply(options)
            .into(userPhoto!!)
    }

    /**
     * Loads the same ProfilePicture URL with the same options as fetchUserPicture, but leaves the
     * view's color filter as it is.
     */
    private fun fetchDefaultUserPicture(userPhoto: ImageView?) {
        val photoUrl = preferences.getString("ProfilePicture", "")

        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.login_template)
            .circleCrop()

        Glide.with(this)
            .load(photoUrl)
            .apply(options)
            .into(userPhoto!!)
    }

}
