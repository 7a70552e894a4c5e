package com.altatix.projectmodel

import java.io.StringReader
import java.util.Properties

/** Values read from Java properties files. */
object PropertiesFile {
    /**
     * The distribution named by `distributionUrl` in a gradle-wrapper.properties text: its last path
     * segment without ".zip" and without [prefix] ("…/gradle-8.5-bin.zip" gives "8.5-bin").
     */
    fun distribution(text: String, prefix: String): String? {
        val properties = Properties()
        runCatching { properties.load(StringReader(text)) }.getOrElse { return null }
        val url = properties.getProperty("distributionUrl")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val name = url.substringAfterLast('/').removeSuffix(".zip")
        return if (name.startsWith(prefix)) name.removePrefix(prefix).takeIf { it.isNotEmpty() } else null
    }
}
