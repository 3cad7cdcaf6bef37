/*
 * Persists the bot's settings in one private SharedPreferences file and rebuilds them as a
 * BotSettings value, clamping each numeric field into a fixed range on both read and write.
 * Per-factory rules are stored as one JSON string keyed by factory name. save writes every field,
 * reloads from preferences, and hands that normalized copy to each registered listener. updateRule
 * is a read-modify-write built on load and save. Listeners live in a copy-on-write list, so they
 * can be added or removed from any thread, even during dispatch.
 */
package com.brametro.waterworld

import android.content.Context

import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject

/** Lưu/đọc cấu hình bot. Mọi thay đổi đều bắn cho các listener đang đăng ký. */
object BotConfig {
    /**
     * These are the stored key names; renaming one makes existing data unreachable, so load falls
     * back to its defaults for that field.
     */
    private const val PREFS = "thegioinuoc_tool_prefs"
    private const val KEY_ENABLE_MERGE = "enable_merge"
    private const val KEY_ENABLE_FACTORY = "enable_factory"
    private const val KEY_ENABLE_FARM = "enable_farm"
    private const val KEY_ENABLE_TRADE = "enable_trade"
    private const val KEY_ENABLE_SALVAGE = "enable_salvage"
    private const val KEY_ENABLE_TRASH = "enable_trash"
    private const val KEY_MERGE_SPEED = "merge_speed"
    private const val KEY_MERGE_MAX_ACT = "merge_max_actions"
    private const val KEY_TRASH_MODE = "trash_collect_mode"
    private const val KEY_TRASH_BOAT_DUR = "trash_boat_duration_sec"
    private const val KEY_TARGET_STOCK = "target_stock"
    private const val KEY_LOOP_INTERVAL = "loop_interval_sec"
    private const val KEY_MAX_CRAFTS = "max_crafts_per_visit"
    private const val KEY_AUTO_COLLECT = "auto_collect"
    private const val KEY_FILL_FAST = "fill_fast_items"
    private const val KEY_FARM_PLOTS = "farm_plot_count_v4"
    private const val KEY_FARM_SEED = "farm_pref_seed"
    private const val KEY_RULES_JSON = "factory_rules_json"
    private const val KEY_UPDATE_URL = "update_manifest_url"
    private const val KEY_AUTO_CHECK_UPDATE = "auto_check_updates"

