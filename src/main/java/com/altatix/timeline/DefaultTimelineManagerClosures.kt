/*
 * Holds the small function objects the timeline manager hands to other parts: a wall clock, the
 * loader that reads a branch's commits, the step that cuts one history into weeks and a replay,
 * and a job that writes one week's summary. Each reads what it needs from the manager given to it,
 * such as its notifier, zone and writing entries, and keeps no state beyond its constructor
 * arguments.
 */
package com.altatix.timeline

import com.altatix.client.timeline.WeekSummary
import com.altatix.git.GitCommit
import com.altatix.git.GitHistory
import com.altatix.git.GitRepository
import com.altatix.notification.Link
import com.altatix.notification.Work
import com.altatix.timeline.agent.Chronicler
import com.altatix.timeline.history.Replay
import com.altatix.timeline.history.Weeks
import java.nio.file.Path
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The manager's clock: the time now, in epoch milliseconds. */
object SystemClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

/** Loads a branch's commits through git, told to the [manager]'s notifier. */
internal class HistoryLoader(
    private val manager: DefaultTimelineManager,
) : suspend (Path, String?) -> List<GitCommit> {
    override suspend fun invoke(folder: Path, branch: String?): List<GitCommit> {
        val told = manager.notifier.begin(
            Work("timeline-history", "History of ${folder.fileName}", folder.toString(), Link.map()),
        )
        try {
            // Git runs on the IO dispatcher and interruptibly, so cancelling the caller stops the
            // blocking read of git's output, and the repository is closed after its one command.
            val commits = runInterruptible(Dispatchers.IO) { GitRepository(folder).use { it.commits(branch) } }
            told.done("${commits.size} commits")
            return commits
        } catch (e: Exception) {
            // The failure is reported with its message, or the exception's class name where there
            // is none, then rethrown so whoever awaits this load fails too instead of getting an
            // empty list.
            told.failed(e.message ?: e::class.simpleName.orEmpty())
            throw e
        }
    }
}

/** Cuts one head's history, [under] the open folder, into weeks and a replay. */
internal class WeekCutter(
    private val under: GitHistory,
    private val manager: DefaultTimelineManager,
    private val root: Path,
    private val dir: String,
) : suspend (CoroutineScope) -> DefaultTimelineManager.Read {
    override suspend fun invoke(scope: CoroutineScope): DefaultTimelineManager.Read {
        // Weeks are cut in the manager's zone, so a commit near midnight can land in a different
        // week under another zone; the replay is built from the commits Weeks kept.
        val weeks = Weeks(under, manager.zone)
        return DefaultTimelineManager.Read(root.toString(), dir, under.head, under, weeks, Replay(weeks.commits))
    }
}

/** Writes one week, and lets the next ask write it again however this ends. */
internal class WeekWriteJob(
    private val manager: DefaultTimelineManager,
    private val read: DefaultTimelineManager.Read,
    private val at: LocalDate,
    private val key: String,
    private val agent: Chronicler,
    private val id: String,
) : suspend (CoroutineScope) -> WeekSummary {
    override suspend fun invoke(scope: CoroutineScope): WeekSummary =
        try {
            manager.writeWeek(read, at, key, agent)
        } finally {
            // This runs on success, failure and cancellation alike, so the id never stays marked
            // as writing.
            manager.writing.remove(id)
        }
}
