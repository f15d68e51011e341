package pt.aldalor.estorilopen.notifications

/** NotificationsHistory: not written yet. */
class NotificationsHistory : android.support.v4.app.Fragment()
