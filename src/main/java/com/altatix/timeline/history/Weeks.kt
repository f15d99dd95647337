/*
 * Groups a git history's commits into calendar weeks that start on Sunday in the given time zone,
 * and builds timeline records from them. The constructor reverses the history and indexes commit
 * positions by week start. Every other method uses those positions, called ci, as commit ids. The
 * week method builds aggregate headers and fills each day through commit, while changes returns
 * the per-file detail separately.
 */
package com.altatix.timeline.history

import com.altatix.client.timeline.TimelineAuthor
import com.altatix.client.timeline.TimelineChange
import com.altatix.client.timeline.TimelineCommit
import com.altatix.client.timeline.TimelineCommitChanges
import com.altatix.client.timeline.TimelineDay
import com.altatix.client.timeline.TimelineWeek
import com.altatix.client.timeline.TimelineWeekChanges
import com.altatix.git.GitCommit
import com.altatix.git.GitHistory
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * Week-grouping logic over a single [GitHistory]: days, authors and areas per week.
 * [zone] decides which calendar day a commit belongs to.
 */
class Weeks(history: GitHistory, private val zone: ZoneId) {

    /**
     * toList copies the reversed view into a list of its own, so each position stays a fixed ci.
     */
    val commits: List<GitCommit> = history.commits.asReversed().toList() // chronological
    /**
     * groupBy keeps encounter order, so each week's index list is ascending. toSortedMap orders
     * the weeks by date.
     */
    private val byWeek: Map<LocalDate, List<Int>> =
        commits.indices.groupBy { startOf(day(commits[it].time)) }.toSortedMap() // week-start (Sun) → ci

    private fun day(time: Long): LocalDate =
        Instant.ofEpochMilli(time).atZone(zone).toLocalDate()

    /**
     * A Wednesday maps back three days to the preceding Sunday, and a Sunday maps to itself.
     */
    fun startOf(date: LocalDate): LocalDate = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))

    /** Week-start dates, oldest first. */
    val starts: List<LocalDate> get() = byWeek.keys.toList()

    /**
     * A date that is not a known week start, including any non-Sunday, yields an empty list.
     */
    fun indexes(start: LocalDate): List<Int> = byWeek[start].orEmpty()

    /** Header/aggregate only — no per-file changes. */
    fun week(start: LocalDate, headline: String? = null): TimelineWeek {
        val at = indexes(start)
        val byDay = at.groupBy { day(commits[it].time) }
        // Always produces seven days, including days with no commits, each keyed by its ISO date
        // string.
        val days = (0L..6L).map { off ->
            val d = start.plusDays(off)
            TimelineDay(d.toString(), byDay[d].orEmpty().map(::commit))
        }
        // Authors are grouped by exact name string. Each area is a touched file's parent
        // directory, so "src/a/b.kt" counts toward "src/a", and root-level files count as
        // "(root)". The stable sort keeps first-seen order among equal counts.
        val authors = at.groupBy { commits[it].author }.map { (n, ix) ->
            val areas = ix
                .flatMap { commits[it].files }
                .map { it.path.substringBeforeLast('/', "(root)") }
                .groupingBy { it }
                .eachCount()
                .entries
                .sortedByDescending { it.value }
                .take(AREAS)
                .map { it.key }
            TimelineAuthor(
                name = n,
                commits = ix.size,
                added = ix.sumOf { commits[it].added },
                removed = ix.sumOf { commits[it].removed },
                areas = areas,
            )
        }.sortedWith(compareByDescending<TimelineAuthor> { it.commits }.thenBy { it.name })
        // firstIndex and lastIndex fall back to 0 for a week with no commits. filesTouched counts
        // distinct paths across all of the week's commits.
        return TimelineWeek(
            weekStart = start.toString(),
            weekEnd = start.plusDays(6).toString(),
            days = days,
            commits = at.size,
            added = at.sumOf { commits[it].added },
            removed = at.sumOf { commits[it].removed },
            authors = authors,
            firstIndex = at.minOrNull() ?: 0,
            lastIndex = at.maxOrNull() ?: 0,
            headline = headline,
            filesTouched = at.flatMap { commits[it].files.map { f -> f.path } }.toSet().size,
        )
    }

    /** Per-commit file list for the week starting at [start]. */
    fun changes(start: LocalDate) = TimelineWeekChanges(
        weekStart = start.toString(),
        commits = indexes(start).map { ci ->
            TimelineCommitChanges(
                ci = ci,
                sha = commits[ci].sha,
                files = commits[ci].files.map {
                    TimelineChange(
                        path = it.path,
                        status = it.status,
                        added = it.added,
                        removed = it.removed,
                        oldPath = it.oldPath,
                    )
                },
            )
        },
    )

    /** Commit metadata with a file count instead of the file list (see [changes]). */
    fun commit(ci: Int): TimelineCommit {
        val c = commits[ci]
        return TimelineCommit(
            ci = ci, sha = c.sha, time = c.time, author = c.author, subject = c.subject,
            files = c.files.size, added = c.added, removed = c.removed, merge = c.merge,
        )
    }

    companion object {
        const val AREAS = 3 // top-N directories per author
    }
}
