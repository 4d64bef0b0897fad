package com.daldavel.peppermint.util;

import com.galvivo.ResultAPI;
import com.galvivo.auth.AuthKeys;
import com.galvivo.base.Property;
import com.galvivo.module.HiveModuleManager;
import com.galvivo.module.HiveModuleName;
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames;
import com.galvivo.social.SocialHiveImpl;
import com.galvivo.ui.Util;
import com.daldavel.peppermint.PeppermintCallback;

import android.text.TextUtils;

import org.json.JSONObject;

import kotlin.Unit;

/**
 * Peppermint's shared steps: its result log, the game's links once a player is signed in, and
 * Play Games sign-in beside the hub's.
 */
public class PeppermintUtilManager {
	private static final PeppermintUtilManager instance = new PeppermintUtilManager();
	private boolean pgsAutoLogin = false;

	public static PeppermintUtilManager getInstance() {
		return instance;
	}

	public void showLogWithJsonData(ResultAPI result, String api, JSONObject data) {
		PeppermintLog.i(api + " : " + result + ", " + data);
	}

	/** The game's links (hive schemes) are handled from now on. */
	public void setEngagementForHiveScheme() {
		Util.INSTANCE.setStandAloneSchemeEvent();
	}

	/** Tells the hub the Play Games player of the signed-in one, when Play Games has signed someone in. */
	public void pgsPlayerIdUpdate() {
		ProviderGooglePlayGames playGames = playGames();
		if (playGames == null) return;
		playGames.isAuthenticated((playerId, authCode) -> {
			if (!TextUtils.isEmpty(playerId)) {
				try {
					SocialHiveImpl.INSTANCE.hub("pgs/player", new JSONObject().put("player_id", playerId), (result, data) -> Unit.INSTANCE);
				} catch (Exception e) {
					PeppermintLog.i("pgsPlayerIdUpdate : " + e);
				}
			}
			return Unit.INSTANCE;
		});
	}

	public void setEnablePGSAutoLogin(boolean enable) {
		pgsAutoLogin = enable;
	}

	/**
	 * How the next start signs in: "hive_pgs" when Play Games has a player, "auto_guest" or
	 * "auto_hive" with a kept guest or account session, else "hive".
	 */
	public void prepareAutoLoginForPGS(final PeppermintCallback callback) {
		if (!pgsAutoLogin) return;
		ProviderGooglePlayGames playGames = playGames();
		if (playGames == null) {
			answer(callback, "");
			return;
		}
		playGames.isAuthenticated((playerId, authCode) -> {
			answer(callback, playerId);
			return Unit.INSTANCE;
		});
	}

	private void answer(PeppermintCallback callback, String playerId) {
		if (callback == null) return;
		String loginType = !TextUtils.isEmpty(playerId) ? "hive_pgs"
				: !TextUtils.isEmpty(Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY)) ? "auto_guest"
				: !TextUtils.isEmpty(Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_SESSION_KEY)) ? "auto_hive" : "hive";
		try {
			callback.run(new JSONObject().put("error_code", 0).put("loginType", loginType));
		} catch (Exception e) {
			PeppermintLog.i("prepareAutoLoginForPGS : " + e);
		}
	}

	private ProviderGooglePlayGames playGames() {
		Object module = HiveModuleManager.INSTANCE.getHiveModule(HiveModuleName.authV4_Provider_GooglePlayGames);
		return module instanceof ProviderGooglePlayGames ? (ProviderGooglePlayGames) module : null;
	}
}
