package app.review

import com.altatix.codereview.skill.ReviewSkill

/**
 * A review's skill selection: the skills chosen for the plan, the tools they may call, and the
 * prompt built from the skills whose tools can be resolved.
 */
class SkillPlan(
    val skills: List<ReviewSkill>,
    val toolIndex: ToolIndex,
    val prompt: String,
) {
    companion object {
        fun create(
            settings: ReviewSettings,
            plan: ReviewPlan,
            job: AnalysisJob,
        ): SkillPlan {
            // Skills are chosen only when strictness has more than one round. Otherwise no tools
            // are resolved and the prompt is built from an empty list.
            val skills = if (plan.strictness.rounds > 1) {
                val context = ReviewContext(
                    strictness = plan.strictness,
                    personas = plan.personas,
                    lenses = plan.lenses,
                    tags = plan.fileDiffs.keys.toList(),
                    staticAnalysisEnabled = settings.analyzerSet.styleRules().isNotEmpty(),
                )
                settings.skillCatalog.skillsFor(context)
            } else {
                emptyList()
            }
            val toolIndex = ToolIndex(resolveTools(settings, skills, job))
            // Only skills with at least one resolvable tool go into the prompt.
            val usableSkills = skills.filter { skill -> skill.tools.any { toolIndex.lookup(it) != null } }
            // [skills] keeps every chosen skill, while the prompt covers only those with a
            // resolvable tool.
            return SkillPlan(skills, toolIndex, settings.skillCatalog.buildPrompt(usableSkills))
        }

        // The profile's analyzers plus the job's static-findings tool, kept only when the loaded
        // skills actually list them.
        private fun resolveTools(settings: ReviewSettings, skills: List<ReviewSkill>, job: AnalysisJob): List<AgentTool> {
            val required = settings.skillCatalog.toolsOf(skills)
            // The static-findings tool is added only when a skill requires its name. The filter
            // below drops analyzers that no skill requires.
            val all = settings.tools + listOfNotNull(StaticFindingsTool(job).takeIf { it.name in required })
            return all.filter { it.name in required }
        }
    }
}
