/*
 * Names the four states a farm plot can take, including UNKNOWN.
 */
package com.brametro.waterworld

enum class FarmPlotState { EMPTY_SOIL, GROWING, RIPE, UNKNOWN }
