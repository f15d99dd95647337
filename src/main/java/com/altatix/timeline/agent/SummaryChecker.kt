package com.altatix.timeline.agent

import com.altatix.client.timeline.ReadNext
import com.altatix.client.timeline.SummaryPoint
import com.altatix.client.timeline.WeekPerson
import com.altatix.client.timeline.WeekSummary
import com.altatix.git.GitCommit

/**
 * Second pass over the model's [SummaryDraft], before anything is kept.
 *
 * A cited detail that this week does not have is taken out and noted, and the rest stands.
 * A draft with no headline or no story is a failed read.
 */
internal class SummaryChecker(
    private val week: List<GitCommit>,
    private val exists: (String) -> Boolean,
) {
    private val shas = week.map { it.sha }
    /**
     * Old paths count too, so a file cited by its name from before a rename this week still
     * stands.
     */
    private val changed = week.flatMap { c ->
        c.files.flatMap { f -> listOfNotNull(f.path, f.oldPath) }
    }.toSet()
    private val authors = week.map { it.author }.toSet()

    /** A reason to call this a failed read, or null when there is a draft to keep. */
    fun fatal(draft: SummaryDraft?): String? = when {
        draft == null -> "The answer was not a readable JSON object of the shape asked for."
        draft.headline.isNullOrBlank() -> "The summary has no headline."
        draft.story.isNullOrBlank() -> "The summary has no story."
        else -> null
    }

    /** The full sha behind a cited short sha, or null when no single commit of this week has it. */
    fun sha(cited: String): String? {
        val q = cited.trim().lowercase()
        // Fewer than seven characters is too short to cite. A prefix that matches two commits of
        // this week counts as unknown, the same as one that matches none, so both give null.
        return if (q.length < 7) null else shas.singleOrNull { it.startsWith(q) }
    }

    /** The folder-relative path behind a cited file, or null when this week did not change it and it is not in the folder. */
    fun file(cited: String): String? {
        val f = cited.trim().trimStart('/')
        return f.takeIf { it in changed || exists(it) }
    }

    fun keep(
        start: String,
        draft: SummaryDraft,
        model: String,
        now: Long,
    ): WeekSummary {
        val notes = ArrayList<String>()
        fun points(section: String, raw: List<SummaryPoint>) = raw.mapNotNull { p ->
            if (p.title.isBlank()) return@mapNotNull null
            val kept = p.copy(
                title = p.title.trim(),
                why = p.why.trim(),
                shas = p.shas.mapNotNull(::sha).distinct(),
                files = p.files.mapNotNull(::file).distinct(),
            )
            val cited = p.shas.size + p.files.size
            val dropped =
                (p.shas.size - kept.shas.size) + (p.files.size - kept.files.size)
            // A point that cited nothing is kept. Only one whose every citation failed is left
            // out. With 2 shas and 1 file cited, none found leaves the point out, while 1 found
            // keeps it and notes 2 removed.
            if (cited > 0 && kept.shas.isEmpty() && kept.files.isEmpty()) {
                notes += "\"${p.title}\" ($section) was left out: " +
                    "it cited no commit or file of this week."
                return@mapNotNull null
            }
            if (dropped > 0) {
                notes += "\"${p.title}\" ($section) cited $dropped " +
                    "commit${if (dropped == 1) "" else "s"} or file" +
                    "${if (dropped == 1) "" else "s"} this week does not have; " +
                    "${if (dropped == 1) "it was" else "they were"} removed."
            }
            kept
        }
        // Only people who committed this week are kept.
        val people = draft.people.filter { p ->
            (p.name in authors).also {
                if (!it) notes += "${p.name} did not commit this week and was left out of who to ask."
            }
        }.map { WeekPerson(it.name, it.about.trim()) }
        // Only files that are in the folder now are kept, once per path.
        val readNext = draft.readNext.mapNotNull { r ->
            val path = r.path.trim().trimStart('/')
            // Duplicates are removed after the leading slash is trimmed, so "/a.kt" and "a.kt"
            // keep only the first.
            path.takeIf(exists)?.let { ReadNext(it, r.why.trim()) }
                ?: run {
                    notes += "${r.path} is not in the folder now, " +
                        "so it was left out of what to read next."
                    null
                }
        }.distinctBy { it.path }
        // Call only after fatal gave null for this draft, since headline and story are taken as
        // present. Notes from people and read-next come first, then the sections in the order
        // below.
        return WeekSummary(
            weekStart = start,
            headline = draft.headline!!.trim(),
            story = draft.story!!.trim(),
            product = points("product", draft.product),
            engineering = points("engineering", draft.engineering),
            decisions = points("decisions", draft.decisions),
            concepts = points("concepts", draft.concepts),
            impact = points("impact", draft.impact),
            risks = points("risks", draft.risks),
            people = people,
            readNext = readNext,
            model = model,
            generatedAt = now,
            correctionNotes = notes,
        )
    }
}
