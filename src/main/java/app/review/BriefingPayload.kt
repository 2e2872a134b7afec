package app.review

import com.altatix.client.response.BriefingChange
import com.altatix.client.response.BriefingStop
import com.altatix.client.response.DiagramChoice
import com.altatix.client.response.FileChange
import com.altatix.client.response.SneakCommand
import com.altatix.client.response.SneakStep
import com.altatix.codereview.briefing.FileKind

/**
 * Holds everything a Sneak is built from. Optional inputs default to empty: no stops, diagram
 * choices, sneak steps or intake notes, a responder that gives no reply, a command provider that
 * returns none, and file kinds from FileKind.kindOf. [baseRef] and [headRef] are the range's base
 * and head.
 */
class BriefingPayload(
    val baseRef: String,
    val headRef: String,
    val casesReady: Boolean,
    val changedFiles: List<FileChange>,
    val casesReviewed: List<CaseFindings>,
    val ordered: List<CaseFindings>,
    val changes: List<BriefingChange>,
    val callees: Map<String, Set<String>>,
    val stopByCase: Map<String, BriefingStop> = emptyMap(),
    /** The model that wrote the captions, when there are any. */
    val captionModel: String? = null,
    /** The diffs of the ordered cases' files, built when first asked for. */
    val loadFiles: suspend () -> Map<String, ChangedFile> = { emptyMap() },
    /** Suspending lookup of one changed file's edited lines; the default yields no reply. */
    val responder: suspend (String) -> BriefingReply? = { null },
    val choices: List<DiagramChoice> = emptyList(),
    val steps: Map<String, List<SneakStep>> = emptyMap(),
    val stepsNotes: List<String> = emptyList(),
    /** The model that wrote the steps, when there are any. */
    val stepsModel: String? = null,
    val testCommands: (screenFiles: List<String>) -> List<SneakCommand> = { emptyList() },
    val fileKindResolver: (String) -> FileKind = FileKind.Companion::kindOf,
)
