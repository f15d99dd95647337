/*
 * Builds a small Git repository for the timeline tests and wires test doubles around it. repo
 * drives Git through commit and git, which set the author, e-mail and both dates for each commit,
 * so weeks, days and line counts come out the same on every run. manager assembles a
 * DefaultTimelineManager over a folder and creates a Chronicler only when a ChatModel is passed.
 * ScriptedModel and RecordingNotifier keep what the manager sends them, so tests can assert on
 * each request and on the order of begin, done and failed.
 */
package com.altatix.timeline

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.codemap.CodeMapManager
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.timeline.agent.Chronicler
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/**
 * A Git folder of five commits over two weeks by Ann and Bob. Week of 2024-03-03: Ann adds src/B.kt,
 * src/Old.kt and notes.txt; Bob adds src/A.kt, naming B, and src/test/BTest.kt. Week of 2024-03-10:
 * Ann changes B, Bob renames notes.txt to README.txt and deletes src/Old.kt.
 */
object Fixture {
    /**
     * The default makes a new temporary folder on each call, and a caller may pass its own empty
     * directory instead. Naming the branch main with -b means tests can ask for main whatever
     * Git's default branch is.
     */
    fun repo(dir: Path = Files.createTempDirectory("timeline")): Path {
        git(dir, "init", "-q", "-b", "main")
        write(dir, "src/B.kt", "class B {\n  fun size() = 1\n}\n")
        write(dir, "src/Old.kt", "object Old\n")
        write(dir, "notes.txt", "notes\n")
        commit(dir, "Ann", "2024-03-04T10:00:00Z", "Add B and notes")
        write(dir, "src/A.kt", "class A {\n  val b = B()\n}\n")
        write(dir, "src/test/BTest.kt", "class BTest {\n  fun sizeIsOne() = check(B().size() == 1)\n}\n")
        commit(dir, "Bob", "2024-03-06T10:00:00Z", "Add A using B, and a test")
        write(dir, "src/B.kt", "class B {\n  fun size() = 1\n  fun name() = \"b\"\n}\n")
        commit(dir, "Ann", "2024-03-12T10:00:00Z", "Give B a name")
        // git mv stages the move and the next add -A keeps it. Because the content is unchanged,
        // Git reports the change as a rename from notes.txt.
        git(dir, "mv", "notes.txt", "README.txt")
        commit(dir, "Bob", "2024-03-13T10:00:00Z", "Rename notes to README")
        git(dir, "rm", "-q", "src/Old.kt")
        commit(dir, "Bob", "2024-03-14T10:00:00Z", "Drop Old\n\nNothing used it.")
        return dir
    }

    /**
     * Missing parent folders are created first, so nested paths such as src/test/BTest.kt need no
     * setup. An existing file is overwritten, which is how B is changed in the third commit.
     */
    fun write(dir: Path, path: String, text: String) =
        dir.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    fun commit(dir: Path, author: String, date: String, message: String) {
        // add -A stages new, changed and deleted files alike, so no step needs a list of paths.
        git(dir, "add", "-A")
        // The identity is given with -c for this one command only, so the test needs no user in
        // the machine's Git configuration. The date is passed to git as an environment value, not
        // as an argument.
        git(dir, "-c", "user.name=$author", "-c", "user.email=$author@example.com", "commit", "-q", "-m", message, date = date)
    }

    fun git(dir: Path, vararg args: String, date: String? = null): String {
        // Merging stderr into stdout leaves one stream to drain and puts any Git error text into
        // the result.
        val git = ProcessBuilder("git", *args).directory(dir.toFile()).redirectErrorStream(true)
        // Setting both the author and committer dates makes the commit time come from the fixture,
        // not from the clock, and the timeline groups commits by that time.
        date?.let { git.environment() += mapOf("GIT_AUTHOR_DATE" to it, "GIT_COMMITTER_DATE" to it) }
        val process = git.start()
        // All output is read before waitFor, so a full pipe cannot stall the process. A nonzero
        // exit throws, with the output as the message.
        return process.inputStream.readBytes().decodeToString().also { check(process.waitFor() == 0) { it } }
    }

    fun manager(
        dir: Path?,
        model: ChatModel? = null,
        notifier: Notifier = Notifier.NONE,
        disk: DiskCache? = null,
        registry: CacheRegistry? = null,
    ): DefaultTimelineManager {
        val workspace = WorkspaceManager(dir)
        // The lambda ignores its argument and always returns the given model, so every model
        // request goes to it. With no model there is no Chronicler, and the 503 test relies on
        // that.
        val chronicler = model?.let { Chronicler(AiModels(AiSettings("test-model")) { _ -> it }) }
        // UTC keeps each Z-suffixed commit time on the same calendar day, whatever the machine's
        // time zone.
        return DefaultTimelineManager(workspace, CodeMapManager(workspace), chronicler, notifier, disk, registry, zone = ZoneOffset.UTC)
    }

    /** A summary of the week of 2024-03-10 citing [sha], a sha not of the week, and a person who did not commit. */
    fun summary(sha: String) = """```json
        {"headline": "B gets a name", "story": "Ann named B; Bob tidied.",
         "engineering": [{"title": "B.name", "why": "w", "shas": ["$sha", "0123456789"], "files": ["src/B.kt"]}],
         "people": [{"name": "Ann", "about": "B"}, {"name": "Zed", "about": "?"}]}
        ```"""
}

/** A ChatModel written for the tests: [answer] gives its reply to the n-th request (from 0). */
class ScriptedModel(private val answer: (Int, ChatRequest) -> AiMessage) : ChatModel {
    val requests = CopyOnWriteArrayList<ChatRequest>()

    override fun doChat(request: ChatRequest): ChatResponse {
        requests += request
        // The request is added before answer is called, so size - 1 is its own index: 0 for the
        // first request, 1 for the second.
        return ChatResponse.builder().aiMessage(answer(requests.size - 1, request)).build()
    }
}

/** Keeps what it is told, a line each. */
class RecordingNotifier : Notifier {
    val heard = CopyOnWriteArrayList<String>()

    override fun begin(work: Work): Notifier.Handle {
        // Each event becomes one string, so a test can compare the whole sequence, for example
        // "begin timeline-history" then "done 5 commits".
        heard += "begin ${work.kind}"
        return object : Notifier.Handle {
            override fun done(result: String) { heard += "done $result" }
            override fun cancelled() { heard += "cancelled" }
            override fun failed(reason: String) { heard += "failed $reason" }
        }
    }
}
