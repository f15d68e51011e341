package pt.aldalor.estorilopen

import android.support.v4.app.Fragment
import android.view.View

/** The fragment's view, which must exist (support Fragments of library 28 have no requireView). */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
