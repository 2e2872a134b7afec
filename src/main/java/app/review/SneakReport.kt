package app.review

import com.altatix.client.response.SneakStep

/**
 * Steps are grouped by story key, with notes kept alongside.
 */
class SneakReport(val stepsByStory: Map<String, List<SneakStep>>, val notes: List<String>)
