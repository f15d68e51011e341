/*
 * Shows the networking menu with three buttons: profile, QR reader and network list. The profile
 * and the network list are swapped in through MainActivity.performTransaction, and the network
 * list opens only when a username is stored. The QR reader is started as a new activity once photo
 * permissions pass, either directly on click or later from the permission result callback.
 */
package pt.aldalor.estorilopen.networking

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.PHOTO_PERMISSIONS
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.Utils
import pt.aldalor.estorilopen.user_profile.UserProfile

class Networking : Fragment(){

    /**
     * Holds the host activity captured in onCreateView. Inside this class the name activity refers
     * to this field rather than the fragment's own property, so it stays null until the view is
     * created.
     */
    private var activity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.networking_menu, container, false)

        // Navigation Bar
        Utils.navigationBar(view,"Networking",getActivity()!!)
        // The profile button's listener reads this field, and its cast assumes the host is a
        // MainActivity.
        activity = getActivity()

        // Buttons
        val perfil  = view.findViewById(R.id.perfil) as Button
        val qrcode = view.findViewById(R.id.qrcode) as Button
        val rede = view.findViewById(R.id.rede) as Button

        perfil.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                (activity as MainActivity).performTransaction(UserProfile())

            }
        })

        qrcode.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // If this check fails, the reader can only be started later from
                // onRequestPermissionsResult.
                if(Utils.checkPhotoPermissions(this@Networking)){
                    (getActivity() as MainActivity).startNewIntent(QRreader::class.java)
                }
            }
        })

        rede.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Check login credentials
                if (App.instance.preferences.getString("Username","") != "") {
                    (getActivity() as MainActivity).performTransaction(NetworkingList())
                } else {
                    // An empty or absent Username preference counts as logged out, so the user
                    // gets the no_login dialog instead of the list.
                    Utils.showDialog(getActivity()!!,getString(R.string.no_login),-1)
                }
            }
        })

        return view
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The reader is started only for the PHOTO_PERMISSIONS request code, and only when the
        // results pass Utils.checkGrantedPermissions.
        if(requestCode == PHOTO_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)){
            (getActivity() as MainActivity).startNewIntent(QRreader::class.java)
        }

    }

}
