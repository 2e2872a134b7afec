/*
 * Builds one Goal from a GoalRequest for the workspace repo and saves it in the GoalStore, with a
 * fresh random id and the service clock as its creation time.
 */
package app.review

import com.altatix.client.request.GoalRequest
import com.altatix.codereview.health.store.Goal
import java.util.UUID

/** Saves one goal for the folder; a blank file makes it a goal for the whole project. */
internal class GoalSaveTask(
    private val goals: GoalStore,
    private val request: GoalRequest,
    private val repo: String,
    private val service: ReviewHealthService,
) {
    /**
     * A null or blank file becomes null; target and dueAt pass through unchecked.
     */
    fun run() {
        goals.saveGoal(
            Goal(
                id = UUID.randomUUID().toString(),
                workspace = repo,
                file = request.file?.takeIf { it.isNotBlank() },
                target = request.target,
                dueAt = request.dueAt,
                createdAt = service.clock(),
            ),
        )
    }
}
