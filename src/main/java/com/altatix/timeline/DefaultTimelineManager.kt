/*
 * Answers timeline queries for the open folder by finding its Git directory and default branch,
 * loading that branch's history through a GitHistoryCache, and turning it into a Read of weeks and
 * a replay. Every public query starts from read(), which keeps one walk per root keyed by the
 * current head. summary() returns a stored week summary or, when asked to write, runs the
 * chronicler once per week through the shared writing map. While a week is written, its progress
 * is published on the live flow and reported through the notifier; close() cancels the scope that
 * runs both walks and writes.
 */
package com.altatix.timeline

import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.client.timeline.TimelineResponse
import com.altatix.client.timeline.TimelineTree
import com.altatix.client.timeline.TimelineWeekChanges
import com.altatix.client.timeline.WeekProgress
import com.altatix.client.timeline.WeekSummary
import com.altatix.codemap.CodeMapManager
import com.altatix.dashboard.store.DiskCommitStore
import com.altatix.git.GitCommitStore
import com.altatix.git.GitHistory
import com.altatix.git.GitHistoryCache
import com.altatix.git.GitRepository
import com.altatix.git.GitScopes
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.timeline.agent.ChroniclePrompt
import com.altatix.timeline.agent.Chronicler
import com.altatix.timeline.agent.SummaryChecker
import com.altatix.timeline.history.Replay
import com.altatix.timeline.history.Weeks
import com.altatix.timeline.store.SummaryStore
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The default [TimelineManager]: read each folder's branch history from the
 * work tree's Git, cut commits into weeks, and give an agent one week at a time
 * to summarise.
 */
