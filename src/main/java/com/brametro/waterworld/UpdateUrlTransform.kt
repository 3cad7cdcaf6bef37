/*
 * Returns a copy of the settings whose manifest URL is the given raw string.
 */
package com.brametro.waterworld

internal class UpdateUrlTransform(private val raw: String) : Function1<BotSettings, BotSettings>  {
    override fun invoke(s: BotSettings): BotSettings =
        s.copy(updateManifestUrl = raw)
}
