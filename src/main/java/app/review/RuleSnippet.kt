package app.review

/**
 * Holds one snippet's title and body, plus the source it names.
 */
class RuleSnippet(val title: String, val body: String, val source: String)
