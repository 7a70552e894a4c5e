/*
 * Opens the compiler's SQLite file, compiler.db, inside the given data directory with one schema
 * covering all its tables.
 */
package com.altatix.compiler.store

import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path

object CompilerDatabase {
    /**
     * The six tables share version 1 and the name compiler in one Schema.
     */
    fun open(dataDir: Path): SqliteDatabase =
        SqliteDatabase.open(
            dataDir.resolve("compiler.db"),
            SqliteDatabase.Schema(
                version = 1,
                tables =
                    listOf(
                        BuildTable,
                        MeasureTable,
                        SyncTable,
                        ChoiceTable,
                        ServerSyncTable,
                        GraphTable,
                    ),
                name = "compiler",
            ),
        )
}
