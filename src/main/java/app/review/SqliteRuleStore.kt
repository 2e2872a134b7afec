/*
 * Keeps review rules in SQLite through Exposed, with reads inside db.read and writes inside
 * db.write. Listing selects one workspace's rows ordered by creation time and turns each stored
 * paths text back into a list. Saving first updates the row matched by workspace and rule id, and
 * inserts only when nothing matched. Deleting uses the same workspace and id pair.
 */
package app.review

import com.altatix.codereview.rule.ReviewRule
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

// Review rules kept as rows of ReviewRulesTable, one list per workspace folder.
// A rule's trigger paths are stored as newline-separated lines.
class SqliteRuleStore(private val db: SqliteDatabase) : ReviewRuleStore {

    override fun listRules(workspace: String): List<ReviewRule> =
        db.read { selectRules(workspace, it) }

    override fun saveRule(workspace: String, rule: ReviewRule) {
        db.write { upsertRule(workspace, rule, it) }
    }

    /**
     * Deletes the rule's row; returns true only when a row was removed.
     */
    override fun deleteRule(workspace: String, ruleId: String): Boolean =
        db.write { deleteMatching(workspace, ruleId, it) }

    // Scoped by workspace: one rule list per project folder, not one for the whole install.
    private fun workspaceCondition(workspace: String): Op<Boolean> =
        ReviewRulesTable.workspaceColumn eq workspace

    private fun selectRules(workspace: String, transaction: JdbcTransaction): List<ReviewRule> {
        // Rows come back oldest first. Blank lines are dropped when the paths are split, so a rule
        // saved with no paths reads back as an empty list rather than one empty string.
        return ReviewRulesTable
            .selectAll()
            .where { workspaceCondition(workspace) }
            .orderBy(ReviewRulesTable.createdAtColumn)
            .map { row ->
                ReviewRule(
                    id = row[ReviewRulesTable.idColumn],
                    title = row[ReviewRulesTable.titleColumn],
                    text = row[ReviewRulesTable.textColumn],
                    paths = row[ReviewRulesTable.pathsColumn]
                        .lines()
                        .filter { it.isNotBlank() },
                    enabled = row[ReviewRulesTable.enabledColumn],
                )
            }
    }

    // Updates the rule in place; inserts it only when no row matched.
    private fun upsertRule(workspace: String, rule: ReviewRule, transaction: JdbcTransaction) {
        // The match needs both workspace and id, so saving never touches a rule with the same id
        // in another workspace.
        val match = ReviewRulesTable.workspaceColumn eq workspace and (ReviewRulesTable.idColumn eq rule.id)
        val updated = ReviewRulesTable.update({ match }) { row ->
            row[ReviewRulesTable.titleColumn] = rule.title
            row[ReviewRulesTable.textColumn] = rule.text
            row[ReviewRulesTable.pathsColumn] = rule.paths.joinToString("\n")
            row[ReviewRulesTable.enabledColumn] = rule.enabled
        }
        // update returns the number of rows it changed, and zero means this workspace has no row
        // with this id yet.
        if (updated == 0) {
            ReviewRulesTable.insert { row ->
                row[ReviewRulesTable.idColumn] = rule.id
                row[ReviewRulesTable.workspaceColumn] = workspace
                row[ReviewRulesTable.titleColumn] = rule.title
                row[ReviewRulesTable.textColumn] = rule.text
                row[ReviewRulesTable.pathsColumn] = rule.paths.joinToString("\n")
                row[ReviewRulesTable.enabledColumn] = rule.enabled
                // This is set only on insert, so editing a rule keeps its original place in
                // listRules order.
                row[ReviewRulesTable.createdAtColumn] = System.currentTimeMillis()
            }
        }
    }

    private fun deleteMatching(workspace: String, ruleId: String, transaction: JdbcTransaction): Boolean {
        val removed = ReviewRulesTable.deleteWhere {
            workspaceColumn eq workspace and (idColumn eq ruleId)
        }
        // An unknown id, or an id from another workspace, deletes nothing, so this returns false.
        return removed > 0
    }
}
