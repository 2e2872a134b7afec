package app.review

import com.altatix.codereview.skill.ReviewSkill

/**
 * The review skills this build ships, and the selections made from them.
 *
 * A skill names the tools it needs, so the tools a reviewer is given can be derived
 * from the skills it is handed.
 */
interface SkillCatalog {
    /** Every skill this build ships. */
    val skills: List<ReviewSkill>

    /** The skills whose [ReviewSkill.appliesWhen] accepts this context, in catalogue order. */
    fun skillsFor(context: ReviewContext): List<ReviewSkill> = skills.filter { it.appliesWhen(context) }

    /** The tools a set of skills declares, each once. */
    fun toolsOf(skills: List<ReviewSkill>): Set<String> = skills.flatMap { it.tools }.toSet()

    /**
     * How a set of skills is rendered into the prompt: a `## Skill:` heading with the skill's id,
     * followed by its playbook, one section per skill separated by blank lines.
     */
    fun buildPrompt(skills: List<ReviewSkill>): String =
        skills.joinToString(separator = "\n\n") { "## Skill: " + it.id + "\n" + it.body }

}
