/*
 * Grouping result: the formed book units plus the entries left out as Excluded.
 */
package galvinix.core.model

data class Grouping(val units: List<BookUnit>, val excluded: List<Excluded>)
