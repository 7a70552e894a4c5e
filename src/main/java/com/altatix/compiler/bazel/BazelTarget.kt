package com.altatix.compiler.bazel

/** One Bazel target and the verb that handles it. */
data class BazelTarget(
    val pkg: String,
    val name: String,
    val kind: String,
    val file: String?,
    val line: Int?,
) {
    /** The target's label. */
    val label: String get() = BazelWorkspaces.label(pkg, name)

    // Test rules end in _test; test_suite groups them.
    val test: Boolean get() {
        // Only the segment after the last dot counts, e.g. "x.java_test" gives "java_test".
        val rule = kind.substringAfterLast('.')
        return rule.endsWith("_test") || rule == "test_suite"
    }

    val binary: Boolean get() = kind.substringAfterLast('.').endsWith("_binary")
    /**
     * Test is checked before binary, and any other kind is built.
     */
    val verb: String get() = if (test) "test" else if (binary) "run" else "build"
}
