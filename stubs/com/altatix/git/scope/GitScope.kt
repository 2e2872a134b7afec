// Stands in for the maker's com.altatix.git.scope module (no registry serves it): the git parts of
// a folder.
package com.altatix.git.scope

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * The git repositories that make up the folder [root]: the repository [root] is in, or, when it is
 * in none, the repositories directly below it. Each [Part] is one repository's work tree.
 */
class GitScope(
    val root: Path,
    val parts: List<Part>,
) {
    /** One repository: its work tree [folder], and [dir], that folder relative to the root ("" for the root). */
    class Part(
        val folder: Path,
        val dir: String,
    )

    companion object {
        /** The git parts of [root]; null when neither it nor a folder directly below it is in a git work tree. */
        fun of(root: Path): GitScope? {
            val base = root.toAbsolutePath().normalize()
            workTreeOf(base)?.let { top -> return GitScope(base, listOf(Part(top, ""))) }
            if (!base.isDirectory()) return null
            val parts = base.listDirectoryEntries()
                .filter { it.isDirectory() && Files.exists(it.resolve(".git")) }
                .sortedBy { it.name }
                .map { Part(it, it.name) }
            return if (parts.isEmpty()) null else GitScope(base, parts)
        }

        /** The work tree holding [folder]: the nearest folder at or above it with a `.git` entry. */
        private fun workTreeOf(folder: Path): Path? {
            var current: Path? = folder
            while (current != null) {
                if (Files.exists(current.resolve(".git"))) return current
                current = current.parent
            }
            return null
        }
    }
}
