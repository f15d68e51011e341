/*
 * A fragment that shows a grid of images for one media item read from the local database, opens a
 * full-screen viewer when an image is tapped, and reloads after a pull-to-refresh. onCreateView
 * reads the fragment arguments, fills two parallel lists of image links and captions through
 * fetchData, and attaches ImageAdapter, which reads those lists directly. A refresh calls update,
 * which requests a back-office token and may show an update dialog before performUpdates fetches
 * gallery infos. A null response to that fetch clears and refills the lists and notifies the
 * adapter.
 */
package pt.aldalor.estorilopen.photos.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.FullScreenImage
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen._libraries.SwipeRefreshCustom
import pt.aldalor.estorilopen.main_menu.GALERIA_THEME
import pt.aldalor.estorilopen.media.MEDIA_THEME

class ImageGrid : android.support.v4.app.Fragment() {

    /**
     * Kept in step with itemsDescription: index i in both lists describes the same image, and the
     * click listener depends on both having the same size.
     */
    private var itemsAdaptor = mutableListOf<String>()
    private var itemsDescription = mutableListOf<String>()
    private lateinit var listView: GridView
    private lateinit var adapter: ImageAdapter
    lateinit var swipe: SwipeRefreshCustom
    @JvmField
    var activity: Activity? = null
    private var title: String? = null
    // front-office item id
    private var item_id: Int? = null
    // back-office theme
    private var theme: String? = null
    // true when no theme was set before the view was created
    private var getFromDatabase = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.photos_gallery, container, false)
        activity = getActivity()

        // get arguments passed as bundle into this fragment
        this.title = arguments?.getString("TITLE")
        // Bundle.getInt returns 0 when the key is absent, so item_id is 0 in that case and null
        // only when there are no arguments at all.
        this.item_id = arguments?.getInt("ITEM_ID")
        // Computed before the default below is applied, so this is true only when no theme had
        // been set before the view was created.
        this.getFromDatabase = theme == null
        if (theme == null)
            theme = pt.aldalor.estorilopen.main_menu.GALERIA_THEME

        // The !! throws if the TITLE argument was not supplied.
        Utils.navigationBar(v, title!!, activity!!)

        listView = v.findViewById(R.id.gridview)
        // The grid shows this view instead whenever the adapter count is zero, for example when no
        // image matched item_id.
        listView.emptyView = v.findViewById(R.id.no_content_available)

        listView.onItemClickListener = object : android.widget.AdapterView.OnItemClickListener{
            override fun onItemClick(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                val intent = Intent(getActivity(), FullScreenImage::class.java)
                intent.putExtra("ImagePath", itemsAdaptor[position])
                intent.putExtra("Description", itemsDescription[position])
                startActivity(intent)
            }
        }

        // The lists are filled before the adapter is attached, so the first layout already has the
        // stored images.
        fetchData()

        adapter = ImageAdapter()
        listView.adapter = adapter

        // Set callback on spinner swipe for listview update
        swipe = v.findViewById(R.id.swipe_container)
        swipe.setMyScrollableView(listView)

        // SetOnRefreshListener on SwipeRefreshLayout
        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // When offline, the spinner must be stopped here because the callbacks that
                // normally stop it are never reached.
                if (Utils.isOnline(activity!!)) {
                    update()
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    swipe.isRefreshing = false
                }
            }
        })

        return v
    }

    private fun fetchData(){
        val items = App.instance.database.getInfoItemsFiltered("category", MEDIA_THEME, DBHelper.NO_LIMIT,
                "orderValue", true)
        for (itemInfo in items) {
            // Only the item whose id equals item_id contributes images, so at most one item's
            // images are listed.
            if (itemInfo.id != item_id) continue

            val imgInfo: List<Image?> = App.instance.database.lookupImagesFor(itemInfo)
            imgInfo.forEach { imageInfo ->
                imageInfo?.apply {
                    itemsAdaptor.add(sourceLink)
                    if (itemInfo.isShowTitle) {
                        itemsDescription.add(itemInfo.title)
                    } else {
                        itemsDescription.add("")
                    }
                }
            }

        }
    }

    private fun update() {
        // Request a back-office token before updating
        App.instance.backOffice
                .getToken(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // The response can arrive after the fragment is detached, and activity!!
                        // and view!! would then fail.
                        if (isAdded) {
                            //check for app updates
                            if (response is Int) {
                                // If showUpdateDialog returns false, the updates run at once. If
                                // it returns true, the spinner is stopped and performUpdates runs
                                // only through the lambda given to the dialog.
                                if (!Utils.showUpdateDialog(response, activity!!, { _, _ -> performUpdates() }, view!!.findViewById<TextView>(R.id.update_available)))
                                    performUpdates()
                                else {
                                    swipe.isRefreshing = false
                                }
                            } else
                                performUpdates()
                        }
                    }
                })
    }

    internal fun performUpdates() {
        App.instance.backOffice.getInfos(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    // The spinner stops on every response, but only a null response reloads the
                    // grid, and any other value leaves the current images in place.
                    swipe.isRefreshing = false
                    if (response == null) {
                        // Both lists are cleared first because fetchData only appends, so without
                        // this every refresh would duplicate the images.
                        itemsAdaptor.clear()
                        itemsDescription.clear()
                        fetchData()
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }, GALERIA_THEME, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
    }

    inner class ImageAdapter : BaseAdapter() {

        override fun getCount(): Int {
            // The count is read live from the fragment's list, which is why notifyDataSetChanged
            // is enough after the list is refilled.
            return itemsAdaptor.size //returns total of items in the list
        }

        override fun getItem(position: Int): String {
            return itemsAdaptor[position] //returns list item at the specified position
        }

        override fun getItemId(position: Int): Long {
            // Ids are just positions, so they change when the list is reloaded.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused when the grid offers one, and a new row is inflated
            // otherwise.
            val view = convertView ?: activity!!.layoutInflater
                    .inflate(R.layout.photos_gallery_item, parent, false)

            val image = view.findViewById<ImageView>(R.id.itemgallery)

            val options = RequestOptions()
                        .priority(Priority.HIGH)
                        .placeholder(R.drawable.image_not_found)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()

            // Glide is bound to the fragment's lifecycle. The placeholder shows while the image
            // loads, and DiskCacheStrategy.ALL caches both the original and the cropped result.
            Glide.with(this@ImageGrid)
                    .load(getItem(position)).apply(options)
                    .into(image)

            return view
        }
    }
}
