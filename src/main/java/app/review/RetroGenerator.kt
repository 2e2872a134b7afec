/*
 * Asks a chat model for up to four retrospective lists about a week of pull requests, then checks
 * and trims what comes back. summarize keeps only the section names it knows, wraps the week's
 * text in a fence after the fixed system prompt, and sends the request through callModel. parse
 * then reads the reply as JSON one requested list at a time, and parsePoint keeps or drops each
 * item on its own. The companion's sectionNames and systemPrompt are shared by every call, and the
 * prompt describes the JSON shape that parse expects.
 */
package app.review

import com.altatix.ai.ModelJson
import com.altatix.client.response.github.RetroPoint
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import tools.jackson.databind.JsonNode

/** Asks the model for the retrospective lists on a week's pull-request data. */
class RetroGenerator(private val client: AiClient) {
    /** null when the answer can't be read or no list keeps a point. */
    suspend fun summarize(
        week: WeekReport,
        sectionNames: List<String>,
    ): Map<String, List<RetroPoint>>? {
        // Companion.sectionNames is named in full because the parameter shadows it. Unknown names
        // are dropped, and if none are left all four lists are asked for: ["well", "x"] becomes
        // ["well"], while ["x"] or an empty list becomes all four.
        val wanted = sectionNames.filter { it in Companion.sectionNames }.ifEmpty { Companion.sectionNames }
        val messages =
            listOf<ChatMessage>(
                SystemMessage.from(systemPrompt),
                UserMessage.from(
                    "Write only these lists: ${wanted.joinToString(", ")}. Leave every other list out.\n\n" +
                        PromptFence.wrap(week.text, "pull-request-data"),
                ),
            )
        val request = ChatRequest.builder().messages(messages).build()
        // callModel may repeat the call. A reply with no text is read as an empty string.
        val response = callModel { client.chat("delivery-retro", request) }
        val text = response.aiMessage().text().orEmpty()
        // parse gets the same filtered list, so only the lists named in the request can appear as
        // keys.
        return parse(text, week, wanted)
    }

    companion object {
        /**
         * The known lists, in the order used when the request names none of them.
         */
        val sectionNames = listOf("well", "notWell", "insights", "actions")

        /**
         * Built once with the companion. It asks for the keys parse reads: title, detail and cites
         * on every item, why on insights and owner on actions.
         */
        private val systemPrompt: String =
            buildString {
                appendLine("You run a short retrospective on a team's pull requests over a window of days. You are given patterns counted from the data")
                appendLine("(T ids), then the data itself: the flow by window (M), people (P), features (F) and every pull request (R followed by its")
                appendLine("number). Read the data through the patterns: every point you make must rest on at least one pattern and cite it.")
                appendLine()
                appendLine("Answer with JSON only, holding the lists you are asked for:")
                appendLine("{\"well\":[{\"title\":\"<up to 8 words>\",\"detail\":\"<one or two sentences>\",\"cites\":[\"T1\",\"R2165\"]}],")
                appendLine(" \"notWell\":[{\"title\":\"…\",\"detail\":\"…\",\"cites\":[\"T2\"]}],")
                appendLine(" \"insights\":[{\"title\":\"…\",\"detail\":\"<what the patterns mean together>\",\"why\":\"<the likely cause, from the data>\",\"cites\":[\"T2\",\"T4\",\"P1\"]}],")
                appendLine(" \"actions\":[{\"title\":\"<an imperative, up to 8 words>\",\"detail\":\"<the concrete step and what it should change>\",\"owner\":\"<a login from People, or omit>\",\"cites\":[\"T3\"]}]}")
                appendLine("- well: what went well. notWell: what did not. insights: what the patterns mean together, each with why it happens.")
                appendLine("  actions: small, checkable steps for the next window (a review rota, splitting large pull requests, a time limit for first review).")
                appendLine("- 1 to 4 points in each list asked for, the most important first.")
                appendLine("- cites: ids copied exactly from the input, at least one T id each. A point that cites no T id is dropped.")
                appendLine("- Describe the work and the process, not people's worth: no praise or blame of a person, no guesses about effort or hours.")
                appendLine("- Use numbers only as the input states them. Name pull requests as #number and people by login. Never write an id in prose.")
                appendLine("- Plain words. No markup.")
                appendLine()
                append(PromptFence.footer())
            }

        fun parse(
            json: String,
            week: WeekReport,
            sectionNames: List<String>,
        ): Map<String, List<RetroPoint>>? {
            // A reply that ModelJson cannot parse ends the whole call with null.
            val root = ModelJson.parse(json) ?: return null
            // A linked map keeps the keys in the order they were requested.
            val result = linkedMapOf<String, List<RetroPoint>>()
            for (name in sectionNames) {
                // Every requested list gets an entry, even an empty one. Titles that differ only
                // in case collapse to the first one seen, and at most 6 points are kept, even
                // though the prompt asks for 4.
                result[name] =
                    ModelJson
                        .items(root, name)
                        .mapNotNull { parsePoint(it, week, needWhy = name == "insights", needOwner = name == "actions") }
                        .distinctBy { it.title.lowercase() }
                        .take(6)
            }
            // If even one list has a point, the whole map is returned, empty lists included; null
            // only when all of them are empty.
            return if (result.values.any { it.isNotEmpty() }) result else null
        }

        private fun parsePoint(
            item: JsonNode,
            week: WeekReport,
            needWhy: Boolean,
            needOwner: Boolean,
        ): RetroPoint? {
            // The title must be 1 to 160 characters after trimming, or the item is dropped.
            val title = ModelJson.text(item, "title")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 160 } ?: return null
            val detail = ModelJson.text(item, "detail")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 800 } ?: return null
            val why = if (needWhy) ModelJson.text(item, "why")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 800 } else null
            // Insights need a why of 1 to 800 characters; without it the point is dropped.
            if (needWhy && why == null) return null
            // Ids are trimmed, upper-cased and de-duplicated, so " t2 " and "T2" count as one id.
            val citedIds =
                ModelJson.stringList(item, "cites")
                    .map { it.trim().uppercase() }
                    .distinct()
            // Only ids found in week.patternIds stay as cites; a point with none of them is
            // dropped.
            val cites = citedIds.filter { it in week.patternIds }
            if (cites.isEmpty()) return null
            // A bad owner doesn't drop the point: after a leading @ is removed, a login not among
            // loginsByKey's values just becomes null.
            val owner = if (needOwner) ModelJson.text(item, "owner")?.trim()?.removePrefix("@")?.takeIf { it in week.loginsByKey.values } else null
            // Lookups run over every cited id, not just the kept cites, so an id missing from
            // patternIds can still add a pull number or login.
            val pullNumbers = citedIds.map { week.pullNumbers[it] }.filterNotNull()
            val authorLogins = citedIds.map { week.loginsByKey[it] }.filterNotNull()
            return RetroPoint(title, detail, why, owner, cites, pullNumbers, authorLogins)
        }
    }
}
