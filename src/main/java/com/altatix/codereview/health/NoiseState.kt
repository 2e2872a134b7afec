/*
 * Defines the three states a NoiseRate can report.
 */
package com.altatix.codereview.health

enum class NoiseState { OK, PROBATION, NOT_CHARGED }
