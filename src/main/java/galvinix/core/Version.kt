package galvinix.core

/** The library's own version. */
object Version {
    /**
     * NAME is the readable version string; CODE is a separate integer.
     */
    const val NAME = "0.17.15"
    const val CODE = 43
}
