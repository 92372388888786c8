/*
 * Defines a three-way verdict: SAME, UNSURE or OTHER.
 */
package galvinix.core.discover

/**
 * Declaration order sets ordinals 0, 1, 2 and the comparison order.
 */
enum class Belongs { SAME, UNSURE, OTHER }
