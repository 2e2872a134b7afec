/*
 * Describes a reviewer that decides through its `matches` predicate whether it applies to a file
 * path. Specialists use the secondary constructor, which stores `focus` as the description and
 * `checklist` as `focus`; by default they match no path. Language personas come from
 * `createLanguage`, whose predicate checks the path against a list of extensions or file names.
 */
package com.altatix.codereview.reviewer

data class ReviewPersona(
    val id: String,
    val name: String,
    val description: String,
    val focus: String,
    val domain: String? = null,
    val matches: (String) -> Boolean = { false },
    val kind: Kind = Kind.SPECIALIST,
) {
    /** The specialists' form: [focus] is the one-line summary, [checklist] what the persona checks. */
    constructor(
        id: String,
        name: String,
        focus: String,
        checklist: String,
        category: String? = null,
        matchesPath: (String) -> Boolean = { false },
    ) : this(id = id, name = name, description = focus, focus = checklist, domain = category, matches = matchesPath)

    // `id` holds the lowercase string for each kind.
    enum class Kind(val id: String) {
        LANGUAGE("language"),
        SPECIALIST("specialist"),
    }

    companion object {
        /**
         * With no extensions the resulting persona matches no path.
         */
        fun createLanguage(
            id: String,
            name: String,
            language: String,
            summary: String,
            checklist: String,
            extensions: Array<out String>,
        ): ReviewPersona = ReviewPersona(
            id = id,
            name = name,
            description = summary,
            focus = checklist,
            domain = language,
            matches = { path -> matchesPatterns(extensions, path) },
            kind = Kind.LANGUAGE,
        )

        /** Patterns starting with "." match a path suffix; others match the file name exactly. */
        private fun matchesPatterns(patterns: Array<out String>, value: String): Boolean {
            val lower = value.lowercase()
            // Returns true as soon as one pattern matches, so an empty array gives false.
            return patterns.any { pattern ->
                if (pattern.startsWith(".")) {
                    // For example, "src/App.KT" becomes "src/app.kt" and so matches ".kt".
                    lower.endsWith(pattern)
                } else {
                    // For example, "build/Dockerfile" gives "dockerfile", which equals the
                    // lowercased pattern "Dockerfile"; a directory part is never compared.
                    lower.substringAfterLast('/') == pattern.lowercase()
                }
            }
        }
    }
}
