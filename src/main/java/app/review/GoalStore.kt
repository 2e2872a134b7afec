/*
 * Stores review goals in SQLite through Exposed. saveGoal deletes any goal with the same workspace
 * and file and inserts the new one inside a single database.write block, and listGoals reads a
 * workspace's goals back in creation order. A goal with a null file has its own slot, matched by
 * an IS NULL test rather than by equality.
 */
package app.review

import com.altatix.codereview.health.store.Goal
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * SQLite-backed store for review goals, kept in the one project database
 * through Exposed.
 */
class GoalStore(
    private val database: SqliteDatabase,
) {
    /** Saves [goal], replacing any stored goal for the same workspace and file. */
    fun saveGoal(goal: Goal) {
        database.write {
            // Deleting first means that saving a goal for a stored workspace and file replaces it
            // instead of adding a second row.
            ReviewGoalTable.deleteWhere {
                goalMatches(goal)
            }
            ReviewGoalTable.insert {
                it.writeGoalRow(goal, this)
            }
        }
    }

    /** This workspace's goals, oldest first. */
    fun listGoals(workspace: String): List<Goal> =
        database.read {
            // Rows are sorted by createdAt ascending, and every goal of the workspace is returned,
            // whatever its file.
            ReviewGoalTable
                .selectAll()
                .where {
                    goalWorkspaceMatches(workspace)
                }.orderBy(ReviewGoalTable.createdAt, SortOrder.ASC)
                .map {
                    Goal(
                        it[ReviewGoalTable.id],
                        it[ReviewGoalTable.workspace],
                        it[ReviewGoalTable.file],
                        it[ReviewGoalTable.target],
                        it[ReviewGoalTable.dueAt],
                        it[ReviewGoalTable.createdAt],
                    )
                }
        }

    /**
     * A null file needs isNull() because an SQL equality against NULL is never true; with
     * goal.file null, only this workspace's rows whose file is also NULL match.
     */
    private fun goalMatches(goal: Goal): Op<Boolean> =
        (ReviewGoalTable.workspace eq goal.workspace) and
            (goal.file?.let { ReviewGoalTable.file eq it } ?: ReviewGoalTable.file.isNull())

    private fun InsertStatement<Number>.writeGoalRow(
        goal: Goal,
        table: ReviewGoalTable,
    ) {
        // The row keeps the goal's own id, so the primary key comes from the caller, not from this
        // store.
        this[ReviewGoalTable.id] = goal.id
        this[ReviewGoalTable.workspace] = goal.workspace
        this[ReviewGoalTable.file] = goal.file
        this[ReviewGoalTable.target] = goal.target
        this[ReviewGoalTable.dueAt] = goal.dueAt
        this[ReviewGoalTable.createdAt] = goal.createdAt
    }

    private fun goalWorkspaceMatches(workspace: String): Op<Boolean> = ReviewGoalTable.workspace eq workspace
}
