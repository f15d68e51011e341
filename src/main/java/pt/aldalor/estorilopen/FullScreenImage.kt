package pt.aldalor.estorilopen

/** FullScreenImage: not written yet. */
class FullScreenImage : android.support.v7.app.AppCompatActivity()
