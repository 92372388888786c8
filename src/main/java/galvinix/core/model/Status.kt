package galvinix.core.model

import kotlinx.serialization.Serializable

/** Classification state of a file's resolved metadata. */
@Serializable
enum class Status {
    /**
     * The enum is serializable, so renaming an entry changes the names it reads and writes.
     */
    RESOLVED,
    UNCERTAIN,
    UNRESOLVED,
    NOT_A_BOOK,
    PINNED,
    CONFIRMED
}
