package app.review

/**
 * Returns just the files of the tree fetched on each call.
 */
internal class FetchFilesLambda(
    private val service: Workspace,
) {
    suspend fun fetchFiles(): List<String> = service.fetchTree().files
}
