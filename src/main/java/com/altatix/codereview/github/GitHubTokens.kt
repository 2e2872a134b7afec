package com.altatix.codereview.github

import app.review.ExecutableFinder
import app.review.ProcessOptions
import app.review.ProcessRunner
import com.altatix.client.Json
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlin.time.Duration.Companion.seconds

/**
 * GitHub auth, in the order we try it:
 *  1. a token saved by sign-in (a `chmod 600` JSON file),
 *  2. `GITHUB_TOKEN` / `GH_TOKEN` environment variables,
 *  3. the GitHub CLI's `gh auth token`, if installed and already signed in.
 */
class GitHubTokens(
    private val file: Path,
    private val env: Map<String, String> = System.getenv(),
    private val ghCli: (host: String) -> String? = Companion::readGhToken,
) {
    data class Token(val value: String, val source: String, val saved: Boolean)
    private data class Saved(val token: String? = null, val host: String? = null, val login: String? = null)

    fun findToken(host: String): Token? {
        loadSaved(host)?.let {
            // The !! holds because loadSaved drops sign-ins with a blank token.
            return Token(it.token!!, it.login?.let { login -> "your GitHub sign-in (@$login)" } ?: "saved in this app", saved = true)
        }
        /**
         * Blank variables are skipped, and GITHUB_TOKEN wins over GH_TOKEN.
         */
        tokenEnvVars.firstOrNull { !env[it].isNullOrBlank() }?.let {
            return Token(env.getValue(it).trim(), it, saved = false)
        }
        return ghCli(host)?.let { Token(it, "the GitHub CLI (gh)", saved = false) }
    }

    /** The saved sign-in, if it has a token and was made for [host] (or for no host in particular). */
    private fun loadSaved(host: String): Saved? = runCatching {
        // A missing, unreadable or malformed file gives null, so lookup falls through to the
        // environment.
        if (!Files.isRegularFile(file)) null else Json.mapper.readValue(Files.readString(file), Saved::class.java)
    }.getOrNull()?.takeIf { !it.token.isNullOrBlank() && (it.host == null || it.host.equals(host, ignoreCase = true)) }

    /** The host stored with the saved sign-in, if any. */
    fun savedHost(): String? = runCatching {
        if (!Files.isRegularFile(file)) null else Json.mapper.readValue(Files.readString(file), Saved::class.java).host
    }.getOrNull()

    /** Writes the token to our file, readable by the current user only. */
    fun save(token: String, host: String?, login: String?) {
        Files.createDirectories(file.parent)
        val temporary = file.resolveSibling(file.fileName.toString() + ".tmp")
        // A leftover temporary file from an interrupted save would make createFile fail.
        Files.deleteIfExists(temporary)
        runCatching {
            // The file gets owner-only permissions when it is created, before the token is
            // written, so the token is never readable by others.
            Files.createFile(temporary, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        }.onFailure { Files.createFile(temporary) }
        Files.writeString(temporary, Json.write(Saved(token, host, login)))
        // The atomic rename means a reader sees either the old file or the complete new one, never
        // a partly written token.
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun clear() {
        Files.deleteIfExists(file)
    }

    companion object {
        private val tokenEnvVars = listOf("GITHUB_TOKEN", "GH_TOKEN")

        fun readGhToken(host: String): String? {
            val gh = ExecutableFinder.findExecutable("gh") ?: return null
            return runCatching {
                val result = ProcessRunner.run(
                    ProcessOptions(),
                    ProcessSpec(listOf(gh.toString(), "auth", "token", "--hostname", host)),
                    5.seconds,
                )
                // Output containing whitespace, such as a multi-line message, is rejected; only a
                // single word counts as a token.
                result.output.trim().takeIf { result.ok && it.isNotEmpty() && it.none(Char::isWhitespace) }
            }.getOrNull()
        }
    }
}
