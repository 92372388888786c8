/*
 * Enumerates the origins an Evidence record can cite, serializable with kotlinx.
 */
package galvinix.core.parse

import kotlinx.serialization.Serializable

@Serializable
enum class Source { OVERRIDE, OPF, TAGS, NFO, TXT, CUE, FOLDER, ANCESTOR, FILENAME, CONFIRMED }
