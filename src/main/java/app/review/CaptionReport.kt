/*
 * Holds captions keyed by stop id, plus warnings about rejected entries.
 */
package app.review

class CaptionReport(
    val captions: Map<String, CodeLocationRef>,
    val warnings: List<String>,
)
