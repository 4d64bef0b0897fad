package com.daldavel.module.hivepromotion.impl.promotion;

import android.app.AlertDialog;
import android.content.Context;

import com.daldavel.module.hivepromotion.base.Resource;

import org.json.JSONArray;

/** Asks whether to quit, and offers the server's other games. */
public class PromotionExitDialog {
    public interface PromotionExitDialogListener {
        void onMoreGames();
        void onExit();
        void onCancel();
        void onDialogShow();
    }

    private final AlertDialog dialog;

    public PromotionExitDialog(Context context, PromotionNetwork.ResponseMoregames moregames, PromotionExitDialogListener listener) {
        JSONArray games = moregames.games();
        StringBuilder message = new StringBuilder(Resource.getString(context, "hive_promotion_exit_message"));
        for (int i = 0; i < games.length(); i++) {
            message.append("\n").append(games.optJSONObject(i) == null ? "" : games.optJSONObject(i).optString("title"));
        }
        dialog = new AlertDialog.Builder(context)
                .setMessage(message.toString())
                .setPositiveButton(Resource.getString(context, "hive_promotion_exit_exit"), (d, w) -> listener.onExit())
                .setNeutralButton(Resource.getString(context, "hive_promotion_exit_more_games"), (d, w) -> listener.onMoreGames())
                .setNegativeButton(Resource.getString(context, "hive_promotion_exit_cancel"), (d, w) -> listener.onCancel())
                .setOnCancelListener(d -> listener.onCancel())
                .create();
        dialog.setOnShowListener(d -> listener.onDialogShow());
    }

    public void show() {
        dialog.show();
    }
}
