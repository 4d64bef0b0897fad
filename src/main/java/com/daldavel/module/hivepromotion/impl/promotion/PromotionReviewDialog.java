/*
 * Builds one AlertDialog at construction from the server's review labels and sends each button to
 * the listener: positive to onReview, neutral to onNext, and negative to onCancel. Cancelling the
 * dialog, as with the back key, also goes to onCancel. show() displays it, and onDialogShow fires
 * once it is on screen.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.app.AlertDialog;
import android.content.Context;

import com.daldavel.module.hivepromotion.base.Resource;

/** Asks the player to review the game, with the server's title and message. */
public class PromotionReviewDialog {
    public interface PromotionReviewDialogListener {
        void onReview();
        void onNext();
        void onCancel();
        void onDialogShow();
    }

    private final AlertDialog dialog;

    /**
     * Nothing is shown here. A null listener would only fail later, when a button is pressed or
     * the dialog is shown.
     */
    public PromotionReviewDialog(Context context, PromotionNetwork.ResponseReview review, PromotionReviewDialogListener listener) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(review.label_title)
                .setMessage(review.label_msg)
                .setPositiveButton(Resource.getString(context, "hive_promotion_review_ok"), (d, w) -> listener.onReview())
                .setNeutralButton(Resource.getString(context, "hive_promotion_review_next"), (d, w) -> listener.onNext())
                .setNegativeButton(Resource.getString(context, "hive_promotion_review_no"), (d, w) -> listener.onCancel())
                .setOnCancelListener(d -> listener.onCancel())
                .create();
        // Set after create() because AlertDialog.Builder has no show listener.
        dialog.setOnShowListener(d -> listener.onDialogShow());
    }

    public void show() {
        dialog.show();
    }
}
