/*
 * Reads the model id that a folder's configuration file names, and gives null when anything is
 * missing, blank or unreadable.
 */
package app.review

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path

/** The model a folder asks for, in `.codereview/model.json` as `{"model": "<id>"}`. */
object ModelConfig {
    const val FILE = ".codereview/model.json"

    /** The folder's model id; null when there is no folder, no file, or no model in it. */
    fun load(folder: Path?): String? {
        val file = folder?.resolve(FILE)?.takeIf(Files::isRegularFile) ?: return null
        // A read or parse failure is caught and becomes null, and a blank id is treated as no id.
        return runCatching { Json.mapper.readTree(file.toFile()).path("model").asString() }
            .getOrNull()?.takeIf { it.isNotBlank() }
    }
}
