package com.altatix.runner.toolchain

import java.nio.file.Path
import java.security.MessageDigest

/** Where Xcode keeps what it builds for a project. */
object XcodeDerivedData {
    /**
     * `~/Library/Developer/Xcode/DerivedData/<base>-<hash>`: the hash spells the MD5 of the project's
     * absolute [path] in 28 letters, each half of the digest as a big-endian number in base 26.
     */
    fun of(base: String, path: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(path.toByteArray(Charsets.UTF_8))
        fun letters(from: Int): String {
            var value = (0 until 8).fold(0L) { sum, index -> (sum shl 8) or (digest[from + index].toLong() and 0xff) }
            val out = CharArray(14)
            for (index in 13 downTo 0) {
                out[index] = 'a' + java.lang.Long.remainderUnsigned(value, 26).toInt()
                value = java.lang.Long.divideUnsigned(value, 26)
            }
            return String(out)
        }
        val home = Path.of(System.getProperty("user.home"))
        return home.resolve("Library/Developer/Xcode/DerivedData/$base-${letters(0)}${letters(8)}").toString()
    }
}
