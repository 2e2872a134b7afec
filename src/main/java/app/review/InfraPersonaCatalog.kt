/*
 * Holds a fixed list of five review personas, one of which is tied to infrastructure files through
 * a path predicate. The list is built once, when the object is first used, and getPersonas hands
 * back that same list on every call. Only the infra persona sets category and matchesPath. It
 * passes matchesInfraFile by reference, so whatever consumes ReviewPersona decides when that
 * predicate runs.
 */
package app.review

import com.altatix.codereview.reviewer.ReviewPersona

object InfraPersonaCatalog {
  fun getPersonas(): List<ReviewPersona> = personas

  /**
   * This order is the order getPersonas returns. The four entries after the first pass no category
   * or matchesPath, so they carry whatever defaults ReviewPersona declares for those parameters.
   */
  private val personas =
    listOf(
      ReviewPersona(
        id = "infra-ninja",
        name = "Infra ninja",
        focus = "Terraform, Kubernetes, Docker, CI: blast radius, IAM, state, cost",
        checklist =
          "Blast radius of the change (what gets replaced or destroyed), least-privilege IAM and " +
            "security groups, public exposure, secrets in config, state and drift, resource " +
            "naming and tags, multi-environment differences, cost surprises, rollout and " +
            "rollback, CI pipelines that run untrusted code.",
        category = "infrastructure",
        matchesPath = ::matchesInfraFile,
      ),
      ReviewPersona(
        id = "security-hawk",
        name = "Security hawk",
        focus = "Attacker's eye: injection, authorization, secrets, trust boundaries",
        checklist =
          "Where untrusted input crosses a trust boundary; injection (SQL, shell, path, " +
            "template); authentication and authorization checks missing or reordered; secrets " +
            "and personal data in code, logs or responses; SSRF; unsafe deserialization; weak " +
            "crypto.",
      ),
      ReviewPersona(
        id = "test-zealot",
        name = "Test zealot",
        focus = "Is every behavior change pinned by a test that would fail without it?",
        checklist =
          "Changed behavior with no test that fails without the change; tests that assert " +
            "little; missing negative and edge cases; flaky patterns (sleeps, real clocks, " +
            "network, ordering); test names that do not say the behavior.",
      ),
      ReviewPersona(
        id = "staff-engineer",
        name = "Staff engineer",
        focus = "The big picture: design, boundaries, maintainability",
        checklist =
          "Whether the change belongs where it is; module and layer boundaries; new coupling; " +
            "abstractions that do not pay their way, or a missing one (name the pattern); naming " +
            "of concepts; what will be hard to change next year; consistency with the codebase's " +
            "conventions.",
      ),
      ReviewPersona(
        id = "perf-hunter",
        name = "Perf hunter",
        focus = "Latency and throughput: N+1, hot loops, allocations, unbounded growth",
        checklist =
          "Calls and queries in loops, repeated work that could be hoisted or cached, " +
            "allocations in hot paths, unbounded collections and result sets, missing " +
            "pagination, timeouts and backpressure, blocking on async paths.",
      ),
    )

  // Terraform, Docker, Kubernetes/Helm manifests and CI workflow files.
  private fun matchesInfraFile(path: String): Boolean {
    // Lowercasing first makes every check below case-insensitive, so "Dockerfile", "infra/MAIN.TF"
    // and ".GitHub/Workflows/ci.YML" all match.
    val p = path.lowercase()
    // Any single rule is enough. The suffix rules look only at the end of the path, while the
    // contains rules match anywhere in it: "docker/dockerfile.dev" and "deploy/k8s/readme.md" both
    // return true, and every .yaml or .yml file matches whether or not it is a manifest. The
    // directory rules need forward slashes, so a path written as deploy\k8s\app.txt returns false.
    return p.endsWith(".tf") ||
      p.endsWith(".tfvars") ||
      p.endsWith(".hcl") ||
      p.contains("dockerfile") ||
      p.endsWith(".yaml") ||
      p.endsWith(".yml") ||
      p.contains("helm/") ||
      p.contains("k8s/") ||
      p.contains(".github/workflows/")
  }
}
