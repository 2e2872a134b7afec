package com.altatix.codereview.health.store

/**
 * A declared health target, optionally with a due time.
 */
data class Goal(
    val id: String,
    val workspace: String,
    val file: String?,
    val target: Double,
    val dueAt: Long?,
    val createdAt: Long,
) {
    // A goal stays open until its due time has passed.
    fun status(score: Double?, now: Long): GoalStatus =
        when {
            // Without dueAt a goal never closes. Hitting the target early still reports OPEN.
            dueAt == null || now <= dueAt -> GoalStatus.OPEN
            // After the due time, a null score counts as MISSED.
            score != null && score >= target -> GoalStatus.MET
            else -> GoalStatus.MISSED
        }
}
