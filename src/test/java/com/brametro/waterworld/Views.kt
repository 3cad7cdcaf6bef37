/*
 * Finds views by the start of their displayed text; find searches the flattened list that all
 * builds from the tree.
 */
package com.brametro.waterworld

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Tìm view theo chữ hiển thị (khớp đầu chuỗi). */
object Views {
    /**
     * Walks depth-first, each parent before its children.
     */
    fun all(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else listOf(root)

    /**
     * Throws AssertionError when no TextView matches, never returns null.
     */
    fun find(root: View, text: String): TextView =
        all(root).filterIsInstance<TextView>().firstOrNull { it.text.toString().startsWith(text) }
            ?: throw AssertionError("Không thấy \"$text\"")
}
