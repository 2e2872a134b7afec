package app.review

import org.jetbrains.exposed.v1.core.Table

/**
 * One review goal, keyed by [id]. [file] and [dueAt] are nullable.
 */
object ReviewGoalTable : Table("review_goals") {
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024)
    /**
     * GoalStore matches null with IS NULL, so saveGoal keeps at most one null-file goal per
     * workspace.
     */
    val file = varchar("file", 1024).nullable()
    val target = double("target")
    val dueAt = long("due_at").nullable()
    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
