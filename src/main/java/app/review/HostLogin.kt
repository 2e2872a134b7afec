/*
 * Chooses the hostname for a device login from user input, then starts the login through
 * service.deviceLogin with a callback that clears service.loginCache.
 */
package app.review

import kotlinx.coroutines.CoroutineScope

import com.altatix.client.response.GitHubLoginResponse

internal class HostLogin(
    private val input: String?,
    private val service: GitHubService,
)  {
    suspend fun login(scope: CoroutineScope): GitHubLoginResponse {
        // Trimming and lowercasing come before the check, so case and surrounding spaces never
        // cause a fallback.
        val trimmed = input?.trim()?.lowercase()
        // Blank or invalid input like "my host" falls back; " Git-1.Local " becomes "git-1.local".
        val parsed =
            trimmed
                ?.takeIf { it.matches(Regex("[a-z0-9.-]+")) }

        // Falls back to the bound repository's host, then to the public GitHub host.
        val hostname = parsed ?: service.currentBinding()?.repo?.host ?: "github.com"
        return service.deviceLogin.login(hostname) { service.loginCache.clear() }
    }
}
