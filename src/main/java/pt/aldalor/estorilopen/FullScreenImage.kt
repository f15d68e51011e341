/*
 * A one-screen viewer. onCreate loads the image into full_image through Glide, fills the
 * description view only when that extra has text, and makes the close button finish the activity,
 * so nothing is kept once onCreate returns.
 */
package pt.aldalor.estorilopen

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/** Shows the image at the "ImagePath" extra (a URL) full screen, with the optional "Description" extra below it. */
class FullScreenImage : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.full_screen_image)

        // Glide fits the image inside the view and shows image_not_found if the load fails.
        Glide.with(this)
            .load(intent.getStringExtra("ImagePath"))
            .apply(RequestOptions().error(R.drawable.image_not_found).fitCenter())
            .into(findViewById<ImageView>(R.id.full_image))

        val description = intent.getStringExtra("Description")
        // When the extra is absent or empty, the description view keeps whatever visibility the
        // layout gives it; only this branch makes it visible.
        if (!description.isNullOrEmpty()) {
            val descriptionView = findViewById<TextView>(R.id.description)
            descriptionView.text = description
            descriptionView.visibility = View.VISIBLE
        }

        findViewById<View>(R.id.close_bt).setOnClickListener { finish() }
    }
}
