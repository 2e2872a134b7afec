/*
 * Names the three outcomes Goal.status picks between when judging a goal.
 */
package com.altatix.codereview.health.store

/**
 * A goal is OPEN until its due time passes, then MET or MISSED by score.
 */
enum class GoalStatus { OPEN, MET, MISSED }
