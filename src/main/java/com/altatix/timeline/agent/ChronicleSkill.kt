package com.altatix.timeline.agent

/**
 * The id and description become the heading of this skill's section in the combined playbook.
 */
data class ChronicleSkill(
    val id: String,
    /** What the skill is about, in one line. */
    val description: String,
    /** Tools the skill needs. */
    val tools: List<String>,
    /** The skill's how-to. */
    val playbook: String,
)
