/*
 * Carries a status, body and cache flag; ok covers 2xx statuses.
 */
package galvinix.core.discover

/** Plain HTTP result. */
data class HttpResponse(val status: Int, val body: String, val cached: Boolean = false) {
    val ok get() = status in 200..299
}
