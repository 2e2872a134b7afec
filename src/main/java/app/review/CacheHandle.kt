/*
 * Stores byte values on disk under the cache directory, one file per scope and name. fileOf turns
 * the scope into a folder named by the first 32 characters of its fingerprint, and names the file
 * after the name with .json appended. put writes a temporary file in that folder and moves it into
 * place atomically. get returns null for a missing or unreadable file.
 */
package app.review

import com.altatix.codereview.health.ScoreTable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * A disk store in one cache [directory]: byte values kept per scope and name, one file each, in a
 * folder named by a digest of the scope.
 */
class CacheHandle(val directory: Path) : com.altatix.cache.DiskStore {
    /** The value kept for [scope] and [name], or null when none is kept or it cannot be read. */
    override fun get(scope: String, name: String): ByteArray? {
        val file = fileOf(scope, name)
        return if (Files.isRegularFile(file)) runCatching { Files.readAllBytes(file) }.getOrNull() else null
    }

    /** Keeps [bytes] for [scope] and [name]; a reader sees the old value or the whole new one. */
    override fun put(scope: String, name: String, bytes: ByteArray) {
        val file = fileOf(scope, name)
        Files.createDirectories(file.parent)
        // The temporary file sits in the target folder so the atomic move stays within one file
        // system.
        val temporary = Files.createTempFile(file.parent, name, ".tmp")
        Files.write(temporary, bytes)
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun fileOf(scope: String, name: String): Path {
        val digest = ScoreTable.fingerprint(scope).take(32)
        return directory.resolve(digest).resolve("$name.json")
    }
}
