package app.review

import com.altatix.client.response.SneakStep

/**
 * Steps are grouped by file path, with notes kept alongside.
 */
class SneakReport(val stepsByFile: Map<String, List<SneakStep>>, val notes: List<String>)
