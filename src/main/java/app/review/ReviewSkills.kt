/*
 * Defines six review skills, each pairing instructions for the reviewing model with the tool names
 * those instructions use, and a check over a ReviewContext that decides whether a review receives
 * the skill. Impact, history and tests are offered to every review. Security, conventions and
 * static analysis depend on the context's lenses, personas, tags, strictness or static-analysis
 * flag. The catalog exposes the skills through the skills list.
 */
package app.review

import com.altatix.codereview.reviewer.Strictness
import com.altatix.codereview.skill.ReviewSkill

/**
 * The skills for reviewing, each with the tools it points at and the check that decides whether
 * a review gets it. The list below keeps the order they are declared in.
 */
internal object ReviewSkills : SkillCatalog {

    /**
     * Offered to every review, because its check ignores the context. The body asks the model to
     * look at the callers and tests a change reaches before it raises a concern, and to turn an
     * unproven concern into a question.
     */
    private val impactSkill = ReviewSkill(
        id = "impact",
        description = "who depends on the changed code, and whether a concern holds for them",
        tools = listOf("describe_impact", "find_references", "find_symbol", "read_code", "describe_class"),
        body = """
            Before a blocker or a concern about a changed function, establish its blast radius and try to disprove the concern:
            1. The prompt's context section lists each changed function's callers from the index. For the whole change at once, `describe_impact`: the files that call into what changed, three calls away, and the tests that reach it. For one caller that matters, or a function neither lists, `find_references` direction=callers.
            2. Read the caller lines that matter (`read_code`): is there a guard, a null check, a retry, a transaction that makes it safe?
            3. If the code shows the concern does not hold, drop it. If you could not establish it, make it a question and say what you could not find.
            4. A changed signature, return value or thrown exception: check every caller still handles it.
        """.trimIndent(),
        appliesWhen = { true },
    )

    /**
     * Also offered to every review. The body tells the model that read_change takes case_id with
     * the range's base and head, and that git_history takes path and lines, so this text has to
     * keep matching those tools' arguments.
     */
    private val historySkill = ReviewSkill(
        id = "history",
        description = "both revisions of a changed function, and why the lines around it are as they are",
        tools = listOf("read_change", "git_history"),
        body = """
            The cases list what changed structurally. For a case shown without code, `read_change` with its case_id (and the
            range's base and head) gives both revisions of each changed function: read it before commenting on that case.
            Before calling an odd line a mistake (a strange guard, a magic number, a check that looks redundant), `git_history`
            with its path and lines: the commit that wrote it may say why. A change that removes something a past commit
            added on purpose is worth a comment that names that commit.
        """.trimIndent(),
        appliesWhen = { true },
    )

    /**
     * Offered to every review. Its steps put find_tests and reading the test before any claim that
     * a test is missing.
     */
    private val testsSkill = ReviewSkill(
        id = "tests",
        description = "whether changed behavior is pinned by a test",
        tools = listOf("find_tests", "read_code", "search_code"),
        body = """
            For each behavior change:
            1. `find_tests` with the changed file (or the class/function name): the tests that exercise it.
            2. Read the relevant test: does any assertion fail without this change? A test that only calls the code pins nothing.
            3. Only after looking, say a test is missing, and name the case it should cover (the edge, the error path).
            4. In changed tests: weak assertions, sleeps, real clocks or network, a test switched off.
        """.trimIndent(),
        appliesWhen = { true },
    )

    /**
     * Given only when securityApplies holds, so a review below STRICT that has no security lens,
     * security persona or sensitive tag does not get it.
     */
    private val securitySkill = ReviewSkill(
        id = "security",
        description = "untrusted input traced to where it is used",
        tools = listOf("find_references", "read_code", "search_code"),
        body = """
            For each new input the change reads (request parameters, headers, files, messages, environment):
            1. Follow it to where it is used: a query, a shell command, a path, HTML, a redirect, a deserializer. Use `find_references` and `read_code`.
            2. Check what stands between: validation, an allow-list, a parameterized query, escaping, an authorization check before the action.
            3. A missing or reordered authorization check is a blocker; say which caller reaches the action without it.
            4. Secrets or personal data written to logs, errors or responses.
        """.trimIndent(),
        appliesWhen = ::securityApplies,
    )

    /**
     * Given only when conventionsApplies holds. The body requires a sibling file cited by path, so
     * a claimed inconsistency points at code the reviewer can check.
     */
    private val conventionsSkill = ReviewSkill(
        id = "conventions",
        description = "the codebase's own way of doing the same thing",
        tools = listOf("search_code", "outline_file", "find_symbol"),
        body = """
            Before calling something inconsistent or suggesting a design:
            1. Find a sibling that does the same job (`search_code`, `outline_file` on a neighbouring file): how does the codebase name, wrap errors, log, inject dependencies, test?
            2. Point at that sibling by path in the comment. A convention you cannot show is a preference; leave it out.
        """.trimIndent(),
        appliesWhen = ::conventionsApplies,
    )

    /**
     * Its single tool name matches StaticFindingsTool.name. Its check is only the context's
     * staticAnalysisEnabled flag, so the skill is offered only when static analysis is enabled for
     * the review.
     */
    private val staticAnalysisSkill = ReviewSkill(
        id = "static-analysis",
        description = "what the static analyzers running beside you found",
        tools = listOf("static_findings"),
        body = """
            Analyzers run over the change while you review; their findings are added to the draft on their own, on lines you do not comment on.
            1. `static_findings` for a file you are about to review: what they flagged there.
            2. A finding that is a real problem in context: comment on that line yourself, with the consequence the analyzer cannot see. Yours replaces it.
            3. A finding that is wrong in context (a test fixture, a checked value): leave it alone; the reviewer will dismiss it. Do not repeat a finding in other words.
        """.trimIndent(),
        appliesWhen = ::staticAnalysisApplies,
    )

    /** Words in a tag that mark security-sensitive code. */
    private val sensitivePattern = Regex(
        "(?i)(auth|login|session|token|password|secret|crypto|permission|acl|security|payment|billing)",
    )

    /**
     * Each of the six skills appears once, in declaration order. This override is what the catalog
     * hands out, so a skill defined above but left out here is never offered.
     */
    override val skills: List<ReviewSkill> = listOf(
        impactSkill,
        historySkill,
        testsSkill,
        securitySkill,
        conventionsSkill,
        staticAnalysisSkill,
    )

    /**
     * Any one of four signals is enough. The tag test is a case-insensitive substring match, so a
     * tag such as OAuthClient qualifies through auth, and so does a tag like author.
     */
    private fun securityApplies(context: ReviewContext): Boolean =
        context.hasLens("security") || context.hasPersona("security-hawk") ||
            context.tags.any { sensitivePattern.containsMatchIn(it) } ||
            context.strictness.atLeast(Strictness.STRICT)

    /**
     * Qualifies on strictness at STRICT or above by atLeast, on any of three lenses, or on the
     * staff-engineer persona. Unlike securityApplies, it does not look at tags.
     */
    private fun conventionsApplies(context: ReviewContext): Boolean =
        context.strictness.atLeast(Strictness.STRICT) || context.hasLens("design-patterns") ||
            context.hasLens("readability") || context.hasLens("api-design") ||
            context.hasPersona("staff-engineer")

    private fun staticAnalysisApplies(context: ReviewContext): Boolean = context.staticAnalysisEnabled
}
