package com.brametro.waterworld

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.collections.ArrayDeque

/** Logger đơn giản cho các module automation, luôn phát log cho các listener. */
object BotLogger {
    private const val TAG = "BrameTro"
    private const val MAX_LINES = 250
    /**
     * SimpleDateFormat is not thread-safe; every use is inside a synchronized method.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val lines = ArrayDeque<String>()
    private val listeners = CopyOnWriteArrayList<(List<String>) -> Unit>()

    @Synchronized
    fun log(msg: String) {
        val line = "${timeFmt.format(Date())} $msg"
        Log.i(TAG, msg)
        // Keeps at most 250 lines, dropping the oldest.
        if (lines.size >= MAX_LINES) lines.removeFirst()
        lines.addLast(line)
        // Listeners get a copy and run while the lock is held, on the logging thread.
        val snap = lines.toList()
        listeners.forEach { it(snap) }
    }

    @Synchronized
    fun clear() {
        lines.clear()
        listeners.forEach { it(emptyList()) }
    }

    @Synchronized
    fun snapshot(): List<String> = lines.toList()

    /** Đăng ký listener; listener mới được gọi ngay 1 lần với log hiện tại. */
    fun addListener(listener: (List<String>) -> Unit) {
        listeners.add(listener)
        // A log between these two calls may reach the listener twice.
        listener(snapshot())
    }

    fun removeListener(listener: (List<String>) -> Unit) {
        listeners.remove(listener)
    }
}
