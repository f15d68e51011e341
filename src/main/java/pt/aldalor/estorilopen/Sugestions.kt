/*
 * Collects a name and a suggestion and hands them to an email app. onCreateView inflates the form,
 * sets up the navigation bar, fills in the name from the saved Username preference and wires the
 * submit button to submitForm. submitForm shows a toast when a field is empty, and otherwise
 * builds a mailto intent and opens a chooser under request code 321. When that request returns,
 * onActivityResult leaves the screen.
 */
package pt.aldalor.estorilopen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

class Sugestions : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.sugestions, container, false)
        Utils.navigationBar(rootView, getString(R.string.sugestoes_label), requireActivity())

        rootView.findViewById<View>(R.id.submit).setOnClickListener { submitForm(rootView) }

        val prefs = App.getInstance().preferences
        // A missing key and an empty stored name both read as the empty default, so in either case
        // the field is left as it is.
        if (prefs.getString("Username", "") != "") {
            rootView.findViewById<EditText>(R.id.nomeEdit)
                .setText(prefs.getString("Username", ""))
        }

        return rootView
    }

    private fun submitForm(v: View) {

        val name = v.findViewById<EditText>(R.id.nomeEdit).text.toString()
        val sugestion = v.findViewById<EditText>(R.id.sugestaoEdit).text.toString()

        // Only empty text is rejected, so input made only of whitespace passes.
        if (name.isNotEmpty() && sugestion.isNotEmpty()) {

            val body = "${getString(R.string.form_name)}: $name" + "\n\n" +
                    "${getString(R.string.sugestion_label)}: $sugestion"

            // The recipient comes from preferences, with a built-in default when the key is
            // absent.
            val emailparam = App.getInstance().preferences
                .getString("PARAMS_EMAILPARAM", "suggestions@mail.example")

            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.type = "text/plain"
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "${getString(R.string.sugestion_label)} ${getString(R.string.app_name)}"
            )
            emailIntent.putExtra(Intent.EXTRA_TEXT, body)
            emailIntent.data = Uri.parse("mailto:" + emailparam!!)

            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard before the chooser covers the form.
            imm.hideSoftInputFromWindow(v.windowToken, 0)

            startActivityForResult(
                Intent.createChooser(emailIntent, getString(R.string.send_email)),
                321
            )
        } else {
            Toast.makeText(
                requireActivity(),
                getString(R.string.fill_form),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("result", "$requestCode, $resultCode")
        // Any result under code 321 goes back, whether the message was sent or not, since
        // resultCode is never checked.
        if (requestCode == 321) requireActivity().onBackPressed()
    }
}
