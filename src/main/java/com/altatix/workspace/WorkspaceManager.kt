package com.altatix.workspace

import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

/** The files of an open folder, listed relative to it. */
data class WorkspaceTree(val files: List<String>)

/** The open folder, [root], or none where null. */
class WorkspaceManager(val root: Path?) {

    /** A search over the folder's files as they are now. */
    val index = WorkspaceIndex(this)

    /** The folder's files, "/"-separated and sorted, hidden folders left out. */
    fun tree(): WorkspaceTree {
        val root = root ?: throw WorkspaceException(404, "No folder open")
        val top = root.toFile()
        return WorkspaceTree(
            top.walkTopDown()
                .onEnter { it == top || !it.name.startsWith(".") }
                .filter { it.isFile }
                .map { root.relativize(it.toPath()).invariantSeparatorsPathString }
                .sorted()
                .toList(),
        )
    }

    /** [path] in the folder; a 400 where it leads outside the folder. */
    fun resolve(path: String): Path {
        val root = root ?: throw WorkspaceException(404, "No folder open")
        return root.resolve(path.trimStart('/')).normalize().takeIf { it.startsWith(root) }
            ?: throw WorkspaceException(400, "$path is outside the folder.")
    }
}
