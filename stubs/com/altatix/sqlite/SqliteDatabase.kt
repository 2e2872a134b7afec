// Stands in for the maker's com.altatix.sqlite module (no registry serves it): one SQLite file
// opened through sqlite-jdbc and Exposed, its schema's tables created, and read and write
// transactions for the stores.
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteDataSource

/**
 * One SQLite database file. The block of [read] and [write] runs inside an Exposed JDBC
 * transaction bound to the current thread; it gets that transaction both as its receiver and as
 * its argument, so `{ this }`, `{ it }` and `{ tx -> }` bodies all fit.
 */
class SqliteDatabase private constructor(
    val path: Path,
    val schema: Schema,
    private val database: Database,
) {
    /** Writers in this process take turns, so SQLite never answers a writer with "busy". */
    private val writeLock = ReentrantLock()

    fun <T> read(block: JdbcTransaction.(JdbcTransaction) -> T): T =
        transaction(database, Connection.TRANSACTION_SERIALIZABLE) { block(this, this) }

    fun <T> write(block: JdbcTransaction.(JdbcTransaction) -> T): T =
        writeLock.withLock {
            transaction(database, Connection.TRANSACTION_SERIALIZABLE) { block(this, this) }
        }

    /** A schema: its [version] (kept in SQLite's `user_version`), its [tables] and its [name]. */
    class Schema(
        val version: Int,
        val tables: List<Table>,
        val name: String,
    )

    companion object {
        /**
         * Opens (or creates) the SQLite file at [path] and brings it to [schema]: missing tables
         * are created and missing columns added, then the schema version is recorded.
         */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val config = SQLiteConfig().apply {
                setBusyTimeout(10_000)
                setJournalMode(SQLiteConfig.JournalMode.WAL)
                enforceForeignKeys(true)
            }
            val source = SQLiteDataSource(config).apply { url = "jdbc:sqlite:${path.toAbsolutePath()}" }
            val database = Database.connect(source)
            val opened = SqliteDatabase(path, schema, database)
            opened.write {
                val tables = schema.tables.toTypedArray()
                SchemaUtils.create(*tables)
                for (statement in SchemaUtils.addMissingColumnsStatements(*tables)) exec(statement)
                exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.UPDATE)
            }
            return opened
        }
    }
}
