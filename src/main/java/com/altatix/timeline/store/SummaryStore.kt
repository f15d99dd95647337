package com.altatix.timeline.store

import com.altatix.cache.DiskCache
import com.altatix.client.timeline.WeekSummary
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** Week summaries by root and key: in memory, and on disk where a [space] is given. */
class SummaryStore(private val space: Path?) {
    private val kept = ConcurrentHashMap<String, WeekSummary>()

    fun get(root: String, key: String): WeekSummary? =
        kept["$root|$key"] ?: space?.let { DiskCache.read<WeekSummary>(it, "$root|$key") }?.also { kept["$root|$key"] = it }

    /** The summaries found among [keys], by key. */
    fun getAll(root: String, keys: Collection<String>): Map<String, WeekSummary> =
        keys.mapNotNull { key -> get(root, key)?.let { key to it } }.toMap()

    fun put(root: String, key: String, summary: WeekSummary) {
        kept["$root|$key"] = summary
        space?.let { DiskCache.write(it, "$root|$key", summary) }
    }

    companion object {
        /** The week starting at [start] with commits [shas]: a week whose commits change gets a new key. */
        fun key(start: String, shas: List<String>): String = "$start-" + DiskCache.hash(shas.joinToString(",")).take(12)

        fun space(disk: DiskCache): Path = disk.space("summaries")
    }
}
