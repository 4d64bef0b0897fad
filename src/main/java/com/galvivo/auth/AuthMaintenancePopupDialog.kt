/*
 * Builds a popup dialog with a title, a message, up to two text buttons, a close button and an
 * optional countdown timer. The Builder collects settings in one shared params object, and
 * create() runs three steps in a fixed order: load the layout, wire the views and buttons, then
 * set up the timer. The views are looked up by id, so the layout must be set before the other two
 * steps run. All three buttons go through a single click listener that runs on the main looper,
 * calls the matching listener from the params and then dismisses the dialog.
 */
package com.galvivo.auth

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView
import com.galvivo.core.gamepad.GamepadFocusSpec
import com.galvivo.core.gamepad.HiveGamepad
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.view.HiveTextView

class AuthMaintenancePopupDialog(_hivePopupDialogParams: HivePopupDialogParams) : HivePopupDialog(_hivePopupDialogParams) {

    /**
     * Assigned only in authMaintenanceTimerSetting; setRemainingTime checks isInitialized so it
     * can be called before then without throwing.
     */
    lateinit var timerTextView:TextView

    fun authMaintenanceTimerSetting(hivePopupDialogParams: HivePopupDialogParams) {
        timerTextView = findViewById(Resource.getViewId(hivePopupDialogParams.context, "hive_default_popup_dialog_timer"))
        val remainTime: Int = hivePopupDialogParams.remainingTime
        // Only a positive count shows the timer; zero or a negative value hides it. For example,
        // remainingTime 90 shows "00:01:30".
        if (remainTime > 0) {
            timerTextView.text = formatTime(remainTime)
            timerTextView.visibility = VISIBLE
        } else {
            timerTextView.visibility = GONE
        }
    }
    /**
     * Changes only the text, never the visibility, so a timer that was hidden at creation stays
     * hidden when updated. Calls made before create() are ignored.
     */
    fun setRemainingTime(time: Int) {
        if (::timerTextView.isInitialized) {
            timerTextView.text = formatTime(time)
        }
    }
    /**
     * Relies on hivePopupDialogLoadLayout having already set the content view, since every view
     * here is found by id in that layout.
     */
    override fun hivePopupDialogButtonSetting(hivePopupDialogParams: HivePopupDialogParams) {

        val dialogTitle: HiveTextView =
            findViewById(Resource.getViewId(hivePopupDialogParams.context, "hive_default_popup_dialog_title"))
        val dialogMessage: TextView =
            findViewById(Resource.getViewId(hivePopupDialogParams.context, "hive_default_popup_dialog_message"))
        val subButton: TextView =
            findViewById(Resource.getViewId(hivePopupDialogParams.context, "hive_default_popup_dialog_sub_button"))
        val mainButton: TextView =
            findViewById(Resource.getViewId(hivePopupDialogParams.context, "hive_default_popup_dialog_main_button"))
        val closeButton: HiveAnimationButton =
            findViewById(Resource.getViewId(hivePopupDialogParams.context, "hive_default_popup_dialog_close"))

        // A null or whitespace-only title hides the title view instead of leaving it empty.
        if (hivePopupDialogParams.title == null || hivePopupDialogParams.title!!.isBlank()) {
            dialogTitle.visibility = GONE
        } else {
            dialogTitle.text = hivePopupDialogParams.title
        }

        if (hivePopupDialogParams.message == null || hivePopupDialogParams.message!!.isBlank()) {
            dialogMessage.visibility = GONE
        } else {
            // Only BLACKLIST messages that contain a closing font tag are parsed as HTML. Every
            // other message, including HTML in other dialog types, is set as plain text.
            if (hivePopupDialogParams.dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST &&
                hivePopupDialogParams.message.toString().contains("</font>")
            ) {
                // Custom font face names are swapped for Android system families before parsing,
                // so the font tags resolve to fonts the platform has.
                dialogMessage.setText(
                    Html.fromHtml(
                        hivePopupDialogParams.message.toString()
                            .replace(
                                "face='hive-font-regular'",
                                "face='sans-serif'"
                            ).replace(
                                "face='hive-font-medium'",
                                "face='sans-serif-medium'"
                            ).replace(
                                "face='hive-font-light'",
                                "face='sans-serif-light'"
                            ),
                        Html.FROM_HTML_MODE_LEGACY
                    )
                )
                // Adds 2sp of extra line spacing, converted to pixels for this display, with a
                // multiplier of 1. This applies only to the HTML branch.
                dialogMessage.setLineSpacing(
                    TypedValue.applyDimension(
                        COMPLEX_UNIT_SP,
                        2f,
                        hivePopupDialogParams.context.getResources().getDisplayMetrics()
                    ), 1f
                )
            } else {
                dialogMessage.text = hivePopupDialogParams.message
            }
        }

        // Whitespace-only text is not applied, so the button keeps its label from the layout. The
        // load step hides a button only for null or empty text, so a label of spaces leaves the
        // button visible with its default label.
        if (hivePopupDialogParams.subButtonText != null && !hivePopupDialogParams.subButtonText!!.isBlank()) {
            subButton.text = hivePopupDialogParams.subButtonText
        }

        if (hivePopupDialogParams.mainButtonText != null && !hivePopupDialogParams.mainButtonText!!.isBlank()) {
            mainButton.text = hivePopupDialogParams.mainButtonText
        }

        // With no close listener the close button is hidden, and gamepad B then targets a view
        // that is gone.
        if (hivePopupDialogParams.closeButtonListener == null) {
            closeButton.visibility = GONE
        }

        val dialog = this
        // Shared by all three buttons and matched by view id. The work is posted to the main
        // looper, so it runs after the current touch event finishes. The dialog is dismissed after
        // any button, even when that button has no listener, and this also triggers the dismiss
        // listener.
        val buttonClickListener = View.OnClickListener { v ->
            Handler(Looper.getMainLooper()).post {
                if (subButton != null && v.id == subButton.id) {
                    if (hivePopupDialogParams.subButtonListener != null) {
                        hivePopupDialogParams.subButtonListener!!.onClick(v)
                    }
                } else if (mainButton != null && v.id == mainButton.id) {
                    if (hivePopupDialogParams.mainButtonListener != null) {
                        hivePopupDialogParams.mainButtonListener!!.onClick(v)
                    }
                } else if (closeButton != null && v.id == closeButton.id) {
                    if (hivePopupDialogParams.closeButtonListener != null) {
                        hivePopupDialogParams.closeButtonListener!!.onClick(v)
                    }
                }
                dialog.dismiss()
            }

        }
        // The sub button uses a semi-transparent white touch effect, while the main button uses
        // the default effect. Both forward the clicked view to the shared listener.
        subButton.setTouchEffect(Color.argb(117, 255, 255, 255)) {
            buttonClickListener.onClick(it)
        }
        mainButton.setTouchEffect() {
            buttonClickListener.onClick(it)
        }
        // The animated close button reports clicks without a view, so closeButton itself is passed
        // to make the id match in the shared listener.
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClicked() {
                buttonClickListener.onClick(closeButton)
            }
        })
        // A cancel listener fires on cancel, such as the back key, not on button taps, because
        // those call dismiss() directly.
        if (hivePopupDialogParams.cancelListener != null) {
            setOnCancelListener(hivePopupDialogParams.cancelListener!!)
        }
        if (hivePopupDialogParams.dismissListener != null) {
            setOnDismissListener(hivePopupDialogParams.dismissListener!!)
        }
        // Gamepad navigation cycles through the three buttons, and B taps the close button. The
        // scroll view is registered so the message can be scrolled.
        val scrollView = findViewById<View>(Resource.getViewId(hivePopupDialogParams.context, "hive_default_popup_scroll_view"))
        (HiveGamepad.setFocusSpec(
            window, GamepadFocusSpec(
                targets = {
                    listOf(
                        subButton,
                        mainButton,
                        closeButton
                    )
                },
                cancelTarget = {
                    closeButton
                },
                scrollTarget = {
                    scrollView
                }

            )
        ))
    }

    /**
     * Hides the sub and main buttons when their text is null or empty, before the button setup
     * runs.
     */
    override fun hivePopupDialogLoadLayout(hivePopupDialogParams: HivePopupDialogParams) {
        setContentView(Resource.getLayoutId(hivePopupDialogParams.context, "hive_default_popup"))

        if (TextUtils.isEmpty(hivePopupDialogParams.subButtonText)) {
            findViewById<View>(
                Resource.getViewId(
                    hivePopupDialogParams.context,
                    "hive_default_popup_dialog_sub_button"
                )
            ).visibility = GONE
        }

        if (TextUtils.isEmpty(hivePopupDialogParams.mainButtonText)) {
            findViewById<View>(
                Resource.getViewId(
                    hivePopupDialogParams.context,
                    "hive_default_popup_dialog_main_button"
                )
            ).visibility = GONE
        }
    }
    /**
     * Converts seconds to HH:MM:SS, padding each part to two digits. For example, 3725 gives 1
     * hour, then 125 seconds remain, which is 2 minutes and 5 seconds, so "01:02:05". Hours of 100
     * or more print all their digits, so 360000 gives "100:00:00".
     */
    private fun formatTime(remainTime: Int): String {
        var restTime = remainTime
        var timeText = ""
        var hour = 0
        var minute = 0
        var second = 0
        hour = restTime / 60 / 60
        restTime -= hour * 60 * 60
        minute = restTime / 60
        restTime -= minute * 60
        second = restTime

        if (hour < 10) {
            timeText += "0$hour:"
        } else {
            timeText += "$hour:"
        }

        if (minute < 10) {
            timeText += "0$minute:"
        } else {
            timeText += "$minute:"
        }

        if (second < 10) {
            timeText += "0$second"
        } else {
            timeText += second.toString()
        }

        return timeText
    }
    /**
     * Setters write into the inherited hivePopupDialogParams and return the builder so calls can
     * be chained.
     */
    class Builder(context: Context) : HivePopupDialog.Builder(context) {

        fun setCancelListener(cancelListener: DialogInterface.OnCancelListener): Builder {
            hivePopupDialogParams.cancelListener = cancelListener
            return this
        }
        fun setDismissListener(dismissListener: DialogInterface.OnDismissListener): Builder {
            hivePopupDialogParams.dismissListener = dismissListener
            return this
        }
        /**
         * Time is in seconds, as formatTime expects.
         */
        fun setTimer(remainingTime: Int):Builder {
            // Stored here and read only when create() runs authMaintenanceTimerSetting. Later
            // changes go through setRemainingTime on the dialog.
            hivePopupDialogParams.remainingTime = remainingTime
            return this
        }

        /**
         * Layout, then buttons, then timer: the last two steps find their views in the layout
         * loaded by the first.
         */
        override fun create(): AuthMaintenancePopupDialog {
            val dialog = AuthMaintenancePopupDialog(hivePopupDialogParams)

            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            dialog.authMaintenanceTimerSetting(hivePopupDialogParams)
            return dialog
        }
    }
}
