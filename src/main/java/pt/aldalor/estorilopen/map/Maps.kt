package pt.aldalor.estorilopen.map

/** Maps: not written yet. */
class Maps : android.support.v4.app.Fragment()
