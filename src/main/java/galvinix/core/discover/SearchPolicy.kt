package galvinix.core.discover

/** Search policy. [primaryLanguage] is the first of [languages]. */
data class SearchPolicy(
    val region: String,
    val languages: List<String>,
    val audibleMarketplace: String,
    val localSources: List<String>,
    val languageName: String,
) {
    /**
     * Throws if languages is empty, so at least one is required.
     */
    val primaryLanguage: String get() = languages.first()
}
