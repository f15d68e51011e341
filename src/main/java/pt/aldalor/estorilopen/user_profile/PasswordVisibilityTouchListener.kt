/*
 * Shows the password in plain text only while the control is pressed and masks it again on
 * release. Switching the transformation method would move the cursor, so each branch saves
 * selectionStart and restores it afterwards. Press and release are consumed by returning true, a
 * cancel (a parent taking the gesture) masks it as a release does, and other actions such as move
 * return false and leave the current state as it is.
 */
package pt.aldalor.estorilopen.user_profile

import android.annotation.SuppressLint
import android.text.Selection
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

internal class PasswordVisibilityTouchListener(private val formPass: EditText) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            val start = formPass.selectionStart
            formPass.transformationMethod = PasswordTransformationMethod.getInstance()
            Selection.setSelection(formPass.text, start)
            return true
        } else if (event.action == MotionEvent.ACTION_DOWN) {
            val start = formPass.selectionStart
            formPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
            Selection.setSelection(formPass.text, start)
            return true
        }
        return false
    }
}
