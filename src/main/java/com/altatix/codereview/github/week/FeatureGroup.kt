/*
 * Picks one grouping theme for a pull request by trying sources in a fixed priority: milestone,
 * ticket id from title or branch, first non-generic label, a parsed title, the lowest-numbered
 * closed issue's parsed title, a feature branch area, then that closed issue itself, and finally
 * OTHER. Each key is prefixed by its source and lowercased (ticket ids are uppercased), while the
 * name keeps a display form. The companion's regexes and word sets are immutable filters shared by
 * the parsing helpers, which are also callable on their own.
 */
package com.altatix.codereview.github.week

/** A theme a pull request is grouped under, with a key identifying it. */
data class FeatureGroup(
    val key: String,
    val name: String,
    val source: String,
) {
    companion object {
        /**
         * Returned when no source yields a theme.
         */
        val OTHER = FeatureGroup(key = "other", name = "Other changes", source = "other")

        /**
         * Change-type words; a title prefix, bracket or label that is only one of these describes
         * the kind of change, not a theme, so it is rejected.
         */
        private val KINDS =
            setOf(
                "feat", "feature", "features", "fix", "fixes", "bugfix", "hotfix", "bug",
                "chore", "docs", "doc", "documentation", "test", "tests", "refactor",
                "refactoring", "ci", "build", "perf", "performance", "style", "revert",
                "wip", "draft", "release", "deps", "dependencies", "bump", "security",
                "cleanup", "typo", "merge", "update", "add", "remove",
            )

        // ── Ticket ids (ABC-123) ────────────────────────────────────────────────────
        private val TITLE_TICKET = Regex("""^\[?([A-Z][A-Z0-9]{1,9}-\d{1,6})]?[:\s]""")
        /**
         * Also accepts lowercase, and the id must start the ref or follow a slash and be followed
         * by a separator or the end, so "feature/abc-12-login" yields "abc-12", uppercased later
         * to "ABC-12".
         */
        private val BRANCH_TICKET = Regex("""(?:^|/)([A-Za-z][A-Za-z0-9]{1,9}-\d{1,6})(?:[-_/]|$)""")
        /**
         * Prefixes that fit the ticket shape but are not tickets, such as UTF in "UTF-8"; compared
         * against the uppercased text before the first hyphen.
         */
        private val NOT_TICKETS =
            setOf(
                "UTF", "SHA", "MD", "HTTP", "ISO", "TLS", "SSL", "IPV", "ES", "ECMA", "X",
                "ARM", "PY", "PYTHON", "JAVA", "NODE", "JDK", "V", "OAUTH", "H", "BASE",
                "PR", "PULL", "MR", "RELEASE", "RC", "FIX", "HOTFIX", "BUGFIX", "BUG",
                "FEAT", "FEATURE", "ISSUE", "ISSUES", "GH", "TASK", "TICKET", "STORY",
                "BRANCH", "PATCH", "BUMP", "UPDATE", "WIP", "DRAFT", "TEST", "TMP", "TEMP",
                "CHORE", "DOCS", "BACKPORT", "REVERT", "PART", "STEP", "PHASE", "SPRINT",
                "WEEK",
            )

        // ── Labels ──────────────────────────────────────────────────────────────────
        // Generic triage / size / priority / type / lifecycle labels are NOT themes, so
        // they never become features — they're filtered both exactly and by namespace prefix.
        private val GENERIC_LABELS =
            KINDS +
                setOf(
                    "enhancement", "good first issue", "help wanted", "wontfix", "won't fix",
                    "duplicate", "invalid", "question",
                    "do not merge", "dnm", "breaking", "breaking change",
                    "needs review", "ready for review", "on hold", "blocked",
                    "major", "minor", "patch",
                    "skip changelog", "no changelog", "skip-changelog",
                    "automerge", "dependabot", "renovate",
                    "javascript", "typescript", "java", "kotlin", "python", "go", "rust",
                    "ruby", "github_actions", "docker", "frontend", "backend", "ui", "api",
                    "infra", "tech debt", "tech-debt", "stale", "urgent", "critical",
                )
        /**
         * Matched as namespaces, so "size/L" or "priority: high" count as generic.
         */
        private val GENERIC_PREFIXES =
            listOf(
                "size", "priority", "prio", "type", "status", "kind", "triage", "needs",
                "release", "version", "semver", "changelog", "lang", "effort",
            )
        private val PRIORITY = Regex("""^p[0-4]$""")
        private val SEPARATORS = setOf(':', '/', '-', ' ', '_', '.')

        // ── Titles ──────────────────────────────────────────────────────────────────
        private val CONVENTIONAL = Regex("""^(\w+)(?:\(([^)]{1,40})\))?!?:\s*\S""")
        private val BRACKET = Regex("""^\[([^\]]{2,30})]\s*\S""")
        private val PREFIX = Regex("""^([^:\[\]()"'`]{2,40}):\s+\S""")
        private val BRANCH_AREA = Regex("""^(?:feat|feature|features|epic)/([^/]+)/.+""", RegexOption.IGNORE_CASE)

        fun fromPullRecord(pull: PullRecord): FeatureGroup {
            val milestone = pull.milestone?.takeIf { it.isNotBlank() }
            if (milestone != null) {
                // Blankness is tested before trimming; the key keeps the untrimmed, lowercased
                // milestone while the name is trimmed.
                return FeatureGroup("milestone:${milestone.lowercase()}", milestone.trim(), "milestone")
            }
            findTicketId(pull)?.let { return FeatureGroup("ticket:$it", it, "ticket") }
            // Labels are checked in their given order and the first non-generic one wins.
            pull.labels.firstOrNull { !isGenericLabel(it) }?.let {
                return FeatureGroup("label:${it.lowercase()}", it, "label")
            }
            parseConventionalTitle(pull.title)?.let {
                return FeatureGroup("title:${it.lowercase()}", it, "title")
            }
            // The smallest-numbered closed issue is reused below, first for its title and later as
            // the last fallback before OTHER.
            val lowestClose = pull.closes.minByOrNull { it.number }
            if (lowestClose != null) {
                parseConventionalTitle(lowestClose.title)?.let {
                    return FeatureGroup("title:${it.lowercase()}", it, "issue")
                }
            }
            // "feat/billing/add-invoice" gives key "branch:billing" and name "Billing".
            BRANCH_AREA.find(pull.headRef)?.let { m ->
                return FeatureGroup("branch:${m.groupValues[1].lowercase()}", humanize(m.groupValues[1]), "branch")
            }
            if (lowestClose != null) {
                val n = lowestClose.number
                // A blank issue title becomes "Issue #n".
                return FeatureGroup("issue:$n", lowestClose.title.ifBlank { "Issue #$n" }, "issue")
            }
            return OTHER
        }

        /**
         * The title candidate is checked before the branch one; the first whose prefix is not
         * excluded is returned uppercased, or null if neither qualifies.
         */
        fun findTicketId(pull: PullRecord): String? =
            listOf(TITLE_TICKET.find(pull.title.trim()), BRANCH_TICKET.find(pull.headRef))
                .mapNotNull { it?.groupValues?.get(1)?.uppercase() }
                .firstOrNull { it.substringBefore('-') !in NOT_TICKETS }

        fun isGenericLabel(label: String): Boolean {
            val l = label.trim().lowercase()
            if (l in GENERIC_LABELS || PRIORITY.matches(l)) return true
            // "size/L" matches because '/' follows "size", while "sizeable" does not because 'a'
            // is not a separator.
            return GENERIC_PREFIXES.any { p ->
                l == p || (l.startsWith(p) && l.getOrNull(p.length)?.let { it in SEPARATORS } == true)
            }
        }

        /**
         * Tries the conventional, bracket and prefix title forms in that order and returns the
         * first accepted theme, or null.
         */
        fun parseConventionalTitle(title: String): String? {
            val t = title.trim()
            CONVENTIONAL.find(t)?.let { m ->
                val kind = m.groupValues[1].lowercase()
                val desc = m.groupValues[2].trim()
                // "feat(auth): add login" yields "Auth"; a known kind with no scope, like "fix:
                // typo", returns null at once, whereas an unknown word such as "auth: x" falls
                // through to the later patterns.
                if (desc.isNotEmpty() && kind in KINDS) return humanize(desc)
                if (kind in KINDS) return null
            }
            BRACKET.find(t)?.let { m ->
                val inner = m.groupValues[1].trim()
                // "[Payments] add refunds" yields "Payments", while "[WIP] x" is skipped here.
                if (inner.lowercase() !in KINDS) return humanize(inner)
            }
            PREFIX.find(t)?.let { m ->
                val s = m.groupValues[1].trim()
                // Only short prefixes of at most four words count, and titles starting with "Merge
                // " or "Revert" are rejected.
                if (s.split(Regex("""\s+""")).size <= 4 && s.lowercase() !in KINDS &&
                    !s.startsWith("Merge ", true) && !s.startsWith("Revert", true)
                ) {
                    return humanize(s)
                }
            }
            return null
        }

        /** Turn code-ish names (`feature-1234`, `job_builder`) into readable titles. */
        fun humanize(value: String): String {
            val spaced = value.trim().replace(Regex("""[-_]+"""), " ").replace(Regex("""\s+"""), " ")
            // "job_builder" becomes "job builder" and then "Job builder"; text with any uppercase
            // letter, like "feature ABC", keeps its casing unchanged.
            return if (spaced.any { it.isUpperCase() }) spaced else spaced.replaceFirstChar { it.uppercaseChar() }
        }
    }
}
