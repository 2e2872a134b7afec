/*
 * Records where a GitHub token came from and builds the message shown when an organization has not
 * approved the app behind that token. fromToken chooses the client id that the message's settings
 * link needs. notApproved then either links to that app's connection page or tells the user to ask
 * an owner of the organization. A saved token also gets a hint to sign out and fall back to the
 * CLI's sign-in.
 */
package com.altatix.codereview.github

data class GitHubSignIn(
    val source: String,
    val host: String,
    val clientId: String?,
    val saved: Boolean
) {
    /**
     * org and source are inserted verbatim into the text.
     */
    fun notApproved(org: String): String =
        buildString {
            append("The $org organization lets only apps it approved read its repositories, ")
            append("and it has not approved the one behind $source. ")
            // With no client id there is no app page to link, so the text falls back to asking an
            // owner.
            if (clientId != null) {
                append("Open https://$host/settings/connections/applications/$clientId and ")
                append("choose Request (or Grant, if you own $org) beside $org. ")
            } else {
                append("Ask an owner of $org to approve it ")
                append("(organization settings → Third-party access). ")
            }
            append("Once $org approves it, Try again works.")
            // Only a saved token can be signed out of here, so only then is the CLI offered as a
            // fallback.
            if (saved) {
                append(" Or sign out of GitHub here (Settings → GitHub) to use the GitHub ")
                append("CLI's sign-in, if it has access.")
            }
        }

    companion object {
        const val GH_CLIENT_ID = "YOUR_GH_CLIENT_ID"

        fun fromToken(token: GitHubTokens.Token, host: String, savedClientId: String?): GitHubSignIn =
            GitHubSignIn(
                source = token.source,
                host = host,
                clientId =
                    when {
                        // A saved token uses the client id stored with it, which may itself be
                        // null.
                        token.saved -> savedClientId
                        // The CLI is matched by this exact source string; any other unsaved source
                        // gets no client id.
                        token.source == "the GitHub CLI (gh)" -> GH_CLIENT_ID
                        else -> null
                    },
                saved = token.saved
            )
    }
}
