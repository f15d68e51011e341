package pt.aldalor.estorilopen.networking

/** QRreader: not written yet. */
class QRreader : android.support.v7.app.AppCompatActivity()
