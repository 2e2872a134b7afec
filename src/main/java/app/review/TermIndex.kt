package app.review

/**
 * Plain holder; nothing checks the aliases or positions against the term.
 */
class TermIndex(val term: String, val aliases: List<String>, val positions: Map<String, Int>)
