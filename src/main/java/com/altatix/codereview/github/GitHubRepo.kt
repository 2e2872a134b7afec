/*
 * Identifies a repository by host, owner and name and parses one from a URL-style or scp-style
 * remote. It derives the web slug, the REST API base and the HTTPS clone URL from those three
 * parts.
 */
package com.altatix.codereview.github

data class GitHubRepo(val host: String, val owner: String, val name: String) {
    val slug: String
        get() = "$owner/$name"

    val apiBase: String
        get() = if (host == "github.com") "https://api.github.com" else "https://$host/api/v3"

    val httpsUrl: String
        get() = "https://$host/$owner/$name.git"

    companion object {
        private val SCP =
            Regex("""^(?:[\w.-]+@)?([\w.-]+):/?([\w.-]+)/([\w.-]+?)(?:\.git)?/?$""")
        private val URL =
            Regex("""^(?:https?|ssh|git)://(?:[^@/]+@)?([\w.-]+)(?::\d+)?/([\w.-]+)/([\w.-]+?)(?:\.git)?/?$""")

        fun parse(input: String?): GitHubRepo? {
            val trimmed = input?.trim() ?: ""
            // Input containing "://" that fails the URL pattern is not retried as scp-style.
            val m = URL.matchEntire(trimmed)
                ?: (if (trimmed.contains("://")) null else SCP.matchEntire(trimmed))
                ?: return null
            val (host, owner, name) = m.destructured
            if (!host.contains("github", ignoreCase = true)) return null
            // For example, "SSH.GitHub.com" becomes "github.com".
            return GitHubRepo(host.lowercase().removePrefix("ssh."), owner, name)
        }
    }
}
