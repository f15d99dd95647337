package com.altatix.git

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.name

/** Finds the Git folders of an open folder. */
class GitScopes {

    /**
     * The Git folders for [root], relative to it: `[""]` where root is inside a work tree,
     * else the folders a few levels below it that hold a `.git`, sorted.
     */
    fun lookup(root: Path): List<String> {
        if (GitRepository.shared(root) != null) return listOf("")
        return Files.walk(root, DEPTH).use { paths ->
            paths.filter { it.name == ".git" }.map { root.relativize(it.parent).invariantSeparatorsPathString }.toList()
        }.sorted()
    }

    companion object {
        const val DEPTH = 3
    }
}
