/*
 * Fetches the tree anew on every call and returns only its file list.
 */
package app.review

/**
 * Returns just the files of the tree fetched on each call.
 */
internal class WorkspaceFileLister(
    private val workspace: Workspace,
) {
    suspend fun fetchFiles(): List<String> = workspace.fetchTree().files
}
