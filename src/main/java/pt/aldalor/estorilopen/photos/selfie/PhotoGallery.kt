package pt.aldalor.estorilopen.photos.selfie

/** PhotoGallery: not written yet. */
class PhotoGallery : android.support.v4.app.Fragment()
