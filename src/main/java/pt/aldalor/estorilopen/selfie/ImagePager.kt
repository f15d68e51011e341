package pt.aldalor.estorilopen.selfie

/** ImagePager: not written yet. */
class ImagePager : android.support.v7.app.AppCompatActivity()
