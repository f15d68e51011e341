package pt.aldalor.estorilopen.networking

/** UserDetail: not written yet. */
class UserDetail : android.support.v4.app.Fragment()
