/*
 * Runs GitHub sign-in and publishes its progress as a single GitHubLoginResponse in a
 * MutableStateFlow, which starts idle. login posts for a device code, publishes "pending" with the
 * user code, and launches poll on its own IO scope. poll asks for the token until GitHub answers,
 * the code expires or the job is cancelled, and publishes the final state. signInWithToken and
 * login both call cancel first, so an earlier poll cannot overwrite their outcome. Every state
 * change goes through publish, so snapshot and events always show the latest value.
 */
package app.review

import com.altatix.client.Json
import com.altatix.client.response.GitHubLoginResponse
import com.altatix.codereview.github.GitHubClient
import com.altatix.codereview.github.GitHubRepo
import com.altatix.codereview.github.GitHubTokens
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * Signs in to GitHub with the OAuth device flow, or with a token the user pastes, and saves the
 * token through [tokens].
 *
 * [baseUrl] is where GitHub is reached: null for the host's own addresses (`https://<host>` for
 * the sign-in, the host's API base for the API); when set, both the sign-in endpoints and the API
 * are under it.
 */
class GitHubDeviceLogin(
    private val tokens: GitHubTokens,
    /** The OAuth app's client id; without one only a token sign-in is possible. */
    val clientId: String?,
    private val baseUrl: String? = null,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
) {
    /**
     * With a SupervisorJob, one failed poll does not cancel the scope, so later logins can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val state = MutableStateFlow(GitHubLoginResponse(state = IDLE))

    /**
     * Written by login and cancel, which may run on different threads from each other.
     */
    @Volatile
    private var polling: Job? = null

    fun appConfigured(): Boolean = clientId != null

    /** The sign-in as it stands. */
    fun snapshot(): GitHubLoginResponse = state.value

    /** Every change of the sign-in, starting with the current one. */
    fun events(): Flow<GitHubLoginResponse> = state.asStateFlow()

    /** Stops a device sign-in that is still waiting; any other state is left as it is. */
    fun cancel(): GitHubLoginResponse {
        // Cancelling stops poll at its next delay or runInterruptible call.
        polling?.cancel()
        polling = null
        val current = state.value
        // Only a waiting sign-in becomes "cancelled". Signed-in, expired and other states stay as
        // they are.
        if (current.state == PENDING) {
            state.value = current.copy(state = CANCELLED, userCode = null, message = "Sign-in cancelled.")
        }
        return state.value
    }

    /**
     * Checks [token] by asking GitHub whose it is, then saves it for the host of the last device
     * sign-in (any host when there was none).
     */
    fun signInWithToken(token: String): GitHubLoginResponse {
        val trimmed = token.trim()
        // For example, " ab c " trims to "ab c", which still contains a space and is rejected.
        if (trimmed.isEmpty() || trimmed.any(Char::isWhitespace)) {
            throw ApiException("GITHUB_TOKEN", "Paste a GitHub token: one word, no spaces.")
        }
        cancel()
        // The host survives cancel because copy keeps it. With no earlier device sign-in, the host
        // is null, so the token is checked against github.com and saved with a null host.
        val host = state.value.host
        // The token is saved only after fetchLogin returns a login.
        val login = GitHubClient(apiBase(host ?: DEFAULT_HOST), trimmed).fetchLogin()
        tokens.save(trimmed, host, login)
        return publish(GitHubLoginResponse(state = SIGNED_IN, host = host, login = login))
    }

    /**
     * Starts a device sign-in on [host]: asks GitHub for a user code, then waits in the
     * background for the user to enter it. [onSignedIn] runs once the token is saved.
     */
    suspend fun login(host: String, onSignedIn: () -> Unit): GitHubLoginResponse {
        // Without a client id, this fails with status 409 before any request is sent.
        val id = clientId
            ?: throw ApiException("GITHUB_APP", "No GitHub app is set up for sign-in here; sign in with a token instead.", 409)
        cancel()
        // runInterruptible lets a cancellation interrupt the blocking HTTP call.
        val code = runInterruptible(Dispatchers.IO) {
            post("${loginBase(host)}/login/device/code", mapOf("client_id" to id, "scope" to SCOPES))
        }
        val deviceCode = code.path("device_code").asString("")
        if (deviceCode.isBlank()) {
            throw ApiException("GITHUB_LOGIN", "GitHub did not start the sign-in: ${errorOf(code)}", 502)
        }
        // expires_in is in seconds and defaults to 900, e.g. now + 900000 ms.
        val expiresAt = System.currentTimeMillis() + code.path("expires_in").asLong(900L) * 1000
        val pending = publish(
            GitHubLoginResponse(
                state = PENDING,
                host = host,
                userCode = code.path("user_code").asString(""),
                verificationUri = code.path("verification_uri").asString("https://$host/login/device"),
                expiresAt = expiresAt,
            ),
        )
        // GitHub's polling interval defaults to 5 seconds when it is absent.
        polling = scope.launch {
            poll(host, id, deviceCode, code.path("interval").asLong(5L), expiresAt, onSignedIn)
        }
        return pending
    }

    /** Asks for the token every [interval] seconds until the user answers or the code expires. */
    private suspend fun poll(
        host: String,
        id: String,
        deviceCode: String,
        interval: Long,
        expiresAt: Long,
        onSignedIn: () -> Unit,
    ) {
        // wait is in seconds and can only grow, through "slow_down".
        var wait = interval
        while (true) {
            // Waiting comes first, so the first token request is made one interval after the code
            // is issued.
            delay(wait * 1000)
            if (System.currentTimeMillis() >= expiresAt) {
                publish(state.value.copy(state = EXPIRED, userCode = null, message = "The code expired before it was entered."))
                return
            }
            // An ApiException covers both an unreachable GitHub and a non-2xx or unreadable
            // answer. Either way the poll continues until expiry.
            val answer = try {
                runInterruptible(Dispatchers.IO) {
                    post(
                        "${loginBase(host)}/login/oauth/access_token",
                        mapOf("client_id" to id, "device_code" to deviceCode, "grant_type" to GRANT_TYPE),
                    )
                }
            } catch (e: ApiException) {
                // A failed poll is tried again at the next interval.
                continue
            }
            val token = answer.path("access_token").asString("")
            // Any non-blank token ends the loop, whether the login check succeeds or fails.
            if (token.isNotBlank()) {
                try {
                    val login = runInterruptible(Dispatchers.IO) {
                        GitHubClient(apiBase(host), token).fetchLogin().also { tokens.save(token, host, it) }
                    }
                    publish(GitHubLoginResponse(state = SIGNED_IN, host = host, login = login))
                    // onSignedIn runs only after the token is saved and "signed_in" has been
                    // published.
                    onSignedIn()
                } catch (e: ApiException) {
                    publish(state.value.copy(state = FAILED, userCode = null, message = e.message))
                }
                return
            }
            // For example, "slow_down" with interval 10 sets wait to 10, and without an interval
            // it turns 5 into 10. Unknown errors end the sign-in as failed.
            when (answer.path("error").asString("")) {
                "authorization_pending" -> Unit
                // GitHub asks for a longer wait and says how long; without a figure, 5 s more.
                "slow_down" -> wait = answer.path("interval").asLong(wait + 5)
                "expired_token" -> {
                    publish(state.value.copy(state = EXPIRED, userCode = null, message = "The code expired before it was entered."))
                    return
                }
                "access_denied" -> {
                    publish(state.value.copy(state = DENIED, userCode = null, message = "The sign-in was declined on GitHub."))
                    return
                }
                else -> {
                    publish(state.value.copy(state = FAILED, userCode = null, message = "GitHub refused the sign-in: ${errorOf(answer)}"))
                    return
                }
            }
        }
    }

    /**
     * The single place the state changes, so events() sees every published response.
     */
    private fun publish(response: GitHubLoginResponse): GitHubLoginResponse {
        state.value = response
        return response
    }

    private fun loginBase(host: String): String = baseUrl ?: "https://$host"

    /**
     * GitHubRepo is built with empty owner and name just to read the API base for the host.
     */
    private fun apiBase(host: String): String = baseUrl ?: GitHubRepo(host, "", "").apiBase

    /** POSTs a form and reads the JSON answer; the sign-in endpoints answer errors with 200 too. */
    private fun post(url: String, form: Map<String, String>): JsonNode {
        // The form is URL-encoded, e.g. scope "repo read:org" becomes "repo+read%3Aorg".
        val body = form.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, Charsets.UTF_8) + "=" + URLEncoder.encode(v, Charsets.UTF_8)
        }
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(30))
            .header("Accept", "application/json")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        // An IOException becomes a 503 ApiException, which poll treats as a retry.
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw ApiException(
                "GITHUB_UNREACHABLE",
                "Could not reach GitHub (${e::class.simpleName}). Check the connection and try again.",
                503,
            )
        }
        // A body that is not JSON gives a null node, which is reported as an error even with a 2xx
        // status.
        val node = runCatching { Json.mapper.readTree(response.body().orEmpty()) }.getOrNull()
        if (response.statusCode() !in 200..299 || node == null) {
            throw GitHubClient.errorFor(response.statusCode(), node)
        }
        return node
    }

    /**
     * Prefers error_description, then error, then "no answer".
     */
    private fun errorOf(answer: JsonNode): String =
        answer.path("error_description").asString("").ifBlank { answer.path("error").asString("no answer") }

    companion object {
        /**
         * The values of GitHubLoginResponse.state. cancel only ever turns pending into cancelled,
         * and poll ends in signed_in, expired, denied or failed.
         */
        const val IDLE = "idle"
        const val PENDING = "pending"
        const val SIGNED_IN = "signed_in"
        const val EXPIRED = "expired"
        const val DENIED = "denied"
        const val CANCELLED = "cancelled"
        const val FAILED = "failed"

        private const val DEFAULT_HOST = "github.com"
        /**
         * The scopes requested with the device code.
         */
        private const val SCOPES = "repo read:org"
        private const val GRANT_TYPE = "urn:ietf:params:oauth:grant-type:device_code"

        /** The name of the setting that holds the OAuth app's client id. */
        const val CLIENT_ID_SETTING = "GITHUB_OAUTH_CLIENT_ID"

        /** The OAuth app's client id from [env], or null when none is set. */
        fun clientId(env: Map<String, String> = System.getenv()): String? =
            env[CLIENT_ID_SETTING]?.trim()?.takeIf { it.isNotEmpty() }
    }
}
