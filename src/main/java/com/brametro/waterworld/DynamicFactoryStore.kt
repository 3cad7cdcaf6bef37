package com.brametro.waterworld

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * [MỞ RỘNG] Lưu CÔNG THỨC (chữ ký pixel) của các nhà máy MỚI do bot tự phát hiện khi scan,
 * để lần sau nhận diện được ngay, và cho phép ĐỔI TÊN chúng.
 */
object DynamicFactoryStore {
    private const val PREFS = "thegioinuoc_dynamic_factories"
    private const val KEY_SIGNATURES = "signatures_json"

    /** Được gọi mỗi lần lưu chữ ký xong. */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** name -> vector pixel. Rỗng nếu chưa có / lỗi đọc. */
    @Synchronized
    fun loadSignatures(context: Context): LinkedHashMap<String, IntArray> {
        val map = LinkedHashMap<String, IntArray>()
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SIGNATURES, null) ?: return map
        try {
            val obj = JSONObject(raw)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val name = keys.next()
                val arr = obj.getJSONArray(name)
                val vec = IntArray(arr.length()) { i -> arr.getInt(i) }
                map[name] = vec
            }
        } catch (_: Exception) {}
        return map
    }

    @Synchronized
    fun saveSignatures(context: Context, sigs: Map<String, IntArray>) {
        val obj = JSONObject()
        for ((name, vec) in sigs) {
            val arr = JSONArray()
            for (v in vec) arr.put(v)
            obj.put(name, arr)
        }
        // Listeners run on the calling thread while this object's lock is held.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_SIGNATURES, obj.toString()).apply()
        // báo các listener đã đăng ký
        for (l in listeners) l()
    }

    /**
     * Đăng ký một nhà máy MỚI do bot tự phát hiện.
     * Tự đặt tên mặc định "Nhà Máy Mới #<số>" (thêm "_" nếu trùng).
     * Trả về TÊN được gán.
     */
    @Synchronized
    fun registerNewFactory(context: Context, vec: IntArray): String {
        val sigs = loadSignatures(context)
        // The default number counts built-in plus stored factories, so with 5 built-ins and 2
        // stored the first try is "Nhà Máy Mới #8". A renamed factory can still hold that name,
        // which is why the loop appends "_".
        var name = "Nhà Máy Mới #${BUILTIN_FACTORIES.size + sigs.size + 1}"
        while (sigs.containsKey(name) || BUILTIN_FACTORIES.contains(name)) {
            name += "_"
        }
        sigs[name] = vec
        saveSignatures(context, sigs)
        BotLogger.log("[Mở rộng] Tự động phát hiện & lưu nhà máy mới: $name")
        return name
    }

    /**
     * Đổi tên một nhà máy MỚI.
     * Trả false nếu tên mới rỗng, trùng tên cũ hoặc tên một nhà máy khác, hoặc không có nhà máy
     * tên cũ.
     */
    @Synchronized
    fun renameFactory(context: Context, oldName: String, newName: String): Boolean {
        val clean = newName.trim()
        if (clean.isEmpty() || clean == oldName) return false
        val sigs = loadSignatures(context)
        if (sigs.containsKey(clean) || BUILTIN_FACTORIES.contains(clean)) return false
        // Only stored signatures can be renamed, so a built-in name returns false here and no
        // rules are touched.
        val vec = sigs.remove(oldName) ?: return false
        sigs[clean] = vec
        saveSignatures(context, sigs)

        // Chuyển luật cài sẵn của nhà máy này sang tên mới.
        val state = BotConfig.load(context)
        // The signature is already saved under the new name, so moving the rule is a second,
        // separate save.
        val oldRule = state.factoryRules[oldName]
        if (oldRule != null) {
            val rules = LinkedHashMap(state.factoryRules)
            rules.remove(oldName)
            rules[clean] = oldRule
            BotConfig.save(context, state.copy(factoryRules = rules))
        }

        return true
    }

    /** Nhà máy mặc định + nhà máy mới bot đã phát hiện. */
    fun getAllKnownFactoryNames(context: Context): List<String> =
        BUILTIN_FACTORIES + loadSignatures(context).keys.toList()

    /**
     * A name that is both built-in and stored counts as built-in.
     */
    fun isDynamicFactory(context: Context, name: String): Boolean =
        name !in BUILTIN_FACTORIES && loadSignatures(context).containsKey(name)

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
}
