package com.brametro.waterworld

/** Một tính năng có thể bật/tắt. */
interface AutomationModule {
    /** Khóa định danh. */
    val id: String
    /**
     * Display label; the identifying key is id.
     */
    val displayName: String

    /** Có đang bật trong [settings] hay không. */
    fun isEnabled(settings: BotSettings): Boolean

    /**
     * Chạy 1 vòng.
     * Trả về số thao tác đã thực hiện.
     */
    suspend fun run(ctx: ModuleContext): Int
}
