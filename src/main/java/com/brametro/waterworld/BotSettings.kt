package com.brametro.waterworld

/**
 * All user-configurable settings in one place.
 */
data class BotSettings(
    // --- Module selection ---
    /** Auto-merge module. */
    val enableMergeModule: Boolean = true,
    /** Factory control (production, collection, switching). */
    val enableFactoryModule: Boolean = true,
    /** Farm module. */
    val enableFarmModule: Boolean = true,
    /** Trade port. */
    val enableTradePortModule: Boolean = false,
    /** Salvage module. */
    val enableSalvageModule: Boolean = false,
    /** Trash collection module. */
    val enableTrashModule: Boolean = false,

    // --- Merge module ---
    val mergeSpeed: MergeSpeed = MergeSpeed.TURBO,
    /** Cap on merge actions per cycle. */
    val mergeMaxActionsPerCycle: Int = 400,

    // --- Trash module ---
    /** Which boat(s) to send onto the water. */
    val trashCollectMode: TrashCollectMode = TrashCollectMode.BOTH,
    /** How long each boat stays on the water, in seconds. */
    val trashBoatDurationSec: Int = 30,

    // --- Factory module ---
    val targetStock: Int = 50,
    val maxStockCap: Int = 50,
    val loopIntervalSec: Int = 20,
    val maxCraftsPerVisit: Int = 50,
    val autoCollect: Boolean = true,
    val fillFastItems: Boolean = true,

    // --- Farm module ---
    val farmPlotCount: Int = 6,
    /** Seed slot to auto-pick; defaults to -1. */
    val farmPreferredSeedSlot: Int = -1,

    // --- Tuning ---
    val tapHoldMs: Long = 25L,
    val tapWaitTimeoutMs: Long = 1100L,
    val switchWaitTimeoutMs: Long = 1600L,
    val maxFactoriesPerCycle: Int = 25,
    /** Per-factory overrides keyed by factory name. */
    val factoryRules: Map<String, FactoryCustomRule> = emptyMap(),
    /** Update manifest URL. */
    val updateManifestUrl: String = BuildConfig.DEFAULT_UPDATE_URL,
    val autoCheckUpdates: Boolean = true
) {
    /**
     * Factories with no entry in factoryRules get a default FactoryCustomRule, built fresh on each
     * call, so callers never see null. The lookup matches the exact, case-sensitive name.
     */
    fun ruleFor(factoryName: String): FactoryCustomRule =
        factoryRules[factoryName] ?: FactoryCustomRule()

    /** Whether the factory or farm module is enabled. */
    val isProductionEnabled: Boolean
        get() = enableFactoryModule || enableFarmModule
}
