package pt.aldalor.estorilopen._libraries.augmented_reality

/** ARActivity: not written yet. */
class ARActivity : android.support.v7.app.AppCompatActivity() {
    companion object {
        private var instance: ARActivity? = null
        fun getInstance(): ARActivity? = instance
    }
}
