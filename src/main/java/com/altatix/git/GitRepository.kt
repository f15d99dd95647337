package com.altatix.git

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

/** A Git work tree, read by running the `git` command in [folder]. */
class GitRepository(private val folder: Path) : AutoCloseable {

    /** Runs git with [args] in the folder and returns what it printed; throws with git's message when it fails. */
    fun run(vararg args: String): String {
        val process = ProcessBuilder(listOf("git", "-c", "core.quotePath=false", *args))
            .directory(folder.toFile())
            .start()
        process.outputStream.close()
        val errors = CompletableFuture.supplyAsync { process.errorStream.readBytes().decodeToString() }
        val out = process.inputStream.readBytes().decodeToString()
        if (process.waitFor() != 0) error(errors.get().trim().ifEmpty { "git ${args.first()} failed" })
        return out
    }

    private fun attempt(vararg args: String): String? = runCatching { run(*args).trim() }.getOrNull()

    /** The branch the history is read from: origin's HEAD branch, else main or master, else the checked-out one. */
    fun defaultBranch(): String? =
        attempt("symbolic-ref", "--quiet", "--short", "refs/remotes/origin/HEAD")?.removePrefix("origin/")
            ?: listOf("main", "master").firstOrNull { attempt("show-ref", "--verify", "--quiet", "refs/heads/$it") != null }
            ?: attempt("symbolic-ref", "--quiet", "--short", "HEAD")

    /** The sha [branch] points at (HEAD where null), or null where it has no commit. */
    fun head(branch: String?): String? = attempt("rev-parse", "--verify", "--quiet", "${branch ?: "HEAD"}^{commit}")

    /** The commits of [branch] (HEAD where null) that touch this folder, newest first, paths relative to it. */
    fun commits(branch: String?): List<GitCommit> =
        run("log", "--raw", "--numstat", "-M", "--relative", "--format=$FORMAT", branch ?: "HEAD", "--", ".")
            .split(RECORD)
            .filter { it.isNotBlank() }
            .map(::parse)

    private fun parse(record: String): GitCommit {
        val field = record.split(FIELD)
        val lines = field[6].lines().filter { it.isNotBlank() }
        val numstat = lines.filterNot { it.startsWith(":") }.map { it.split('\t') }
        val files = lines.filter { it.startsWith(":") }.mapIndexed { i, line ->
            val parts = line.split('\t')
            GitFileChange(
                path = parts.last(),
                status = when (parts[0].substringAfterLast(' ').first()) {
                    'A' -> "added"
                    'D' -> "deleted"
                    'R' -> "renamed"
                    else -> "modified"
                },
                added = numstat.getOrNull(i)?.get(0)?.toIntOrNull() ?: 0,
                removed = numstat.getOrNull(i)?.get(1)?.toIntOrNull() ?: 0,
                oldPath = parts.takeIf { it.size > 2 }?.get(1),
            )
        }
        return GitCommit(
            sha = field[0],
            time = field[1].toLong() * 1000,
            author = field[2],
            subject = field[4],
            bodyLines = field[5].lines().count { it.isNotBlank() },
            merge = field[3].split(' ').size > 1,
            added = files.sumOf { it.added },
            removed = files.sumOf { it.removed },
            files = files,
        )
    }

    /** Nothing is held open between commands. */
    override fun close() {}

    companion object {
        private const val RECORD = '\u001e'
        private const val FIELD = '\u001f'
        private const val FORMAT = "%x1e%H%x1f%at%x1f%an%x1f%P%x1f%s%x1f%b%x1f"

        /** A repository for [folder], or null where it is not in a Git work tree. */
        fun shared(folder: Path): GitRepository? = GitRepository(folder).takeIf {
            Files.isDirectory(folder) && it.attempt("rev-parse", "--is-inside-work-tree") == "true"
        }
    }
}
