package com.altatix.codemap

import com.altatix.workspace.WorkspaceManager

/** A folder's file, and how many other files of the folder name it. */
data class CodeMapFile(val fanIn: Int)

/** The folder's files by path. */
data class CodeMap(val files: Map<String, CodeMapFile>)

/** Maps which files of the open folder name which. */
class CodeMapManager(private val workspace: WorkspaceManager) {

    /** The map as the folder is now: a file's fan-in counts the other files naming its base name as a whole word. */
    fun current(): CodeMap {
        val words = workspace.index.texts().mapValues { (_, text) -> WORD.findAll(text).map { it.value }.toSet() }
        return CodeMap(words.keys.associateWith { path ->
            val base = path.substringAfterLast('/').substringBeforeLast('.')
            CodeMapFile(words.count { (other, theirs) -> other != path && base in theirs })
        })
    }

    companion object {
        private val WORD = Regex("\\w+")
    }
}
