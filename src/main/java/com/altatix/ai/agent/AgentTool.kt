package com.altatix.ai.agent

import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * A read tool the model may call: its [name], the [specification] the model sees, and [call],
 * which runs it on the model's JSON arguments. Every parameter is a string; [parameters] maps
 * each to what it means, and those not [optional] are required.
 */
abstract class AgentTool(
    val name: String,
    description: String,
    parameters: Map<String, String>,
    optional: Set<String> = emptySet(),
) {
    val specification: ToolSpecification = ToolSpecification.builder()
        .name(name)
        .description(description)
        .parameters(
            JsonObjectSchema.builder()
                .apply { parameters.forEach { (parameter, meaning) -> addStringProperty(parameter, meaning) } }
                .required(parameters.keys.filterNot { it in optional })
                .build(),
        )
        .build()

    /** What the tool answers for [arguments]: a failure, too, is told to the model. Long answers are cut. */
    fun call(arguments: String): String {
        val answer = try {
            val given = Json.mapper.readTree(arguments.ifBlank { "{}" })
            read { parameter -> given.get(parameter)?.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() } }
        } catch (e: Exception) {
            "$name failed: ${e.message ?: e::class.simpleName}"
        }
        return if (answer.length <= MAX_CHARS) answer
        else answer.take(MAX_CHARS) + "\n(cut: ${answer.length - MAX_CHARS} more characters)"
    }

    /** Runs the tool; [argument] gives a parameter's value, or null where the model left it out. */
    protected abstract fun read(argument: (String) -> String?): String

    /** The value of a required parameter. */
    protected fun ((String) -> String?).required(parameter: String): String =
        this(parameter) ?: throw IllegalArgumentException("$parameter is missing.")

    companion object {
        /** The longest answer, in characters, that the model reads whole. */
        const val MAX_CHARS = 20_000
    }
}
