package pt.aldalor.estorilopen.selfie

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

/**
 * Shows the Image passed as "current" on the whole screen: the saved file when there is one,
 * otherwise its link. A tap closes it.
 */
class ImagePager : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_pager)

        val image = intent.getSerializableExtra("current") as Image
        val picture = findViewById<ImageView>(R.id.image_pager_picture)
        Glide.with(this)
                .load(image.path?.let { Utils.getImageFile(it) } ?: image.sourceLink)
                .apply(RequestOptions().fitCenter().placeholder(R.drawable.image_not_found))
                .into(picture)
        picture.setOnClickListener { finish() }
    }
}
