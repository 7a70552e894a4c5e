package com.altatix.sqlite

import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.sqlite.SQLiteConfig
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * One SQLite file opened through Exposed. [read] and [write] block the calling thread; writes are
 * taken one at a time, since SQLite has a single writer.
 */
class SqliteDatabase private constructor(private val db: Database) : AutoCloseable {
    private val writer = ReentrantLock()

    @Volatile
    private var closed = false

    fun <T> read(block: JdbcTransaction.() -> T): T {
        check(!closed) { "The database is closed." }
        return transaction(db, readOnly = true) { block() }
    }

    fun <T> write(block: JdbcTransaction.() -> T): T = writer.withLock {
        check(!closed) { "The database is closed." }
        transaction(db) { block() }
    }

    /** Closing twice does nothing. */
    override fun close() {
        if (closed) return
        closed = true
        TransactionManager.closeAndUnregister(db)
    }

    /** The tables a file holds at [version]; [name] labels the file in errors. */
    data class Schema(val version: Int, val tables: List<Table>, val name: String)

    companion object {
        /**
         * Opens the file at [path], creating it and its folder when missing, and creates the
         * schema's missing tables. A file written by a newer schema is refused.
         */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val url = "jdbc:sqlite:${path.toAbsolutePath()}"
            val config = SQLiteConfig().apply {
                // Several stores may open the same file: readers go on while one writes, and a busy
                // writer is waited for.
                setJournalMode(SQLiteConfig.JournalMode.WAL)
                setBusyTimeout(10_000)
                // Lets a read transaction be marked read-only after the connection is open.
                setExplicitReadOnly(true)
            }
            val db = Database.connect({ config.createConnection(url) })
            val database = SqliteDatabase(db)
            try {
                database.write {
                    val found = exec("PRAGMA user_version") { if (it.next()) it.getInt(1) else 0 } ?: 0
                    check(found <= schema.version) {
                        "The ${schema.name} database at $path is from a newer version ($found, this one reads ${schema.version})."
                    }
                    SchemaUtils.create(*schema.tables.toTypedArray())
                    // PRAGMA takes no bound parameters; the version is an Int.
                    if (found != schema.version) exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
                }
            } catch (error: Exception) {
                database.close()
                throw error
            }
            return database
        }
    }
}
