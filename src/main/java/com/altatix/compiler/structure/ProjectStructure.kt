package com.altatix.compiler.structure

import com.altatix.client.response.DependencyTreeResponse
import com.altatix.client.response.ServerSyncHistoryResponse
import com.altatix.client.response.StructureResponse
import com.altatix.client.response.StructureTreeResponse
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/** The project structure: listing, trees, dependencies, syncs and installs. */
interface ProjectStructure {

    /** Structure of the project at [root]. */
    suspend fun list(root: Path, files: List<String>): StructureResponse?

    /** Tree of the item [id]. */
    suspend fun tree(root: Path, files: List<String>, id: String): StructureTreeResponse?

    /** Dependencies of [id] in the given [graph]. */
    suspend fun dependencies(
        root: Path,
        files: List<String>,
        id: String,
        graph: String,
    ): DependencyTreeResponse?

    /** Emits when the structure changes. */
    fun changes(): Flow<Unit>

    /** Sync [id] and return the resulting structure. */
    suspend fun sync(root: Path, files: List<String>, id: String): StructureResponse?

    /** The history of server syncs. */
    suspend fun serverSyncs(root: Path, files: List<String>): List<ServerSyncHistoryResponse>?

    /** Install [language], optionally for [project], and return the resulting structure. */
    suspend fun install(
        root: Path,
        files: List<String>,
        language: String,
        project: String?,
    ): StructureResponse?
}
