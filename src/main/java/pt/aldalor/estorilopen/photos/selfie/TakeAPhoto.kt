package pt.aldalor.estorilopen.photos.selfie

/** TakeAPhoto: not written yet. */
class TakeAPhoto : android.support.v4.app.Fragment()
