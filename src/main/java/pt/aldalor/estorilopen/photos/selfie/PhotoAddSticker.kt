package pt.aldalor.estorilopen.photos.selfie

/** PhotoAddSticker: not written yet. */
class PhotoAddSticker : android.support.v4.app.Fragment()
