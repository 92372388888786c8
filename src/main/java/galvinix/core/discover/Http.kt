package galvinix.core.discover

/**
 * The network, handed in by the caller: the library itself opens no connection.
 */
interface Http {
    /**
     * Headers are passed on each call, so every request states its own.
     */
    fun get(url: String, headers: Map<String, String>): HttpResponse

    fun post(url: String, headers: Map<String, String>, body: String): HttpResponse
}
