package app.review

/** A set of rules and snippets. */
class RuleBundle(val rules: List<RuleDefinition>, val snippets: List<RuleSnippet>)
