package galvinix.core.discover

/** Error from a named source; the message is prefixed with the source. */
class SourceUnavailable(val source: String, message: String) : RuntimeException("$source: $message")
