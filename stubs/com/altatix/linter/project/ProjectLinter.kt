// Stand-in for the maker's linter module (com.altatix.linter.project): a linter that a project is
// set up for, found by its configuration file.
package com.altatix.linter.project

data class ProjectLinter(
    val kind: Kind,
    val state: State,
    /** The configuration file, relative to the project root. */
    val configFile: String,
) {
    enum class Kind(val id: String) {
        DETEKT("detekt"),
        ESLINT("eslint"),
        RUFF("ruff"),
        KTLINT("ktlint"),
        PYLINT("pylint"),
        GOLANGCI_LINT("golangci-lint"),
        RUBOCOP("rubocop"),
        SWIFTLINT("swiftlint"),
        PHPSTAN("phpstan"),
    }

    /** READY: the configuration was found and read; BROKEN: it was found but could not be read. */
    enum class State { READY, BROKEN }
}
