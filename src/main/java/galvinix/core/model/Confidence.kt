/*
 * Defines a serializable four-level confidence scale, declared from HIGH down to NONE.
 */
package galvinix.core.model

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes the encoded form.
 */
@Serializable
enum class Confidence { HIGH, MEDIUM, LOW, NONE }
