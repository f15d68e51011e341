package pt.aldalor.estorilopen.social_networks.youtube

/** Youtube: not written yet. */
class Youtube : android.support.v4.app.Fragment()
