package com.altatix.git

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible

/**
 * Branch histories by head: from memory, else the [store], else the [loader], kept in both.
 * One load runs per folder, branch and head, in [scope], shared by whoever asks meanwhile.
 */
class GitHistoryCache(
    private val scope: CoroutineScope,
    private val store: GitCommitStore = GitCommitStore.NONE,
    private val loader: suspend (Path, String?) -> List<GitCommit>,
) {
    private val loads = ConcurrentHashMap<String, Deferred<List<GitCommit>>>()

    /** The history of [branch] (HEAD where null) in [folder], or null outside Git. */
    suspend fun history(folder: Path, branch: String?): GitHistory? {
        val repository = runInterruptible(Dispatchers.IO) { GitRepository.shared(folder) } ?: return null
        val head = repository.use { runInterruptible(Dispatchers.IO) { it.head(branch) } }
            ?: return GitHistory(branch, null, emptyList())
        val key = "$folder|$branch@$head"
        val load = loads.computeIfAbsent(key) {
            scope.async { store.get(folder, head) ?: loader(folder, branch).also { store.put(folder, head, it) } }
        }
        loads.keys.removeIf { it.startsWith("$folder|$branch@") && it != key }
        val commits = try {
            load.await()
        } catch (e: Exception) {
            loads.remove(key, load)
            throw e
        }
        return GitHistory(branch, head, commits)
    }
}
