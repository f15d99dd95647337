package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The language model the user set up: none where [model] is blank. */
data class AiSettings(val model: String = "", val thinking: Boolean = false) {
    val available: Boolean get() = model.isNotBlank()
}

/** A model, and whether it should think before it answers. */
data class ModelChoice(val model: String, val thinking: Boolean)

/** The models the library may use: [connect] gives the caller's ChatModel for a choice. */
class AiModels(val settings: AiSettings, private val connect: (ModelChoice) -> ChatModel) {

    fun choosing(choice: ModelChoice) = ChosenModel(connect(choice))
}

/** One model, ready to chat. */
class ChosenModel(private val model: ChatModel) {

    /** Sends [request] for [purpose], off the caller's thread. */
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse =
        runInterruptible(Dispatchers.IO) { model.chat(request) }
}

/** Finds JSON in a model's reply. */
object ModelJson {

    /** The JSON object in [text], from its first `{` to its last `}` (a code fence around it allowed), or null. */
    fun objectIn(text: String): String? {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        return if (start < 0 || end < start) null else text.substring(start, end + 1)
    }
}
