package app.review

import com.altatix.client.response.BriefingChange
import com.altatix.client.response.BriefingStop
import com.altatix.client.response.DiagramChoice
import com.altatix.client.response.FileChange
import com.altatix.client.response.SneakCommand
import com.altatix.client.response.SneakStep
import com.altatix.codereview.briefing.FileKind

/**
 * Holds everything a briefing is built from. Optional inputs default to empty: no stops, diagram
 * choices, sneak steps or labels, a responder that gives no reply, a command provider that returns
 * none, and file kinds from FileKind.kindOf.
 */
class BriefingPayload(
    val title: String,
    val summary: String,
    val draft: Boolean,
    val fileChanges: List<FileChange>,
    val threads: List<CaseFindings>,
    val pendingThreads: List<CaseFindings>,
    val briefingChanges: List<BriefingChange>,
    val tagsByFile: Map<String, Set<String>>,
    val stopsByFile: Map<String, BriefingStop> = emptyMap(),
    val prompt: String? = null,
    /** Suspending lookup for a prompt; the default yields no reply. */
    val responder: suspend (String) -> ReviewBriefing.Reply? = { null },
    val diagramChoices: List<DiagramChoice> = emptyList(),
    val sneakStepsByFile: Map<String, List<SneakStep>> = emptyMap(),
    val locale: String? = null,
    val labels: List<String> = emptyList(),
    val sneakCommandProvider: (screenFiles: List<String>) -> List<SneakCommand> = { emptyList() },
    val fileKindResolver: (String) -> FileKind = FileKind.Companion::kindOf,
)
