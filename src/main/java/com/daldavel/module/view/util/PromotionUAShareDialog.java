/*
 * Builds a plain-text ACTION_SEND intent of the message, a newline and the link. It opens the
 * system chooser from the most recent game Activity and reports to the listener right away.
 */
package com.daldavel.module.view.util;

import android.content.Intent;

import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;

/** Shares the player's invitation (message and link) through Android's share sheet. */
public class PromotionUAShareDialog {
    public interface PromotionShareListener extends Promotion.PromotionShareListener {
    }

    private final String message;
    private final String link;
    private final PromotionShareListener listener;

    public PromotionUAShareDialog(String message, String link, PromotionShareListener listener) {
        this.message = message;
        this.link = link;
        this.listener = listener;
    }

    public void show() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message + "\n" + link);
        // getRecentActivity throws IllegalStateException when no game Activity is tracked.
        HiveActivity.getRecentActivity().startActivity(Intent.createChooser(send, null));
        // Called as soon as the chooser is started, not after the player picks a target, with a
        // ResultAPI built without arguments.
        if (listener != null) listener.onPromotionShare(new ResultAPI());
    }
}
