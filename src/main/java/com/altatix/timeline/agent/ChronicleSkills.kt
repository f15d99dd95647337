/*
 * Gathers five fixed skill definitions, each pairing plain-text instructions with the tool names
 * those instructions mention, and derives two combined values from them. ALL fixes which skills
 * count and in what order. playbook() joins every skill's instructions under a heading built from
 * its id and description. tools() merges every skill's tool list into one set. Both derive from
 * ALL on every call, so editing a skill or the list changes both results together.
 */
package com.altatix.timeline.agent

/**
 * A Kotlin object, so one shared instance holds these values; nothing here is mutated after
 * initialisation.
 */
object ChronicleSkills {
    /**
     * The playbook text is a raw string, and trimIndent strips the shared leading indentation so
     * each step starts at column zero in the joined output.
     */
    val READING = ChronicleSkill(
        id = "reading-history",
        description = "reading a week of commits and their diffs before saying anything about them",
        tools = listOf("git_show", "git_log", "git_history"),
        playbook = """
            1. The input lists every commit of the week with its files and lines. Start with the commits that changed the most, touched files many others depend on (high fan-in), added or deleted files, or whose message says why (a bug, an incident, a decision, a revert).
            2. Read their diffs with `git_show` (one file at a time; several in one step). Never describe a change you did not read or that the input does not show.
            3. A commit message is the author's claim. The diff is the fact. When they disagree, say what the diff does.
            4. Small commits that only rename, format or bump versions are background: mention them together, if at all.
        """.trimIndent(),
    )

    /**
     * The backticked names such as `product` are field names the instructions ask output to be
     * written into; they are only text here and nothing in this file checks them.
     */
    val PRODUCT = ChronicleSkill(
        id = "product",
        description = "the product manager's view: what changed for the people who use it, and why it matters",
        tools = listOf("git_show", "read_code", "search_code"),
        playbook = """
            Read the week as a product manager would:
            - What can a user do now that they could not, or what behaves differently (a screen, an API, a command, a limit, an error)?
            - Which feature or problem was this work for? Name it the way a user would, not by class names.
            - What was deliberately left out or changed in scope (a revert, a feature flag, a TODO)?
            Put these in `product`, each citing the commits and files that show it.
        """.trimIndent(),
    )

    /**
     * This lists four tools, the longest list of the five; only this skill includes
     * find_references.
     */
    val ENGINEERING = ChronicleSkill(
        id = "engineering",
        description = "the engineer's view: the structure, the abstractions, the data and the decisions behind the code",
        tools = listOf("git_show", "read_code", "find_references", "search_code"),
        playbook = """
            Read the week as a senior engineer would:
            - New modules, layers, abstractions, interfaces, data models, schemas, APIs or dependencies, and how they fit what was there (`find_references` shows who uses a new piece; `read_code` shows it as it is now).
            - Decisions: an approach chosen over another, a pattern introduced, a trade-off (performance, safety, simplicity). Put the why in `decisions`.
            - Concepts a newcomer must learn to read this code (a domain term, a pattern, a protocol) in `concepts`, each with the file that shows it best.
            - Impact: what depends on what changed, how far a change reaches (`impact`).
        """.trimIndent(),
    )

    /**
     * Only this skill lists find_tests, so removing it or dropping that entry also removes
     * find_tests from tools().
     */
    val RISK = ChronicleSkill(
        id = "risk-and-tests",
        description = "what could break, and what the tests pin",
        tools = listOf("find_tests", "git_show", "read_code"),
        playbook = """
            - Fixes and reverts say where the code was fragile: name what broke and where it was fixed.
            - Changes to code many files depend on, to money, permissions, data or concurrency, with no test changed beside them, are risks: say so in `risks`, citing them. `find_tests` shows whether a changed function is tested.
        """.trimIndent(),
    )

    /**
     * The only skill whose tools are all shared with others, so it adds nothing new to tools().
     */
    val ONBOARDING = ChronicleSkill(
        id = "onboarding",
        description = "writing for someone who joined today and has to work on this code soon",
        tools = listOf("read_code"),
        playbook = """
            Your reader joined the team today. Help them understand the codebase deeply and warm up fast:
            - `headline`: what the week was about, in under twelve words a newcomer understands.
            - `story`: three to five sentences: where the code stood, what the week changed, and why it matters for working on it now.
            - `people`: who to ask about what, from the week's authors only, by what they shaped.
            - `readNext`: two to five files, as they are now, that teach the most about what this week built, each with why to read it. Only files that still exist.
            Plain words. No praise, no filler, no guessing about people's intent beyond what commits say.
        """.trimIndent(),
    )

    /**
     * A skill left out of this list appears in neither derived value. playbook() keeps this order
     * and separates sections with a blank line. tools() collapses 14 entries to 7 distinct names
     * in first-seen order, starting with git_show, git_log and git_history.
     */
    val ALL: List<ChronicleSkill> = listOf(READING, PRODUCT, ENGINEERING, RISK, ONBOARDING)

    /** Every skill's how-to, headed by its id and description. */
    fun playbook(): String = ALL.joinToString("\n\n") { "## Skill: ${it.id} (${it.description})\n${it.playbook}" }

    /** Every tool any skill needs. */
    fun tools(): Set<String> = ALL.flatMap { it.tools }.toSet()
}
