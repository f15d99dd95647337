package com.altatix.dashboard.store

import com.altatix.cache.DiskCache
import com.altatix.git.GitCommit
import com.altatix.git.GitCommitStore
import java.nio.file.Path

/** Parsed commits kept as JSON files in a cache space, by folder and head. */
class DiskCommitStore(private val space: Path) : GitCommitStore {

    override fun get(folder: Path, head: String): List<GitCommit>? = DiskCache.read(space, "$folder@$head")

    override fun put(folder: Path, head: String, commits: List<GitCommit>) = DiskCache.write(space, "$folder@$head", commits)

    companion object {
        fun space(disk: DiskCache): Path = disk.space("commits")
    }
}
