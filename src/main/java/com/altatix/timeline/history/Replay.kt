package com.altatix.timeline.history

import com.altatix.git.GitCommit

/**
 * Incremental file-existence replay over commits in list order: [after] gives the live
 * file set at a commit. Checkpointed ([STEP] commits) so a long tail seeks to the nearest
 * checkpoint and applies at most [STEP]-1 deltas rather than O(newest).
 */
class Replay(private val commits: List<GitCommit>, private val step: Int = STEP) {
    // checkpoints[k] = file set after applying commits [0..k*step]
    private val checkpoints: List<Set<String>> = ArrayList<Set<String>>(commits.size / step + 1).also { kept ->
        val files = mutableSetOf<String>()
        commits.forEachIndexed { i, c ->
            apply(files, c)
            // Index 0 is also checkpointed, so every index has a checkpoint at or below it.
            if (i % step == 0) kept.add(files.toSet())
        }
    }

    fun after(index: Int): List<String> {
        require(index in commits.indices) { "No commit $index" }
        val files = checkpoints[index / step].toMutableSet()
        // Starts one past the checkpoint's own commit, which is already applied. For example,
        // index 250 with step 100 seeds from checkpoint 2 (after commit 200) and replays commits
        // 201 to 250.
        val from = (index / step) * step + 1
        for (i in from..index) apply(files, commits[i])
        return files.sorted()
    }

    companion object {
        const val STEP = 100

        fun apply(files: MutableSet<String>, c: GitCommit) {
            for (f in c.files) when (f.status) {
                "deleted" -> files.remove(f.path)
                "renamed" -> { f.oldPath?.let { files.remove(it) }; files.add(f.path) }
                else -> files.add(f.path)
            }
        }
    }
}
