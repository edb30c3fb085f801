/*
 * Builds MaterialDialog instances without showing them, so callers can chain extra setup such as a
 * title and then call show. An empty button label leaves that button out. The resource variant
 * resolves its strings and then follows the same rule, and the list variant shows a titled list of
 * plain items.
 */
package com.solvotro.common.utils.dialog

import android.content.Context
import androidx.annotation.StringRes
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems

/**
 * 对话框：空的按钮文字表示不显示该按钮
 */
object DialogHelper {

    @JvmStatic
    fun createDialog(context: Context, content: String, positive: String, negative: String,
                     onPositive: ((MaterialDialog) -> Unit)?, onNegative: ((MaterialDialog) -> Unit)?): MaterialDialog {
        val dialog = MaterialDialog(context).message(text = content)
        // A null click callback still adds the button, just with no extra action attached.
        if (positive.isNotEmpty()) dialog.positiveButton(text = positive, click = onPositive)
        if (negative.isNotEmpty()) dialog.negativeButton(text = negative, click = onNegative)
        return dialog
    }

    @JvmStatic
    fun createResDialog(context: Context, @StringRes content: Int, @StringRes positive: Int, @StringRes negative: Int,
                        onPositive: ((MaterialDialog) -> Unit)?, onNegative: ((MaterialDialog) -> Unit)?): MaterialDialog {
        return createDialog(context, context.getString(content), context.getString(positive), context.getString(negative),
            onPositive, onNegative)
    }

    @JvmStatic
    fun createListDialog(context: Context, title: String, items: List<String>,
                         onSelect: (MaterialDialog, Int, CharSequence) -> Unit): MaterialDialog {
        return MaterialDialog(context).title(text = title).listItems(items = items, selection = onSelect)
    }
}
