package com.altatix.compiler.structure.panel

/** One crate of a Cargo project with its targets. */
internal data class CargoCrate(
    val name: String,
    /** The crate's directory. */
    val dir: String,
    /** The crate's `Cargo.toml`. */
    val manifest: String,
    val targets: List<CargoTarget>,
)
