/*
 * Builds a video list for the media section from database items of MEDIA_THEME whose sub-category
 * title is "Videos". All the work happens in onViewCreated. Items are loaded and filtered first.
 * The first one then fills a featured block that already lives in the inflated layout, and each
 * later one gets its own inflated row appended to child_container_videos. Each entry shows a date,
 * a title and a YouTube thumbnail, and tapping it opens YoutubeDetailActivity with the video id
 * when the item stores a video link. Without a link, a fallback image is shown and taps do
 * nothing.
 */
package pt.aldalor.estorilopen.media

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.main_menu.VIDEO_LINK
import pt.aldalor.estorilopen.social_networks.youtube.YoutubeDetailActivity
import pt.aldalor.estorilopen.requireView

class MediaVideos : Fragment(){
    /**
     * Only inflates the container; filling it waits for onViewCreated, where requireView() is
     * available.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.video_tabs_container,container,false)
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clears any children the container already holds, so only the rows built in this pass are
        // shown.
        requireView().findViewById<LinearLayout>(R.id.child_container_videos).removeAllViews()

        val filteredInfoItems: ArrayList<InfoItem> = ArrayList<InfoItem>()

        // Property references give the column names as plain strings, here "category" and
        // "orderValue". NO_LIMIT returns every matching row sorted on orderValue, and the result
        // is copied into a mutable list.
        val infoItems: ArrayList<InfoItem> = ArrayList(App.instance.database.getInfoItemsFiltered(InfoItem::category.name,MEDIA_THEME,DBHelper.NO_LIMIT,InfoItem::orderValue.name,true))

        for(infoItem in infoItems){

            // Items with no sub-category are skipped instead of being dereferenced.
            if (infoItem.subCategoryItem !=null){

                // The match is exact and case-sensitive, so a title such as "videos" is left out.
                val isInclusive = infoItem.subCategoryItem.title == "Videos"
                if(isInclusive) {
                    filteredInfoItems.add(infoItem)
                }

            }
        }
        //no items available: show the empty layout
        if(filteredInfoItems.isEmpty()){
            // Inflating with a null parent drops the root's XML layout params, which is why
            // MATCH_PARENT params are set by hand below before the view is added.
            val noContentAvailableLayout = layoutInflater.inflate(R.layout.layout_no_content_available,null)
            Utils.setContentWithLeftSpace(
                    this.activity!!,
                    noContentAvailableLayout)
            noContentAvailableLayout.layoutParams =  LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            requireView().findViewById<LinearLayout>(R.id.child_container_videos).addView(noContentAvailableLayout)
        }
        else{

            // With three filtered items, index 0 fills the featured block and indexes 1 and 2
            // become rows appended to the container in that order.
            for ( i in 0..filteredInfoItems.size-1){
                val layoutVideo = layoutInflater.inflate(R.layout.listview_item,null)

                val infoItem : InfoItem = filteredInfoItems[i]
            
                if(i == 0) {

                    // The featured block belongs to the fragment's own layout and is made visible
                    // here, once there is at least one item to show.
                    val layoutItemVideo = view.findViewById<LinearLayout>(R.id.layout_item_video)
                    layoutItemVideo.visibility = View.VISIBLE;

                    view.findViewById<TextView>(R.id.data).text = infoItem.formatedDate
                    // getDimension already returns pixels, so the size is applied as PX; passing
                    // it in the default SP unit would scale it a second time.
                    view.findViewById<TextView>(R.id.data).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_big_more))
                    
                    requireView().findViewById<TextView>(R.id.title_video).text = infoItem.title

                    val videoLink = Utils.getValueFrom(infoItem.optionsStored,VIDEO_LINK)

                    if(videoLink != null) {
                        // The play overlay is shown only when a link exists.
                        val youtubePlayerButton : ImageView =  requireView().findViewById<LinearLayout>(R.id.layout_item_video).findViewById<ImageView>(R.id.player_youtube)
                        youtubePlayerButton.visibility = View.VISIBLE

                        val youtubeId = Utils.getYoutubeIdFrom(Utils.getValueFrom(infoItem.optionsStored,VIDEO_LINK)!!)
                        val options = RequestOptions()
                                .priority(Priority.HIGH)
                                .placeholder(R.drawable.image_not_found) //Resource ID
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop()

                        // The thumbnail is fetched from YouTube's image host using the extracted
                        // id, so an id abc123 gives a path ending in /vi/abc123/mqdefault.jpg.
                        val urlString = "https://img.youtube.com/vi/$youtubeId/mqdefault.jpg"

                        // Binding Glide to the fragment ties the request to the fragment's
                        // lifecycle. The placeholder shows until the download ends, and
                        // DiskCacheStrategy.ALL keeps both the source and the transformed image on
                        // disk.
                        Glide.with(this)
                                .load(urlString) //URL/FILE
                                .apply(options)
                                .into(view.findViewById<ImageView>(R.id.picture_fotos_youtube))
                    }
                    else{
                       // With no link, the fixed no-thumbnail image is shown, and the play overlay
                       // is hidden with INVISIBLE so that it keeps its space.
                       view.findViewById<ImageView>(R.id.picture_fotos_youtube).setImageResource(R.drawable.no_thumbnail)

                        val youtubePlayerButton : ImageView =  requireView().findViewById<LinearLayout>(R.id.layout_item_video).findViewById<ImageView>(R.id.player_youtube)
                        youtubePlayerButton.visibility = View.INVISIBLE
                    }
                    // The link is read again at click time. A missing link makes the tap do
                    // nothing; otherwise the extracted id is passed under the "videoId" extra.
                    requireView().findViewById<LinearLayout>(R.id.layout_item_video).setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {

                                if(Utils.getValueFrom(infoItem.optionsStored,VIDEO_LINK) != null){
                                    val url =  Utils.getValueFrom(infoItem.optionsStored,VIDEO_LINK)
                                    val youtubeId = Utils.getYoutubeIdFrom(url!!)
                                    val intent = Intent(this@MediaVideos.activity, YoutubeDetailActivity::class.java)
                                    intent.putExtra("videoId", youtubeId)
                                    this@MediaVideos.activity!!.startActivity(intent)
                                }
                        }
                    })

                }
                else {

                    // Rows use their own view ids from listview_item (date, title, image), not the
                    // ids of the featured block.
                    layoutVideo.findViewById<TextView>(R.id.date).text = infoItem.formatedDate
                    layoutVideo.findViewById<TextView>(R.id.date).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_big_more))

                    layoutVideo.findViewById<TextView>(R.id.title).text = infoItem.title
                    // INVISIBLE hides the subtitle but keeps its space in the row layout.
                    layoutVideo.findViewById<TextView>(R.id.subtitle).visibility = View.INVISIBLE


                    val videoLink = Utils.getValueFrom(infoItem.optionsStored,VIDEO_LINK)

                    if(videoLink != null) {
                        val youtubePlayerButton : ImageView =  layoutVideo.findViewById<ImageView>(R.id.player_youtube)
                        youtubePlayerButton.visibility = View.VISIBLE

                        val youtubeId = Utils.getYoutubeIdFrom(Utils.getValueFrom(infoItem.optionsStored,VIDEO_LINK)!!)
                        val options = RequestOptions()
                                .priority(Priority.HIGH)
                                .placeholder(R.drawable.image_not_found) //Resource ID
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop()

                        val urlString = "https://img.youtube.com/vi/$youtubeId/mqdefault.jpg"

                        Glide.with(this)
                                .load(urlString) //URL/FILE
                                .apply(options)
                                .into(layoutVideo.findViewById<ImageView>(R.id.image))
                    }
                    else{
                        val youtubePlayerButton : ImageView =  layoutVideo.findViewById<ImageView>(R.id.player_youtube)
                        youtubePlayerButton.visibility = View.INVISIBLE

                        layoutVideo.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.no_thumbnail)
                    }
                    // Each listener captures this iteration's infoItem, so each row opens its own
                    // video.
                    layoutVideo.setOnClickListener(object: View.OnClickListener{
                        override fun onClick(v: View?) {
                            if(Utils.getValueFrom(infoItem.optionsStored,VIDEO_LINK) != null){
                                val url =  Utils.getValueFrom(infoItem.optionsStored,VIDEO_LINK)
                                val youtubeId = Utils.getYoutubeIdFrom(url!!)
                                val intent = Intent(this@MediaVideos.activity, YoutubeDetailActivity::class.java)
                                intent.putExtra("videoId", youtubeId)
                                this@MediaVideos.activity!!.startActivity(intent)
                            }
                        }
                    })
                    // Rows are appended in loop order, so the list keeps the database ordering
                    // after the featured item.
                    requireView().findViewById<LinearLayout>(R.id.child_container_videos).addView(layoutVideo)
                }
            }
        }

    }


}
