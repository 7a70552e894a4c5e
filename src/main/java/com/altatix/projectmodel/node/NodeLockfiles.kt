package com.altatix.projectmodel.node

/** The lockfiles of the Node package managers. */
object NodeLockfiles {
    val NAMES: List<String> = listOf(
        "package-lock.json", "npm-shrinkwrap.json", "pnpm-lock.yaml", "yarn.lock", "bun.lock", "bun.lockb",
    )

    /** The manager that writes the lockfile [name], or null for another file. */
    internal fun manager(name: String): String? = when (name) {
        "package-lock.json", "npm-shrinkwrap.json" -> "npm"
        "pnpm-lock.yaml" -> "pnpm"
        "yarn.lock" -> "yarn"
        "bun.lock", "bun.lockb" -> "bun"
        else -> null
    }
}
