/*
 * Bitmap predicate delegating to engine.vision.isFactoryScreen to tell whether a screenshot shows
 * the factory.
 */
package com.brametro.waterworld

import android.graphics.Bitmap

internal class FactoryScreenCheck(private val engine: ProductionEngine) : (Bitmap) -> Boolean {
    override fun invoke(it: Bitmap) = engine.vision.isFactoryScreen(it)
}
