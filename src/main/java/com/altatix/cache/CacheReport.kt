package com.altatix.cache

/** A snapshot of one in-memory cache: its size, its counters and what keeps an entry alive. */
data class CacheReport(
    val name: String,
    val lifetime: String,
    val entries: Int,
    val hits: Long,
    val misses: Long,
    val failures: Long,
    val keptBy: String,
)
