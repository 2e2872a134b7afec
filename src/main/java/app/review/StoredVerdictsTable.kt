/*
 * Defines the stored_verdicts table, with one row per finding id holding its workspace, rule, real
 * flag and judgement time.
 */
package app.review

import org.jetbrains.exposed.v1.core.Table

/**
 * Persisted per-finding verdicts (see [VerdictStore]).
 */
object StoredVerdictsTable : Table("stored_verdicts") {
    val id = varchar("id", 40)
    val workspace = varchar("workspace", 1024)
    val rule = varchar("rule", 200)
    val real = bool("real")
    val judgedAt = long("judged_at")

    override val primaryKey = PrimaryKey(id)
}
