package pt.aldalor.backend.services

/**
 * Receives the outcome of a back-office call: null or a payload on success, an error text otherwise.
 */
fun interface Listener<in T> {
    fun onResponse(response: T?)
}