    /**
     * Missing keys take the defaults given below, and out-of-range stored numbers are clamped: a
     * stored targetStock of 80 loads as 50, and a loopIntervalSec of 3 loads as 5.
     */
    fun load(context: Context): BotSettings {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rules = mutableMapOf<String, FactoryCustomRule>()
        val rulesJson = p.getString(KEY_RULES_JSON, null)
        // An absent or blank rules string yields an empty map. If parsing fails partway, the catch
        // drops the error, and rules read before the failure stay in the map.
        if (!rulesJson.isNullOrBlank()) {
            try {
                val obj = JSONObject(rulesJson)
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val name = keys.next()
                    val item = obj.getJSONObject(name)
                    // Fields missing from a rule object default to enabled, with -1 for both
                    // preferredSlot and customTargetStock.
                    rules[name] = FactoryCustomRule(
                        enabled = item.optBoolean("enabled", true),
                        preferredSlot = item.optInt("preferredSlot", -1),
                        customTargetStock = item.optInt("customTargetStock", -1)
                    )
                }
            } catch (e: Exception) { }
        }
        // Only a missing update URL falls back to the build default; a stored blank string is
        // returned as it is.
        return BotSettings(
            enableMergeModule = p.getBoolean(KEY_ENABLE_MERGE, true),
            enableFactoryModule = p.getBoolean(KEY_ENABLE_FACTORY, true),
            enableFarmModule = p.getBoolean(KEY_ENABLE_FARM, true),
            enableTradePortModule = p.getBoolean(KEY_ENABLE_TRADE, false),
            enableSalvageModule = p.getBoolean(KEY_ENABLE_SALVAGE, false),
            enableTrashModule = p.getBoolean(KEY_ENABLE_TRASH, false),
            mergeSpeed = MergeSpeed.fromName(p.getString(KEY_MERGE_SPEED, null)),
            mergeMaxActionsPerCycle = p.getInt(KEY_MERGE_MAX_ACT, 400).coerceIn(50, 1000),
            trashCollectMode = TrashCollectMode.fromName(p.getString(KEY_TRASH_MODE, null)),
            trashBoatDurationSec = p.getInt(KEY_TRASH_BOAT_DUR, 30).coerceIn(15, 180),
            targetStock = p.getInt(KEY_TARGET_STOCK, 50).coerceIn(1, 50),
            loopIntervalSec = p.getInt(KEY_LOOP_INTERVAL, 20).coerceIn(5, 600),
            maxCraftsPerVisit = p.getInt(KEY_MAX_CRAFTS, 50).coerceIn(6, 80),
            autoCollect = p.getBoolean(KEY_AUTO_COLLECT, true),
            fillFastItems = p.getBoolean(KEY_FILL_FAST, true),
            farmPlotCount = p.getInt(KEY_FARM_PLOTS, 6).coerceIn(1, 6),
            farmPreferredSeedSlot = p.getInt(KEY_FARM_SEED, -1).coerceIn(-1, 5),
            factoryRules = rules,
            updateManifestUrl = p.getString(KEY_UPDATE_URL, null) ?: BuildConfig.DEFAULT_UPDATE_URL,
            autoCheckUpdates = p.getBoolean(KEY_AUTO_CHECK_UPDATE, true)
        )
    }

    /**
     * Numbers are clamped here with the same bounds load uses, so the values written always lie
     * inside those ranges.
     */
    fun save(context: Context, settings: BotSettings) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rulesJson = JSONObject()
        // Each rule becomes a nested object under its factory name, one entry per map key.
        settings.factoryRules.forEach { (name, rule) ->
            rulesJson.put(
                name,
                JSONObject().apply {
                    put("enabled", rule.enabled)
                    put("preferredSlot", rule.preferredSlot)
                    put("customTargetStock", rule.customTargetStock)
                }
            )
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // which is why the load that follows already sees these values.
        p.edit()
            .putBoolean(KEY_ENABLE_MERGE, settings.enableMergeModule)
            .putString(KEY_MERGE_SPEED, settings.mergeSpeed.name)
            .putInt(KEY_MERGE_MAX_ACT, settings.mergeMaxActionsPerCycle.coerceIn(50, 1000))
            .putBoolean(KEY_ENABLE_FACTORY, settings.enableFactoryModule)
            .putBoolean(KEY_ENABLE_FARM, settings.enableFarmModule)
            .putBoolean(KEY_ENABLE_TRADE, settings.enableTradePortModule)
            .putBoolean(KEY_ENABLE_SALVAGE, settings.enableSalvageModule)
            .putBoolean(KEY_ENABLE_TRASH, settings.enableTrashModule)
            .putString(KEY_TRASH_MODE, settings.trashCollectMode.name)
            .putInt(KEY_TRASH_BOAT_DUR, settings.trashBoatDurationSec.coerceIn(15, 180))
            .putInt(KEY_TARGET_STOCK, settings.targetStock.coerceIn(1, 50))
            .putInt(KEY_LOOP_INTERVAL, settings.loopIntervalSec.coerceIn(5, 600))
            .putInt(KEY_MAX_CRAFTS, settings.maxCraftsPerVisit.coerceIn(6, 80))
            .putBoolean(KEY_AUTO_COLLECT, settings.autoCollect)
            .putBoolean(KEY_FILL_FAST, settings.fillFastItems)
            .putInt(KEY_FARM_PLOTS, settings.farmPlotCount.coerceIn(1, 6))
            .putInt(KEY_FARM_SEED, settings.farmPreferredSeedSlot.coerceIn(-1, 5))
            .putString(KEY_RULES_JSON, rulesJson.toString())
            .putString(KEY_UPDATE_URL, settings.updateManifestUrl.trim())
            .putBoolean(KEY_AUTO_CHECK_UPDATE, settings.autoCheckUpdates)
            .apply()
        // Listeners receive this reloaded copy rather than the argument, so they see clamped
        // numbers and the trimmed URL. They run on the caller's thread before save returns.
        val loaded = load(context)
        listeners.forEach { it(loaded) }
    }

    /** Lưu cấu hình riêng cho 1 nhà máy. */
    fun updateRule(context: Context, factoryName: String, rule: FactoryCustomRule) {
        // Starting from the stored settings keeps every other field and rule as saved. put
        // replaces an existing rule of the same name or adds a new one, and save then notifies
        // listeners.
        val current = load(context)
        val updated = current.factoryRules.toMutableMap().apply { put(factoryName, rule) }
        save(context, current.copy(factoryRules = updated))
    }

    /**
     * The copy-on-write list lets a listener remove itself during the forEach in save without
     * breaking the iteration.
     */
    private val listeners = CopyOnWriteArrayList<(BotSettings) -> Unit>()

    fun addListener(listener: (BotSettings) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Removal matches by equality, so the same lambda instance that was passed to addListener must
     * be passed here.
     */
    fun removeListener(listener: (BotSettings) -> Unit) {
        listeners.remove(listener)
    }
}

/** Danh sách các nhà máy mặc định. */
val BUILTIN_FACTORIES: List<String> = listOf(
    "Nhà Máy Khai Thác Nước",
    "Nhà Máy Kim Loại",
    "Nhà Máy Chế Biến Cá",
    "Nhà Bếp Hải Sản",
    "Nhà Bếp Nông Sản",
    "Xây Dựng Nhà Máy Nguyên Liệu",
    "Nhà Máy Vật Liệu Xây Dựng",
    "Xưởng Nội Thất",
    "Xưởng May",
    "Nhà Máy Vật Tư Hàng Ngày",
    "Nhà Máy Đồ Chơi",
    "Nhà Máy Tuyển Chọn Hạt Giống"
)
