/*
 * Shows a pull-to-refresh list of the other users fetched from the back office, with per-row
 * buttons to open a profile, dial a number or send an email. On a fresh creation the fragment
 * makes an empty list, shows a cancellable wait dialog and attaches the adapter; onViewCreated
 * then calls update, which asks backOffice.getToken before performUpdates loads users.
 * performUpdates refills the shared allUsers list in place and notifies the adapter, so the
 * fragment and adapter must keep holding the same list instance. Tapping a row stores its index in
 * the adapter, which expands or collapses that row's child panel.
 */
package pt.aldalor.estorilopen.networking

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import android.support.v4.app.ListFragment

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.SwipeRefreshCustom

class NetworkingList : ListFragment() {


    /**
     * The same list object is handed to OrderAdapter, so loads clear and refill it rather than
     * replacing it; a new list here would leave the adapter showing the old one.
     */
    private var allUsers: MutableList<APIInterface.User>? = null
    private var progress: ProgressDialog? = null
    private var listAdapter: OrderAdapter? = null
    internal lateinit var swipe: SwipeRefreshCustom

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.listview_default, container, false)
        // List and adapter are built on every creation; the wait dialog only on a fresh one, not
        // when state is being restored.
        allUsers = ArrayList()
        setListAdapter(OrderAdapter(activity!!, allUsers))
        if (savedInstanceState == null) {
            //PROGRESS DIALOG
            progress = ProgressDialog(activity)
            progress!!.isIndeterminate = true
            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
            progress!!.show()
            // The custom wait layout is applied after show(), replacing the dialog's default
            // content.
            progress!!.setContentView(R.layout.wait)
            // Cancelling (back key only, since outside touches are disabled above) also leaves the
            // screen through onBackPressed.
            progress!!.setOnCancelListener { _ ->
                progress!!.dismiss()
                activity!!.onBackPressed()
            }
        }
        Utils.navigationBar(view, getString(R.string.rede), activity!!)

        swipe = view.findViewById<View>(R.id.swipe_container) as SwipeRefreshCustom
        // Offline, no request is made, so the spinner must be stopped here or it would keep
        // spinning.
        swipe.setOnRefreshListener {
            if (Utils.isOnline(activity!!)) {
                update()
            } else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipe.isRefreshing = false
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listView = listView
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        // swipe is assigned in onCreateView, which runs before this method, so the lateinit field
        // is ready.
        if (swipe.isEnabled)
            swipe.setMyScrollableView(listView)

        update()
    }

    /**
     * An Int response goes to Utils.showUpdateDialog: when it returns true the spinner stops and
     * users load only from the dialog's click listener; when false, or for a null or non-Int
     * response, users load at once. isAdded guards against a callback arriving after the fragment
     * is detached.
     */
    private fun update() {
        App.instance.backOffice.getToken { response ->
            if (isAdded) {
                if (response != null && response is Int)
                    if (Utils.showUpdateDialog(response, activity!!, { _, _ -> performUpdates() }, view!!.findViewById(R.id.update_available)))
                        swipe.isRefreshing = false
                    else
                        performUpdates()
                else
                    performUpdates()
            }
        }
    }

    internal fun performUpdates() {
        // When offline or detached nothing is requested, so neither the spinner nor the wait
        // dialog is cleared on this path.
        if (Utils.isOnline(activity!!) && isAdded)
            App.instance.backOffice.getAllUsers { response ->
                if (isAdded) {
                    swipe.isRefreshing = false
                    // A null or non-list response keeps the current rows but still dismisses the
                    // wait dialog below.
                    if (response != null && response is List<*>) {

                        allUsers!!.clear()

                        // Only APIInterface.User elements are copied. Example: five users where
                        // one id equals the stored "UserId" give four rows; with no stored id the
                        // default -1 is compared, so every user is kept unless one has id -1.
                        for (item in response)
                            if (item is APIInterface.User) {
                                val user = item
                                // skip the logged-in user
                                if (user.user_id != App.instance.preferences.getInt("UserId", -1))
                                    allUsers!!.add(user)
                            }

                        if (listView != null && listView.adapter != null)
                            (listView.adapter as OrderAdapter).notifyDataSetChanged()
                    }
                    progress?.dismiss()
                }
            }
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        (listView.adapter as OrderAdapter).setSelectedIndex(position)
    }

    /**
     * Inner class so row listeners can call the fragment's startActivity and getString and tie
     * Glide to the fragment. selectedIndex -1 means no row is selected.
     */
    inner class OrderAdapter(private val context: Context, val data: List<APIInterface.User>?) : BaseAdapter() {
        private var selectedIndex = -1


        override fun getCount(): Int {
            return data?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return if (data != null) data[position] else null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView

            // A recycled convertView keeps its old listeners and visibility, so every section
            // below sets both again for the current item.
            if (view == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.listview_item_networking, parent, false)
            }
            val item = data!![position]

            //IMAGE
            val picture = view!!.findViewById<View>(R.id.image) as ImageView
            Glide.with(this@NetworkingList).load(item.picture).apply(RequestOptions.circleCropTransform()).into(picture)

            //TEXT
            val text = view.findViewById<View>(R.id.title) as TextView
            text.text = item.name

            //PERFIL
            view.findViewById<View>(R.id.perfis_bt).setOnClickListener {
                val bun = Bundle()
                bun.putString("nome", item.name)
                bun.putString("empresa", item.opt1)
                bun.putString("cargo", item.opt2)
                bun.putString("foto", item.picture)
                bun.putString("email", item.email)
                bun.putString("telefone", item.phone)


                // The profile screen receives the user's fields through these bundle keys; the
                // cast requires the hosting context to be MainActivity.
                val userDetail = UserDetail()
                userDetail.arguments = bun
                (context as MainActivity).performTransaction(userDetail)
            }

            //CALL
            val call = view.findViewById<View>(R.id.call_bt)
            // Null or empty phone hides the call button; otherwise ACTION_DIAL opens the dialer
            // with the number filled in without placing the call.
            if (item.phone.isNullOrEmpty())
                call.visibility = View.GONE
            else {
                call.visibility = View.VISIBLE
                call.setOnClickListener {
                    val callIntent = Intent(Intent.ACTION_DIAL)
                    callIntent.data = Uri.parse("tel:" + item.phone)
                    startActivity(callIntent)
                }
            }

            //EMAIL
            val email = view.findViewById<View>(R.id.email_bt)
            if (item.email.isNullOrEmpty())
                email.visibility = View.GONE
            else {
                email.visibility = View.VISIBLE
                email.setOnClickListener {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(item.email))
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    // The message/rfc822 type limits the chooser to mail apps; if none can handle
                    // it, a toast is shown instead of crashing.
                    intent.type = "message/rfc822"
                    try {
                        startActivity(Intent.createChooser(intent, getString(R.string.info_mail_chooser)))
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
                    }

                }
            }


            //CHILD
            val child = view.findViewById<View>(R.id.child)
            // Only the selected row's panel is shown, whatever the recycled view showed: tapping
            // row 3 shows its panel, tapping it again hides it, and all other rows are collapsed.
            if (selectedIndex == position)
                child.visibility = View.VISIBLE
            else
                child.visibility = View.GONE


            return view

        }

        /**
         * Selecting the selected row again clears the selection; rebinding every visible row then
         * shows the new selection.
         */
        fun setSelectedIndex(index: Int) {
            this.selectedIndex = if (index == selectedIndex) -1 else index
            notifyDataSetChanged()
        }
    }
}
