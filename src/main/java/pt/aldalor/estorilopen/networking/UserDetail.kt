/*
 * Fills another attendee's profile screen from the fragment arguments. It adds a navigation bar
 * titled with the profile string, fills five text fields from one argument key each, and loads the
 * photo with Glide, cropped to a circle.
 */
package pt.aldalor.estorilopen.networking

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils

/**
 * Another attendee's card, from the arguments "nome", "empresa", "cargo", "foto", "email" and "telefone".
 */
class UserDetail : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.user_detail, container, false)
        // With no arguments an empty Bundle is read instead, so each getString gives null and
        // every text field is left empty.
        val args = arguments ?: Bundle()

        Utils.navigationBar(view, getString(R.string.perfil), activity!!)

        mapOf(R.id.username to "nome", R.id.company to "empresa", R.id.role to "cargo",
                R.id.email to "email", R.id.phoneNumber to "telefone").forEach { (id, key) ->
            view.findViewById<TextView>(id).text = args.getString(key)
        }

        // The login template drawable shows until the photo arrives, and Glide ties the request to
        // this fragment's lifecycle.
        Glide.with(this).load(args.getString("foto"))
                .apply(RequestOptions().placeholder(R.drawable.login_template).circleCrop())
                .into(view.findViewById<ImageView>(R.id.userphoto))

        return view
    }
}
