/*
 * Serves a fixed set of fourteen review lenses through the ReviewLensProvider interface, either
 * all at once or looked up by id. The list is built once, on first use of the object, and is then
 * indexed by id into a map that findLenses reads. getLenses returns the list itself in its
 * declared order. Neither collection is changed after initialization.
 */
package app.review

import com.altatix.codereview.reviewer.ReviewLens

object LensCatalog : ReviewLensProvider {
  override fun getLenses(): List<ReviewLens> = lenses

  override fun findLenses(ids: List<String>): List<ReviewLens> {
    val normalized =
      ids
        .map { it.trim().lowercase().removePrefix("@") }
        .distinct()
    // The result follows the order of first appearance in the request, not catalog order, and
    // unknown ids are dropped silently: ["tests", "@TESTS", "nope", "ui"] yields the Tests and UI
    // lenses. An empty or all-unknown list yields an empty list.
    return normalized.mapNotNull { lensesById[it] }
  }

  /**
   * Every id here is lowercase with no "@", which is what lets the normalized ids in findLenses
   * hit them. An id added with capitals or a leading "@" could never be found by findLenses,
   * though getLenses would still list it. The declared order is the order getLenses returns.
   */
  private val lenses = listOf(
    ReviewLens(
      id = "correctness",
      name = "Correctness",
      summary = "Wrong conditions, off-by-one, null and empty cases, broken invariants",
      checklist =
        "Conditions and comparisons that are inverted or off by one; null, empty and missing " +
          "values; wrong return values or early returns; state left half-updated; behavior that " +
          "no longer matches the function's name or callers' expectations.",
    ),
    ReviewLens(
      id = "edge-cases",
      name = "Edge cases",
      summary = "Boundaries, empty and huge inputs, time zones, encodings",
      checklist =
        "Boundary values (0, 1, max, negative), empty and very large collections, duplicate " +
          "keys, unicode and encodings, time zones and daylight saving, rounding, locale.",
    ),
    ReviewLens(
      id = "error-handling",
      name = "Error handling",
      summary = "Swallowed exceptions, missing cleanup, retries, messages",
      checklist =
        "Exceptions swallowed or turned into silent defaults; resources not closed on failure; " +
          "partial writes without rollback; retries without backoff or idempotency; error " +
          "messages that leak internals or say nothing useful.",
    ),
    ReviewLens(
      id = "security",
      name = "Security",
      summary = "Injection, authorization, secrets, unsafe input",
      checklist =
        "Injection (SQL, shell, path traversal, template); missing or reordered authentication " +
          "and authorization checks; secrets or personal data in code, logs or responses; unsafe " +
          "deserialization; SSRF and unvalidated URLs; weak crypto or randomness.",
    ),
    ReviewLens(
      id = "concurrency",
      name = "Concurrency",
      summary = "Races, shared state, locks, ordering, idempotency",
      checklist =
        "Shared mutable state without synchronization; check-then-act races; lock ordering and " +
          "deadlocks; async work whose order or completion is assumed; handlers that are not " +
          "idempotent under retries or duplicate delivery.",
    ),
    ReviewLens(
      id = "performance",
      name = "Performance",
      summary = "N+1 queries, hot loops, unbounded growth, pagination",
      checklist =
        "Queries or calls inside loops (N+1); repeated work that could be hoisted or cached; " +
          "unbounded collections, caches or result sets; missing pagination, limits or timeouts; " +
          "blocking calls on hot or async paths.",
    ),
    ReviewLens(
      id = "tests",
      name = "Tests",
      summary = "Is changed behavior covered? Missing negative cases, flaky patterns",
      checklist =
        "Changed or new behavior with no test that would fail without it; tests that assert " +
          "little; missing negative and edge cases; sleeps, real clocks, network or ordering " +
          "assumptions that make tests flaky.",
    ),
    ReviewLens(
      id = "design-patterns",
      name = "Design and patterns",
      summary = "Responsibilities, coupling, fitting abstractions, SOLID",
      checklist =
        "A class or function taking on a second responsibility; new coupling across layers or " +
          "modules; logic duplicated instead of reused; an abstraction that does not fit (or a " +
          "named pattern, such as Strategy, Factory, Observer or Adapter, that would remove a " +
          "growing switch or duplication); violations of the codebase's own conventions and " +
          "SOLID principles. Name the pattern and the code that suggests it; never a verdict " +
          "without the code.",
    ),
    ReviewLens(
      id = "api-design",
      name = "API and contracts",
      summary = "Breaking changes, compatibility, naming of public surfaces",
      checklist =
        "Changes to public functions, endpoints, events or schemas that break existing callers; " +
          "missing versioning or deprecation; inconsistent naming or shapes; nullability and " +
          "defaults that changed silently.",
    ),
    ReviewLens(
      id = "data",
      name = "Data and migrations",
      summary = "Schema changes, reversibility, data loss, transactions, indexes",
      checklist =
        "Migrations that are not reversible or lose data; schema and code deployed out of order; " +
          "missing transactions around multi-step writes; missing indexes for new queries; " +
          "backfills on large tables.",
    ),
    ReviewLens(
      id = "readability",
      name = "Readability",
      summary = "Naming, dead code, misleading comments, complexity",
      checklist =
        "Names that mislead; dead or commented-out code; comments that no longer match the " +
          "code; deep nesting or long functions that hide the logic; inconsistency with the " +
          "surrounding code.",
    ),
    ReviewLens(
      id = "observability",
      name = "Logging and observability",
      summary = "Log levels, personal data in logs, metrics for new paths",
      checklist =
        "New failure paths with no log or metric; logs at the wrong level or too chatty in " +
          "loops; personal data or secrets in logs; missing context (ids) to trace a request.",
    ),
    ReviewLens(
      id = "dependencies",
      name = "Dependencies",
      summary = "New libraries, versions, licenses, supply chain",
      checklist =
        "New dependencies that are not needed or duplicate an existing one; unpinned or " +
          "outdated versions; licenses; code copied from elsewhere without attribution.",
    ),
    ReviewLens(
      id = "ui",
      name = "UI and accessibility",
      summary = "Keyboard, labels, loading, empty and error states",
      checklist =
        "Controls without labels or keyboard access; missing loading, empty and error states; " +
          "layout that breaks at narrow widths; contrast and focus visibility; text that is " +
          "not translatable.",
    ),
  )

  /**
   * Must stay declared after lenses: object properties initialize top to bottom, so this line
   * relies on lenses already holding its list. associateBy keeps the last entry for a repeated id,
   * so a duplicate id would shadow the earlier lens in findLenses while getLenses still listed
   * both.
   */
  private val lensesById = lenses.associateBy { it.id }
}
