package com.solvotro.common.utils.dialog

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog

/**
 * 对话框：空的按钮文字表示不显示该按钮
 */
object DialogHelper {

    @JvmStatic
    fun createDialog(context: Context, content: String, positive: String, negative: String,
                     onPositive: ((MaterialDialog) -> Unit)?, onNegative: ((MaterialDialog) -> Unit)?): MaterialDialog {
        val dialog = MaterialDialog(context).message(text = content)
        if (positive.isNotEmpty()) dialog.positiveButton(text = positive, click = onPositive)
        if (negative.isNotEmpty()) dialog.negativeButton(text = negative, click = onNegative)
        return dialog
    }
}
