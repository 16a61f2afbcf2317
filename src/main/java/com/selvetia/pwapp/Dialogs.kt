/*
 * Shows a titled single-choice list with one item pre-checked. Tapping an item closes the dialog
 * first and then reports the tapped position to the listener.
 */
package com.selvetia.pwapp

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

interface OnSingleChoiceItemClickListener {
    fun onItemClick(dialogInterface: DialogInterface, position: Int)
}

fun Activity.showSingleChoiceDialog(titleRes: Int, checkedItem: Int, items: Array<String?>, listener: OnSingleChoiceItemClickListener) {
    AlertDialog.Builder(this).setTitle(titleRes).setSingleChoiceItems(items, checkedItem) { dialog, position ->
        dialog.dismiss()
        listener.onItemClick(dialog, position)
    }.show()
}
