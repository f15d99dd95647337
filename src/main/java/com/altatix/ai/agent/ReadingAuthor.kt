package com.altatix.ai.agent

import com.altatix.ai.AiModels
import com.altatix.ai.ModelChoice
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * The loop in which the model reads with tools before it writes: each round it may ask for
 * tools, which run and answer, and in the last round it has none and must write.
 */
class ReadingAuthor(private val models: AiModels, private val wording: LoopWording) {

    /** The model's final text for [request]; [onText] hears what it says on the way, [onRead] each tool call. */
    suspend fun draft(request: AuthorRequest, onText: (String) -> Unit, onRead: (ToolRead) -> Unit): String {
        val model = models.choosing(ModelChoice(models.settings.model, models.settings.thinking))
        val tools = request.tools.associateBy { it.name }
        val addendum = wording.addendum(request.rounds, request.tools.map { it.name }, request.playbook)
        val messages = mutableListOf<ChatMessage>(
            SystemMessage.from("${request.system}\n\n$addendum"),
            UserMessage.from(request.input),
        )
        for (round in 1..request.rounds) {
            val last = round == request.rounds
            if (last) messages += UserMessage.from(wording.force)
            val ask = ChatRequest.builder().messages(messages.toList())
            if (!last && tools.isNotEmpty()) ask.toolSpecifications(request.tools.map { it.specification })
            val reply = model.chat(wording.cast, ask.build()).aiMessage()
            reply.text()?.takeIf { it.isNotBlank() }?.let(onText)
            if (last || !reply.hasToolExecutionRequests()) return reply.text().orEmpty()
            messages += reply
            val calls = reply.toolExecutionRequests().onEach { onRead(ToolRead(it.name(), it.arguments())) }
            messages += coroutineScope {
                calls.map { call ->
                    async(Dispatchers.IO) {
                        val answer = tools[call.name()]?.call(call.arguments()) ?: "There is no tool ${call.name()}."
                        ToolExecutionResultMessage.from(call, answer)
                    }
                }.awaitAll()
            }
        }
        return ""
    }
}
