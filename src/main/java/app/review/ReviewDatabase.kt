package app.review

import com.altatix.sqlite.SqliteDatabase

/** The review database: its schema version, its tables and its name. */
object ReviewDatabase {
    /**
     * The first argument, 4, is the schema version. It is passed with the tables and the database
     * name "codereview".
     */
    val schema = SqliteDatabase.Schema(
        4,
        listOf(
            ReviewDraftsTable,
            DraftCommentsTable,
            DraftHistoryTable,
            ReviewRulesTable,
            RepoRulesTable,
            ReviewRunTable,
            HealthScanTable,
            ScanCountsTable,
            BaselineCountsTable,
            StoredVerdictsTable,
            ReviewGoalTable,
        ),
        name = "codereview",
    )
}
