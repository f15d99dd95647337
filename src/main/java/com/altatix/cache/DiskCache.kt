package com.altatix.cache

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import tools.jackson.module.kotlin.readValue

/** A folder on disk that caches keep their files in, each cache in a space of its own. */
class DiskCache(private val dir: Path) {

    /** The folder of the space [name], made where missing. */
    fun space(name: String): Path = Files.createDirectories(dir.resolve(name))

    companion object {
        /** A hex SHA-256 of [text]. */
        fun hash(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        fun file(space: Path, key: String): Path = space.resolve(hash(key) + ".json")

        /** The value kept under [key] in [space], or null where none is, or it can't be read. */
        inline fun <reified T> read(space: Path, key: String): T? =
            file(space, key).takeIf(Files::isRegularFile)?.let { runCatching { Json.mapper.readValue<T>(it.toFile()) }.getOrNull() }

        /** Keeps [value] under [key] in [space], as JSON. */
        fun write(space: Path, key: String, value: Any) = Json.mapper.writeValue(file(space, key).toFile(), value)
    }
}