class DefaultTimelineManager(
    internal val workspace: WorkspaceManager,
    private val codemap: CodeMapManager,
    private val chronicler: Chronicler?,
    internal val notifier: Notifier = Notifier.NONE,
    disk: DiskCache? = null,
    registry: CacheRegistry? = null,
    private val clock: () -> Long = SystemClock,
    internal val zone: ZoneId = ZoneId.systemDefault(),
    /**
     * The [GitHistoryCache] to read from, shared across managers; or `null` to
     * build a private one.
     */
    sharedHistories: GitHistoryCache? = null,
    /** Finds the Git folders under each root. */
    private val scopes: GitScopes = GitScopes(),
) : TimelineManager, AutoCloseable {

    /**
     * One walk's result: the workspace root, the Git folder relative to it, the head it was read
     * at, and the history cut into weeks with a replay of its trees.
     */
    internal class Read(
        val root: String,
        val dir: String,
        val head: String?,
        val history: GitHistory,
        val weeks: Weeks,
        val replay: Replay,
    )

    /**
     * SupervisorJob keeps one failed walk or write from cancelling the others; close() cancels
     * them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A private cache is built only when none is shared; its commits persist on disk when a disk
     * cache is given, otherwise GitCommitStore.NONE is used.
     */
    private val histories: GitHistoryCache = sharedHistories ?: run {
        val store = disk?.let { DiskCommitStore(DiskCommitStore.space(it)) } ?: GitCommitStore.NONE
        GitHistoryCache(scope, store = store, loader = HistoryLoader(this))
    }

    /** Week summaries, kept on disk where a cache is given. */
    private val summaries = SummaryStore(disk?.let { SummaryStore.space(it) }?.also { registry?.register(it) })

    /** One walk per root, started on first need; discarded once the head moves. */
    private val reads = ConcurrentHashMap<String, Deferred<Read>>()

    /** Agent writes in flight, so a summary is written once whoever asked first. */
    internal val writing = ConcurrentHashMap<String, Deferred<WeekSummary>>()

    /**
     * One entry per week being written, identified by root and week start; an entry that failed
     * stays with its error until the week is tried again.
     */
    private val progress = MutableStateFlow<List<WeekProgress>>(emptyList())
    override val live: StateFlow<List<WeekProgress>> = progress.asStateFlow()

    private fun root(): Path =
        workspace.root ?: throw WorkspaceException(404, "No folder open")

    /** The open folder's branch history, walked once per head. */
    private suspend fun read(): Read {
        val root = root()
        // runInterruptible lets cancellation interrupt the blocking Git lookup; only the first Git
        // folder found under the root is used.
        val dir = runInterruptible(Dispatchers.IO) { scopes.lookup(root).firstOrNull() }
            ?: throw WorkspaceException(404, "The open folder is not in a Git repository.")
        // An empty dir means the root itself is the Git folder.
        val folder = if (dir.isEmpty()) root else root.resolve(dir)
        val main = runInterruptible(Dispatchers.IO) {
            // The repository is closed by use once its default branch is read.
            GitRepository.shared(folder)?.use { it.defaultBranch() }
        }
        val history = histories.history(folder, branch = main)
            ?: throw WorkspaceException(404, "The open folder is not in a Git repository.")
        // Narrows the branch history to the found folder; null here also yields the 404.
        val under = history.under(dir)
            ?: throw WorkspaceException(404, "The open folder is not in a Git repository.")
        // The key includes the head, so a new commit gives a new key: root /w, dir app, head abc
        // gives "/w|app@abc".
        val key = "$root|$dir@${under.head}"
        val read = reads.computeIfAbsent(key) {
            // Drops this root's walks for earlier heads, so only the latest walk per root is kept.
            reads.keys.filter { it.startsWith("$root|") && it != key }.forEach(reads::remove)
            scope.async(block = WeekCutter(under, this, root, dir))
        }
        return try {
            read.await()
        } catch (e: Exception) {
            // Only a cancelled walk is removed, so the next call starts a new one; a walk that
            // failed otherwise stays under its key and rethrows to later callers.
            if (read.isCancelled) reads.remove(key, read)
            throw e
        }
    }

    /** The week starting at [start], or a 404 where there are no commits. */
    private fun weekStart(start: String, weeks: Weeks): LocalDate {
        // Any text that LocalDate.parse rejects becomes a 400 instead of a parse exception.
        val date = runCatching { LocalDate.parse(start) }.getOrElse {
            throw WorkspaceException(400, "A week is given as yyyy-MM-dd.")
        }
        // Any date inside a week maps to that week's start, which is what summaries are keyed by.
        val monday = weeks.startOf(date)
        if (weeks.indexes(monday).isEmpty()) {
            throw WorkspaceException(404, "No commits in the week of $start.")
        }
        return monday
    }

    /** A week's storage key, naming the commits it covers. */
    private fun key(read: Read, start: LocalDate): String =
        SummaryStore.key(start.toString(), read.weeks.indexes(start).map { read.weeks.commits[it].sha })

    override suspend fun timeline(): TimelineResponse {
        val read = read()

        // Each week's storage key names its commits, so a week whose commits change no longer
        // matches its old summary.
        val keys = read.weeks.starts.associateWith { key(read, it) }
        // One batched lookup for all weeks; a week with no stored summary gets a null headline.
        val cached = runInterruptible(Dispatchers.IO) { summaries.getAll(read.root, keys.values) }
        val weeks = read.weeks.starts.map { start ->
            read.weeks.week(start, cached[keys.getValue(start)]?.headline)
        }
        return TimelineResponse(read.history.branch, read.head, read.weeks.commits.size, weeks, read.dir)
    }

    override suspend fun week(start: String): TimelineWeekChanges {
        val read = read()
        return read.weeks.changes(weekStart(start, read.weeks))
    }

    override suspend fun tree(index: Int): TimelineTree {
        val read = read()
        // Index refers to the position in weeks.commits; anything outside it is a 404 rather than
        // an index error.
        if (index !in read.weeks.commits.indices) {
            throw WorkspaceException(404, "No commit $index in this history.")
        }
        return TimelineTree(index, read.weeks.commits[index].sha, read.replay.after(index))
    }

    override suspend fun summary(start: String, write: Boolean): WeekSummary? {
        val read = read()
        val at = weekStart(start, read.weeks)
        val key = key(read, at)

        // A stored summary is returned even when write is false; only a missing one leads on to
        // the agent.
        runInterruptible(Dispatchers.IO) { summaries.get(read.root, key) }?.let { return it }
        if (!write) return null

        // Reached only when writing is asked for: a missing or unavailable chronicler gives a 503.
        val agent = chronicler?.takeIf { it.available }
            ?: throw WorkspaceException(503, "Set up a model in Settings to have each week summarised.")

        // One write per week: whoever asks second waits for the first.
        val flight = "${read.root}|$key"
        // computeIfAbsent makes the first caller start the job and later callers for the same root
        // and week share it.
        val job = writing.computeIfAbsent(flight) { id ->
            scope.async(block = WeekWriteJob(this, read, at, key, agent, id))
        }
        // A failure in the shared job is thrown to every caller awaiting it.
        return job.await()
    }

    /** Runs the agent over one week and stores whatever it accepts. */
    internal suspend fun writeWeek(
        read: Read, at: LocalDate, key: String, agent: Chronicler,
    ): WeekSummary {
        val start = at.toString()
        val shas = read.weeks.indexes(at).map { read.weeks.commits[it] }
        val analysis = codemap.current()
        val legal = workspace.tree().files.toHashSet()
        // The last start before this week in the list, whose stored headline, if any, goes into
        // the prompt.
        val previous = read.weeks.starts.lastOrNull { it < at }
        val before = previous?.let { runInterruptible(Dispatchers.IO) { summaries.get(read.root, key(read, it)) } }?.headline

        // The prompt covers the week start through six days later, seven days inclusive.
        val prompt = ChroniclePrompt.input(
            start,
            at.plusDays(6).toString(),
            shas,
            { analysis.files[it]?.fanIn },
            before,
            zone,
        )

        // Replaces any older entry for this week, such as one left with an error, with a fresh
        // one.
        progress.update { runs ->
            runs.filterNot { it.root == read.root && it.start == start } +
                WeekProgress(root = read.root, start = start)
        }
        val told = notifier.begin(Work("timeline-week", "Week of $start", read.root, Link.map()))

        try {
            // The checker is given this week's commits and treats as valid only the file paths in
            // the current workspace tree.
            val check = SummaryChecker(shas) { it in legal }
            // Each path the agent reads is appended to the progress entry, keeping the latest
            // MAX_READS: the 31st read drops the first.
            val summary = agent.write(workspace, start, prompt, check, clock()) { path ->
                progress.update { runs ->
                    runs.map { run ->
                        if (run.root != read.root || run.start != start) run
                        else run.copy(reads = (run.reads + path).takeLast(MAX_READS))
                    }
                }
            }
            // Stored before the progress entry is cleared, so a caller never sees the week
            // finished but unsaved.
            runInterruptible(Dispatchers.IO) { summaries.put(read.root, key, summary) }

            progress.update { runs -> runs.filterNot { it.root == read.root && it.start == start } }
            told.done(summary.headline)
            return summary
        } catch (e: CancellationException) {
            // Caught ahead of Exception, which it extends, so cancellation clears progress and is
            // rethrown unwrapped.
            progress.update { runs -> runs.filterNot { it.root == read.root && it.start == start } }
            told.cancelled()
            throw e
        } catch (e: Exception) {
            // A WorkspaceException keeps its own message; any other error is described by its
            // message or class name.
            val reason = (e as? WorkspaceException)?.message
                ?: "The week could not be summarised: ${e.message ?: e::class.simpleName}"
            // Unlike success, the entry stays in live with its error so watchers can see the
            // failure.
            progress.update { runs ->
                runs.map { if (it.root == read.root && it.start == start) it.copy(error = reason) else it }
            }
            told.failed(reason)
            // Errors other than WorkspaceException reach callers as a 502.
            throw if (e is WorkspaceException) e else WorkspaceException(502, reason)
        }
    }

    override fun close() {
        // Cancels walks and writes in flight; callers awaiting them receive a cancellation.
        scope.cancel()
    }

    companion object {
        /** How many of the chronicler's latest reads a week's progress keeps. */
        const val MAX_READS = 30
    }
}
