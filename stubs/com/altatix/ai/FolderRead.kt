// Stands in for the maker's com.altatix.ai module (no registry serves it): one thing an in-folder
// agent did, as it reports it.
package com.altatix.ai

/**
 * One step of an in-folder agent: its [kind] ("said", "search", "file", "list" or "command") and
 * its [text] (what it said, the query, the path or the command line).
 */
data class FolderRead(
    val kind: String,
    val text: String,
)
