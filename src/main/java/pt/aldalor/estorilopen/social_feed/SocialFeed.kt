package pt.aldalor.estorilopen.social_feed

/** SocialFeed: not written yet. */
class SocialFeed : android.support.v4.app.Fragment()
