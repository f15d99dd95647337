package com.altatix.cache

import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/** The cache spaces in use, for the caller that sizes or clears them. */
class CacheRegistry {
    private val registered = CopyOnWriteArrayList<Path>()

    val spaces: List<Path> get() = registered.toList()

    fun register(space: Path) {
        registered.addIfAbsent(space)
    }
}
