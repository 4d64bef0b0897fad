/*
 * Holds a popup's texts, button listeners and countdown in a params object that a chained Builder
 * fills, and builds the dialog from it. create() makes the dialog and then, with the same params
 * object, asks it first to load its layout and then to bind its buttons. Here both steps do
 * nothing, so a subclass must override them, and the Builder's create(), to give the popup any
 * content.
 */
package com.galvivo.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.Window

/**
 * The SDK's popup: a title, a message and up to three buttons, as [HivePopupDialogParams] gives
 * them. Subclasses load the layout and bind the buttons.
 */
open class HivePopupDialog(params: HivePopupDialogParams) : Dialog(params.context) {
    init {
        // Dialog accepts window features only before content is set, so this runs in init, ahead
        // of any layout a subclass loads.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    class HivePopupDialogParams(val context: Context) {
        enum class NativeDialogType { MAINTENANCE, BLACKLIST }

        var dialogType = NativeDialogType.MAINTENANCE
        var title: CharSequence? = null
        var message: CharSequence? = null
        var subButtonText: CharSequence? = null
        var mainButtonText: CharSequence? = null
        var subButtonListener: View.OnClickListener? = null
        var mainButtonListener: View.OnClickListener? = null
        var closeButtonListener: View.OnClickListener? = null
        var cancelListener: DialogInterface.OnCancelListener? = null
        var dismissListener: DialogInterface.OnDismissListener? = null
        /** Seconds left, shown as a countdown when positive. */
        var remainingTime = 0
    }

    open fun hivePopupDialogLoadLayout(hivePopupDialogParams: HivePopupDialogParams) {}

    open fun hivePopupDialogButtonSetting(hivePopupDialogParams: HivePopupDialogParams) {}

    open class Builder(context: Context) {
        /**
         * Each setter writes into this one object and returns the same Builder, so calls chain and
         * a later call overwrites an earlier one.
         */
        val hivePopupDialogParams = HivePopupDialogParams(context)

        fun setTitle(title: CharSequence?): Builder = apply { hivePopupDialogParams.title = title }

        fun setMessage(message: CharSequence?): Builder = apply { hivePopupDialogParams.message = message }

        fun setSubButton(text: CharSequence?, listener: View.OnClickListener?): Builder = apply {
            hivePopupDialogParams.subButtonText = text
            hivePopupDialogParams.subButtonListener = listener
        }

        fun setMainButton(text: CharSequence?, listener: View.OnClickListener?): Builder = apply {
            hivePopupDialogParams.mainButtonText = text
            hivePopupDialogParams.mainButtonListener = listener
        }

        /** Without a listener, the popup has no close button. */
        fun setCloseButton(listener: View.OnClickListener?): Builder = apply { hivePopupDialogParams.closeButtonListener = listener }

        open fun create(): HivePopupDialog = HivePopupDialog(hivePopupDialogParams).also {
            // The layout is loaded before the buttons are bound, so a subclass's binding step can
            // use the views that layout created.
            it.hivePopupDialogLoadLayout(hivePopupDialogParams)
            it.hivePopupDialogButtonSetting(hivePopupDialogParams)
        }
    }
}
