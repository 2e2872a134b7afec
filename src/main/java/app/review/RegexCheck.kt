package app.review

/** A linter rule's check that is one regular expression, matched against each line on its own. */
class RegexCheck(private val regex: Regex) {
    /** The expression this check matches lines with. */
    fun patternRule(): Regex = regex
}
