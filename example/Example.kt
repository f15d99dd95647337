// The README's example: a caller's part, built as a program would. Run it with
// mvn -q test-compile exec:java -Dexec.args="FOLDER [WEEK]"

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.cache.DiskCache
import com.altatix.client.Json
import com.altatix.codemap.CodeMapManager
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.timeline.DefaultTimelineManager
import com.altatix.timeline.agent.Chronicler
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** Tells work as it begins and ends, on stderr. */
object PrintingNotifier : Notifier {
    /**
     * Each handle closes over the work that began it, so its done, cancelled and failed lines
     * carry the same kind and title as the begun line.
     */
    override fun begin(work: Work): Notifier.Handle {
        System.err.println("[${work.kind}] ${work.title}: begun")
        return object : Notifier.Handle {
            override fun done(result: String) = System.err.println("[${work.kind}] ${work.title}: done, $result")
            override fun cancelled() = System.err.println("[${work.kind}] ${work.title}: cancelled")
            override fun failed(reason: String) = System.err.println("[${work.kind}] ${work.title}: failed, $reason")
        }
    }
}

/**
 * The folder argument is required and the week start is optional; week, tree and summary run after
 * timeline, since the default week comes from it.
 */
fun main(args: Array<String>) = runBlocking {
    // Made absolute and normalized, since WorkspaceManager.resolve keeps a path only where its
    // normalized form starts with this root.
    val workspace = WorkspaceManager(Path.of(args[0]).toAbsolutePath().normalize())
    val models = AiModels(AiSettings(model = "stand-in")) { StandInChatModel() }
    val disk = DiskCache(Path.of(System.getProperty("java.io.tmpdir"), "altatix-timeline"))
    val json = Json.mapper.writerWithDefaultPrettyPrinter()
    DefaultTimelineManager(workspace, CodeMapManager(workspace), Chronicler(models), PrintingNotifier, disk).use { manager ->
        try {
            val timeline = manager.timeline()
            println(json.writeValueAsString(timeline))
            // Weeks run oldest first, so the default is the newest week; with no week at all,
            // last() throws NoSuchElementException, which the catch below does not take.
            val start = args.getOrNull(1) ?: timeline.weeks.last().weekStart
            val week = manager.week(start)
            println(json.writeValueAsString(week))
            println(json.writeValueAsString(manager.tree(week.commits.last().ci)))
            println(json.writeValueAsString(manager.summary(start)))
        } catch (e: WorkspaceException) {
            // A WorkspaceException prints as its status and message, such as 400 for a path
            // outside the folder; any other exception ends main.
            println("${e.status} ${e.message}")
        }
    }
}
