/*
 * Connects promotion requests to the Mercury and Offerwall libraries and to PromotionImpl, and
 * reports results under the PromotionInfo, PromotionShow, PromotionAcquisition and
 * PromotionGetBannerInfo ids. Each public API has overloads that parse JSON with gson into a
 * C2SModuleArgument and then call one worker method. That worker validates the argument, pushes a
 * completion handler onto completionHandlerList and starts a library call whose callback later
 * pops the handler with a result or error. When the caller passes no handler, a default one
 * forwards to delegate.C2SModuleResult. Mercury's plain callback carries only an int code, so the
 * request methods leave context in the static fields callType, showType and badgeType, which
 * FnMercuryCB and FnMercuryCBWithData read when an answer arrives. initialize is where FnMercuryCB
 * is set on libMercury and FnOfferwallCB is given to libOfferwall.
 */
package com.daldavel.module;

import static com.daldavel.module.C2SModuleApi.PromotionAcquisition;
import static com.daldavel.module.C2SModuleApi.PromotionGetBannerInfo;
import static com.daldavel.module.C2SModuleApi.PromotionInfo;
import static com.daldavel.module.C2SModuleApi.PromotionShow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.mercury.Mercury;
import com.daldavel.module.offerwall.Offerwall;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.promotion.PromotionImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance, reached through the static promotion reference used throughout, owns the two
 * library objects. The entry points are static, so the bridge can call them without holding an
 * instance.
 */
public class C2SModulePromotion extends C2SModule {
    /**
     * Values for callType. Each one tells the Mercury callbacks which API a pending result belongs
     * to.
     */
    private static final String CALL_TYPE_BADGE_INFO = "badgeInfo";
    private static final String CALL_TYPE_SHOW = "show";
    private static final String CALL_TYPE_VIEW_INFO = "viewInfo";

    final String SOCIAL_LOGIN = "social_login";
    final String SOCIAL_CAFE = "social_cafe";
    final String SOCIAL_INQUERY = "social_inquery";
    final String MERCURY_SHOW = "mercury_show";
    final String OFFERWALL_SHOW = "offerwall_show";
    final String SOCIAL_MESSAGE = "social_message";
    final String SOCIAL_INVITATION = "social_invitation";
    final String SOCIAL_SELECT = "social_select";
    final String GAME_ = "game_";
    final String GAME_IAPSTORE = "game_iapstore";
    final String GAME_POSTBOX = "game_postbox";

    /**
     * Shared between the request methods and the callbacks: callType picks the callback branch and
     * is null after a rejected request.
     */
    private static String callType;
    /**
     * Numeric view id echoed back as viewId when showType is customWebview. Badge requests also
     * store their fixed negative ids here.
     */
    private static int badgeType;
    /**
     * Name echoed as type or viewId in callback results. Both Info and Show overwrite it, so it
     * reflects the most recent request.
     */
    private static String showType;

    /**
     * Created in the constructor; initialize attaches their callbacks.
     */
    public Mercury libMercury = null;
    public Offerwall libOfferwall = null;

    public C2SModulePromotion() {
        // Both libraries are built from the activity that HiveActivity reports at the moment of
        // construction.
        libMercury = new Mercury(HiveActivity.INSTANCE.getRecentActivity());
        libOfferwall = new Offerwall(HiveActivity.INSTANCE.getRecentActivity());
    }

    /**
     * Returns -15 when the promotion instance or its Offerwall is absent; getStringOfferwallResult
     * names that same value OFFERWALL_DEACTIVATION.
     */
    public static int GetOfferwallState() {
        if (promotion != null && promotion.libOfferwall != null){
            return promotion.libOfferwall.getOfferwallState();
        }
        return -15;
    }

    /**
     * A null or empty string skips parsing and leaves arg null, which the worker replaces with an
     * empty argument. Malformed JSON returns InvalidJsonFormat without reaching the worker or any
     * handler.
     */
    public static C2SModuleError Info(final String json) {
        C2SModuleArgument arg = null;
        if (json != null && json.isEmpty() == false) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Info(arg, null);
    }

    /**
     * Parses the same way as the one-argument form, but the caller's handler replaces the default
     * delegate forwarding.
     */
    public static C2SModuleError Info(final String json, final C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;
        if (json != null && json.isEmpty() == false) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Info(arg, handler);
    }

    public static C2SModuleError Info(final C2SModuleArgument arg) {
        return Info(arg, null);
    }

    /**
     * Dispatches on the type key. badge and view start asynchronous Mercury lookups, while the two
     * cross-promotion banner types answer at once. Validation failures return an error directly
     * and push no handler, so nothing is delivered to the handler or delegate for them.
     */
    public static C2SModuleError Info(C2SModuleArgument arg,
                                      final C2SModuleCompletionHandler handler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        // Without a caller handler, the result is forwarded to delegate under PromotionInfo.
        C2SModuleCompletionHandler innerHandler = handler;
        if (handler == null) {
            innerHandler = new C2SModuleCompletionHandler() {
                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                    delegate.C2SModuleResult(PromotionInfo, result, error);
                }
            };
        }

        final String type = arg.getString("type");

        String vid = social.vid;
        // Only the two cross-promotion banner settings work without a virtual id. Every other
        // type, including an unknown one, fails with NeedLogin before the type is checked.
        if (vid == null && "setCrossPromotionBannerShowing".equals(type) == false && "getCrossPromotionBannerShowing".equals(type) == false) {
            return new C2SModuleError("virtual id is missing", Code.NeedLogin);
        }

        if ("badge".equals(type)) {
            // Set before validation so that FnMercuryCB treats the next plain Mercury callback as
            // a badge result.
            callType = CALL_TYPE_BADGE_INFO;

            // A nonzero integer viewId is taken as a custom webview id; a zero falls through to
            // reading viewId as a name.
            int viewId = arg.getInteger("viewId");
            if (viewId != 0) {
                showType = "customWebview";
                badgeType = viewId;
            } else {
                String viewIdStr = arg.getString("viewId");

                if ("fullBanner".equals(viewIdStr)) {
                    showType = "fullBanner";
                    viewId = -20;
                    badgeType = -20;
                } else if ("main".equals(viewIdStr)) {
                    showType = "main";
                    viewId = -21;
                    badgeType = -21;
                } else if ("notice".equals(viewIdStr)) {
                    showType = "main";
                    viewId = -21;
                    badgeType = -21;
                } else if ("event".equals(viewIdStr)) {
                    showType = "main";
                    viewId = -21;
                    badgeType = -21;
                } else if ("noticeOnly".equals(viewIdStr)) {
                    showType = "noticeOnly";
                    viewId = -22;
                    badgeType = -22;
                } else {
                    callType = null;
                    viewId = 0;
                    badgeType = viewId;
                    return new C2SModuleError("type is missing", Code.InvalidArg);
                }
            }

            // Pushed before the request so the handler is already queued when the badge branch of
            // FnMercuryCB pops PromotionInfo.
            completionHandlerList.Push(PromotionInfo, innerHandler);

            // Passes the resolved id; for example, 'fullBanner' becomes -20. FnMercuryCB reports
            // badgeType 'none' for code -23 and 'new' for any other code.
            promotion.libMercury.mercuryGetBadge(viewId);

        } else if ("view".equals(type)) {
            // Each accepted id gets its own FnMercuryCBWithData, which pops PromotionInfo when
            // Mercury answers.
            callType = CALL_TYPE_VIEW_INFO;

            String uid = social.uid;
            int viewId = arg.getInteger("viewId");

            // Custom ids are stored in badgeType too, because FnMercuryCBWithData echoes badgeType
            // as viewId for customWebview.
            if (viewId != 0) {
                showType = "customWebview";
                badgeType = viewId;

                completionHandlerList.Push(PromotionInfo, innerHandler);

                promotion.libMercury.mercuryGetCustomViewInfo(uid, viewId,
                        new FnMercuryCBWithData());
            } else {
                String viewIdStr = arg.getString("viewId");


                // For named views only showType changes, and the callback echoes that name as
                // viewId. 'notice' uses -12, the same id that Show passes for a non-forced notice.
                if ("fullBanner".equals(viewIdStr)) {
                    showType = "fullBanner";
                    viewId = -11;

                    completionHandlerList.Push(PromotionInfo, innerHandler);

                    promotion.libMercury.mercuryGetCustomViewInfo(uid, viewId,
                            new FnMercuryCBWithData());
                } else if ("notice".equals(viewIdStr)) {
                    showType = "notice";
                    viewId = -12;

                    completionHandlerList.Push(PromotionInfo, innerHandler);

                    promotion.libMercury.mercuryGetCustomViewInfo(uid, viewId,
                            new FnMercuryCBWithData());
                } else if ("event".equals(viewIdStr)) {
                    showType = "event";
                    viewId = -13;

                    completionHandlerList.Push(PromotionInfo, innerHandler);

                    promotion.libMercury.mercuryGetCustomViewInfo(uid, viewId,
                            new FnMercuryCBWithData());
                } else if ("noticeOnly".equals(viewIdStr)) {
                    showType = "noticeOnly";
                    viewId = -16;

                    completionHandlerList.Push(PromotionInfo, innerHandler);

                    promotion.libMercury.mercuryGetCustomViewInfo(uid, viewId,
                            new FnMercuryCBWithData());
                } else {
                    // An unknown name clears callType, so FnMercuryCBWithData ignores any answer
                    // still pending from an earlier view request.
                    callType = null;
                    return new C2SModuleError("type is missing", Code.InvalidArg);
                }
            }
        } else if ("setCrossPromotionBannerShowing".equals(type)) {
            // containsKey is checked first so that an absent key is rejected rather than read
            // through getBoolean.
            if (arg.containsKey("isShowing") == false) {
                return new C2SModuleError("arg key(isShowing) is missing", Code.InvalidArg);
            }

            // The flag is passed to Mercury as 1 or 0 and echoed back as a boolean.
            int isShowing = arg.getBoolean("isShowing") ? 1 : 0;
            promotion.libMercury.setCrossPromotionBannerShowing(isShowing);

            C2SModuleArgument result = new C2SModuleArgument();
            result.put("type", "setCrossPromotionBannerShowing");
            result.put("isShowing", isShowing == 1 ? true : false);

            // A Push followed at once by a Pop runs the handler synchronously, before Info
            // returns, with the type and flag that were just set.
            completionHandlerList.Push(PromotionInfo, innerHandler);
            completionHandlerList.Pop(PromotionInfo, result, null);
        } else if ("getCrossPromotionBannerShowing".equals(type)) {
            C2SModuleArgument result = new C2SModuleArgument();
            result.put("type", "getCrossPromotionBannerShowing");
            // Mercury's 1 becomes true and any other value becomes false.
            result.put("isShowing", promotion.libMercury.getCrossPromotionBannerShowing() == 1 ? true : false);

            completionHandlerList.Push(PromotionInfo, innerHandler);
            completionHandlerList.Pop(PromotionInfo, result, null);
        } else {
            return new C2SModuleError("no info type.", Code.InvalidArg);
        }
        // A no-argument error signals that the request was accepted; the asynchronous outcome
        // arrives only through the handler.
        return new C2SModuleError();
    }

    /**
     * Parses the same way as Info: null or empty JSON gives an empty argument, and malformed JSON
     * returns InvalidJsonFormat.
     */
    public static C2SModuleError Show(final String json) {
        C2SModuleArgument arg = null;
        if (json != null && json.isEmpty() == false) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Show(arg, null);
    }

    public static C2SModuleError Show(final String json, final C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;
        if (json != null && json.isEmpty() == false) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Show(arg, handler);
    }

    public static C2SModuleError Show(final C2SModuleArgument arg) {
        return Show(arg, null);
    }

    /**
     * Every type except review and reviewEx pushes a handler and expects a later Pop from a
     * library callback. review and reviewEx only post a popup to the UI thread.
     */
    public static C2SModuleError Show(C2SModuleArgument arg,
                                      final C2SModuleCompletionHandler handler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler innerHandler = handler;
        if (handler == null) {
            innerHandler = new C2SModuleCompletionHandler() {
                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                    delegate.C2SModuleResult(PromotionShow, result, error);
                }
            };
        }

        // Login is checked before type, so an unknown type without a virtual id reports NeedLogin
        // rather than InvalidArg.
        if (social.vid == null) {
            return new C2SModuleError("virtual id is missing", Code.NeedLogin);
        }

        final String type = arg.getString("type");
        // forced selects a second view id for notice, event and noticeOnly. onGameWindow picks the
        // Mercury call inside mercuryShowEx.
        final boolean forced = arg.getBoolean("forced");
        String additionalInfo = arg.getString("additionalInfo");
        String queryData = arg.getString("fullBanner");
        final boolean onGameWindow = arg.getBoolean("onGameWindow");
        // Removes line feeds between JSON tokens but keeps those inside string values: a feed is
        // kept only while an odd number of quote characters has been seen. Take the text {"k":"a,
        // a line feed, b"}, then another line feed. The first feed follows three quotes and stays;
        // the last follows four and is dropped.
        if (additionalInfo != null && additionalInfo.contains("\n")) {
            StringBuffer origin = new StringBuffer(additionalInfo);
            StringBuffer sb = new StringBuffer();
            int countDOQ = 0; // Double Quotation Mark
            for (int i = 0; i < origin.length(); i++) {
                String c = origin.toString().substring(i, i + 1);
                if (c.equals("\"")) {
                    countDOQ++;
                }
                boolean isLF = origin.toString().substring(i, i + 1).equals("\n");
                if (countDOQ % 2 == 0 && isLF) {
                    // line feeds outside quotes are dropped
                } else {
                    sb.append(origin.charAt(i));
                }
            }
            additionalInfo = sb.toString();
        }

        // Set for every type until the final else clears it, so FnMercuryCB routes the next plain
        // callback to PromotionShow.
        callType = CALL_TYPE_SHOW;

        if ("notice".equals(type)) {
            completionHandlerList.Push(PromotionShow, innerHandler);
            showType = "notice";

            // forced picks -14 instead of -12. event and noticeOnly follow the same pattern with
            // -15 or -13 and -17 or -16.
            if (forced == true) {
                mercuryShowEx(social.uid, -14, additionalInfo, onGameWindow);
            } else {
                mercuryShowEx(social.uid, -12, additionalInfo, onGameWindow);
            }
        } else if ("event".equals(type)) {
            completionHandlerList.Push(PromotionShow, innerHandler);
            showType = "event";

            if (forced == true) {
                mercuryShowEx(social.uid, -15, additionalInfo, onGameWindow);
            } else {
                mercuryShowEx(social.uid, -13, additionalInfo, onGameWindow);
            }
        } else if ("fullBanner".equals(type)) {
            completionHandlerList.Push(PromotionShow, innerHandler);
            showType = "fullBanner";

            // without the image loader the legacy full banner is shown
            if (Mercury.getImageLoaderInitState() == false) {
                mercuryShowEx(social.uid, -9, additionalInfo, onGameWindow);
            } else {
                mercuryShowEx(social.uid, -11, additionalInfo, onGameWindow);
            }
        } else if ("fullBannerLegacy".equals(type)) {
            // fullBannerLegacy always uses -9 and reports showType fullBanner, so its results look
            // the same as those of a fullBanner show.
            completionHandlerList.Push(PromotionShow, innerHandler);
            showType = "fullBanner";

            mercuryShowEx(social.uid, -9, additionalInfo, onGameWindow);
        } else if ("noticeOnly".equals(type)) {
            completionHandlerList.Push(PromotionShow, innerHandler);
            showType = "noticeOnly";

            if (forced == true) {
                mercuryShowEx(social.uid, -17, additionalInfo, onGameWindow);
            } else {
                mercuryShowEx(social.uid, -16, additionalInfo, onGameWindow);
            }
        } else if ("customWebview".equals(type)) {
            // The caller's own viewId is passed to Mercury unchanged, unlike the named types,
            // which use fixed ids.
            int viewId = arg.getInteger("viewId");
            try {
                queryData = arg.getString("queryData");
            } catch (Exception e) {
                e.printStackTrace();
                queryData = "";
            }

            completionHandlerList.Push(PromotionShow, innerHandler);
            showType = "customWebview";

            if (TextUtils.isEmpty(queryData)) {
                mercuryShowEx(social.uid, viewId, additionalInfo, onGameWindow);
            } else {
                mercuryShowEx(social.uid, viewId, additionalInfo, onGameWindow);
            }
        } else if ("review".equals(type)) {
            // Values are captured on the calling thread and the popup is posted to the UI thread.
            // FnMercuryCB skips the network-disconnect error when showType is review.
            String uid = social.uid;
            String vid = social.vid;
            String did = ActiveUser.getDID();
            showType = "review";

            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    promotion.libMercury.showReviewPopup(uid, vid, did);
                }
            });
        } else if ("reviewEx".equals(type)) {
            String uid = social.uid;
            String vid = social.vid;
            String did = ActiveUser.getDID();
            // Works like review but opens the native review popup. FnMercuryCB does not exempt
            // showType reviewEx from the network-disconnect error.
            showType = "reviewEx";

            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    promotion.libMercury.showNativeReviewPopup(uid, vid, did);
                }
            });
        } else if ("moreGames".equals(type)) {
            // Unlike the two review types, this one pushes a handler, so a later close, goback or
            // disconnect code in FnMercuryCB pops it with type moreGames.
            completionHandlerList.Push(PromotionShow, innerHandler);
            final String uid = social.uid;
            final String vid = social.vid;
            final String did = ActiveUser.getDID();
            showType = "moreGames";

            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    promotion.libMercury.showMoregamesPopup(uid, vid, did);
                }
            });
        } else if ("offerwall".equals(type)) {
            // showType keeps whatever the previous request set. FnOfferwallCB answers with type
            // offerwall itself on -12 and with an error on -13.
            completionHandlerList.Push(PromotionShow, innerHandler);

            try {
                queryData = arg.getString("queryData");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // showEx receives additionalInfo after the line feeds outside quotes have been
            // removed.
            promotion.libOfferwall.showEx(additionalInfo);
        } else {
            // Clearing callType keeps FnMercuryCB from popping PromotionShow for a rejected
            // request, for which no handler was pushed.
            callType = null;
            return new C2SModuleError("type is missing", Code.InvalidArg);
        }
        return new C2SModuleError();
    }

    /**
     * Parses the same way as Info and Show before reaching the worker.
     */
    public static C2SModuleError Acquisition(final String json) {
        C2SModuleArgument arg = null;
        if (json != null && json.isEmpty() == false) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Acquisition(arg, null);
    }

    public static C2SModuleError Acquisition(final String json,
                                             final C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;
        if (json != null && json.isEmpty() == false) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Acquisition(arg, handler);
    }

    public static C2SModuleError Acquisition(final C2SModuleArgument arg) {
        return Acquisition(arg, null);
    }

    /**
     * linkShare and qrcodeShare finish synchronously by starting a share chooser and never use the
     * handler; they also need no login. senderInfo and the default branch push a handler and
     * answer from PromotionImpl listeners. The default branch covers any type not listed,
     * including a missing one.
     */
    public static C2SModuleError Acquisition(C2SModuleArgument arg,
                                             final C2SModuleCompletionHandler handler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        final String type = arg.getString("type");
        String url;
        if ("linkShare".equals(type)) {
            url = (String) arg.getObject("url");
            if (TextUtils.isEmpty(url)) {
                return new C2SModuleError("invite link url is missing", Code.InvalidArg);
            }

            // st=11 is appended as an extra query parameter. A url with an existing query keeps it
            // and gains &st=11; a url without one gains ?st=11.
            Uri uri = Uri.parse(url);
            if (uri != null) {
                url = uri.buildUpon().appendQueryParameter("st", "11").toString();
            }

            String title = arg.getString("title");
            String text = arg.getString("message");

            // Make text message
            StringBuffer message = new StringBuffer();
            // The message is the optional text, a line feed, then the url; with no text it is the
            // url alone.
            if (!TextUtils.isEmpty(text)) {
                message.append(text);
                message.append("\n");
            }
            message.append(url);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The subject is set only when a title is given.
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            intent.putExtra(Intent.EXTRA_TEXT, message.toString());
            intent.setType("text/plain");

            // A failure to start the chooser is reported as FailOperation.
            try {
                HiveActivity.INSTANCE.getRecentActivity().startActivity(
                        Intent.createChooser(intent, "Share"));
            } catch (Exception e) {
                return new C2SModuleError("link share fail.", Code.FailOperation);
            }

        } else if ("qrcodeShare".equals(type)) {
            // The QR image arrives as a hex string. For example, 'abc' is padded to '0abc' and
            // decodes to the bytes 0x0a and 0xbc.
            String strHexQrCode = arg.getString("data");
            byte[] qrcode = hexToByteArray(strHexQrCode);
            if (TextUtils.isEmpty(strHexQrCode)) {
                return new C2SModuleError("qrcode data is missing", Code.InvalidArg);
            }

            try {
                // A fixed file name in the cache directory is reused, and any earlier copy is
                // deleted first, so only the newest shared image is kept there.
                File f = new File(HiveActivity.INSTANCE.getRecentActivity()
                        .getApplicationContext().getCacheDir(), "hive_qrshare_temp.png");
                if (f.exists()) {
                    f.delete();
                }

                // try-with-resources closes the stream before the URI is built. If the bytes
                // cannot be decoded, BitmapFactory returns null and the compress call throws,
                // which the outer catch reports as FailOperation.
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    Bitmap b = BitmapFactory.decodeByteArray(qrcode, 0, qrcode.length);
                    b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }

                Context applicationContext = HiveActivity.INSTANCE.getRecentActivity().getApplicationContext();
                // The authority is the app id plus .provider. FileProvider.getUriForFile throws
                // when no provider with that authority covers the file, which ends in the same
                // FailOperation.
                Uri uri = FileProvider.getUriForFile(applicationContext,
                        Configuration.getAppId() + ".provider", f);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");

                String subject = arg.getString("title");
                String text = arg.getString("message");

                if (!TextUtils.isEmpty(subject)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                if (!TextUtils.isEmpty(text)) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                // The image goes as EXTRA_STREAM with a generic image type; title and message are
                // attached only when nonempty.
                intent.putExtra(Intent.EXTRA_STREAM, uri);

                HiveActivity.INSTANCE.getRecentActivity().startActivity(
                        Intent.createChooser(intent, "Share"));
            } catch (Exception e) {
                e.printStackTrace();
                return new C2SModuleError("qrcode share fail.", Code.FailOperation);
            }
        } else if ("qrcodeSave".equals(type)) {
            // qrcodeSave is rejected with NotSupported before any work is done.
            return new C2SModuleError("Not Supported API.", Code.NotSupported);
        } else if ("senderInfo".equals(type)) {
            // The handler is prepared before the login check but pushed only after the check
            // passes, so a NeedLogin return leaves nothing queued.
            C2SModuleCompletionHandler innerHandler = handler;
            if (handler == null) {
                innerHandler = new C2SModuleCompletionHandler() {
                    public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                        delegate.C2SModuleResult(PromotionAcquisition, result, error);
                    }
                };
            }

            if (social.vid == null) {
                return new C2SModuleError("virtual id is missing", Code.NeedLogin);
            }

            completionHandlerList.Push(PromotionAcquisition, innerHandler);

            PromotionImpl.INSTANCE.getAppInvitationSenderInfo(new Promotion.AppInvitationSenderInfoListener() {
                @Override
                public void onAppInvitationSenderInfo(ResultAPI resultAPI, Promotion.AppInvitationSenderInfo senderInfo) {
                    C2SModuleArgument result = new C2SModuleArgument();

                    // A failure or a null senderInfo still delivers a result, with senderVid set
                    // to an empty string and a ServerResponseFail error carrying the message and
                    // code.
                    if (resultAPI.getCode() == ResultAPI.Code.Success && senderInfo != null) {
                        result.put("senderVid", senderInfo.getSenderVid());

                        completionHandlerList.Pop(PromotionAcquisition, result, null);
                    } else {
                        result.put("senderVid", "");

                        completionHandlerList.Pop(PromotionAcquisition, result, new C2SModuleError(resultAPI.getErrorMessage() + "(" + resultAPI.getErrorCode() + ")", Code.ServerResponseFail));
                    }
                }
            });
        } else {
            C2SModuleCompletionHandler innerHandler = handler;

            if (handler == null) {
                innerHandler = new C2SModuleCompletionHandler() {
                    public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                        delegate.C2SModuleResult(PromotionAcquisition, result, error);
                    }
                };
            }

            if (social.vid == null) {
                return new C2SModuleError("virtual id is missing", Code.NeedLogin);
            }

            // Promotion 에 저장된 정보를 사용할 것인지 판단
            String additionalInfo = "";
            // With useHivePromotion set, the additional info stored in PromotionImpl is used and
            // the caller's value is ignored.
            if (social.useHivePromotion) {
                additionalInfo = PromotionImpl.INSTANCE.getAdditionalInfo();
            } else {
                additionalInfo = arg.getString("additionalInfo");
            }

            // Only the "uatoken" entry goes with the invitation request;
            // the remaining entries are stored back as additional info.
            String inviteInfoJson = "";
            // Take {"uatoken":"t","x":1}: the request sends {"uatoken":"t"} and {"x":1} is stored
            // back. If uatoken was the only key, the stored info becomes empty. Without uatoken,
            // the request carries an empty string and all keys are stored back. A parse failure is
            // only logged, which leaves the stored info unchanged and the request payload empty.
            if (!TextUtils.isEmpty(additionalInfo)) {
                try {
                    JSONObject source = new JSONObject(additionalInfo);
                    if (source.has("uatoken")) {
                        JSONObject inviteInfo = new JSONObject();
                        inviteInfo.put("uatoken", source.optString("uatoken"));
                        inviteInfoJson = inviteInfo.toString();
                        source.remove("uatoken");
                    }
                    if (source.length() > 0) {
                        String updated_additionalinfo = source.toString();
                        PromotionImpl.INSTANCE.setAdditionalInfo(updated_additionalinfo);
                    } else {
                        PromotionImpl.INSTANCE.setAdditionalInfo("");
                    }
                } catch (Exception e) {
                    LoggerImpl.INSTANCE.e("[PromotionAcquisition] exception : " + e);
                }
            }

            // Pushed just before the asynchronous request so the listener's Pop finds it.
            completionHandlerList.Push(PromotionAcquisition, innerHandler);

            PromotionImpl.INSTANCE.getAppInvitationData(inviteInfoJson, new Promotion.AppInvitationDataListener() {
                @Override
                public void onAppInvitationData(ResultAPI resultAPI, Promotion.AppInvitationData data) {
                    // Success needs both the success code and non-null data. Otherwise the handler
                    // gets a null result and a FailOperation error built from the message and
                    // code.
                    if (resultAPI.getCode() == ResultAPI.Code.Success && data != null) {
                        C2SModuleArgument result = new C2SModuleArgument();
                        result.put("inviteCommonLink", data.getInviteCommonLink());
                        result.put("inviteHivemsgLink", data.getInviteHivemsgLink());
                        // The QR bytes are returned as lowercase hex, two characters per byte, or
                        // null when no bytes came back.
                        result.put("qrcode", byteArrayToHex(data.getQrcode()));

                        LinkedList<C2SModuleArgument> acquisitions = new LinkedList<C2SModuleArgument>();
                        for (Promotion.AppInvitationCampaign acquisition : data.getEachCampaignList()) {
                            C2SModuleArgument eachCampaign = new C2SModuleArgument();
                            eachCampaign.put("title", acquisition.getTitle());
                            eachCampaign.put("desc", acquisition.getDescription());
                            eachCampaign.put("imgURL", acquisition.getImageUrl());
                            eachCampaign.put("order", acquisition.getOrder());
                            eachCampaign.put("campaignId", acquisition.getCampaignId());

                            C2SModuleArgument item = new C2SModuleArgument();
                            // The item JSON is copied key by key. A JSONException stops the copy
                            // but keeps the keys already copied, and a null item becomes an empty
                            // string.
                            JSONObject jsonItem = acquisition.getItem();
                            if (jsonItem != null) {
                                Iterator<String> keys = jsonItem.keys();
                                try {
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        item.put(key, jsonItem.get(key));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                eachCampaign.put("item", item);
                            } else {
                                eachCampaign.put("item", "");
                            }

                            eachCampaign.put("count", acquisition.getCount());
                            eachCampaign.put("limit", acquisition.getLimit());
                            acquisitions.add(eachCampaign);
                        }
                        result.put("eachCampaigns", acquisitions);

                        acquisitions = new LinkedList<C2SModuleArgument>();
                        // Stage campaigns get the same fields and item handling as the
                        // each-campaigns, in a fresh list.
                        for (Promotion.AppInvitationCampaignStage acquisition : data.getStageCampaignList()) {
                            C2SModuleArgument stageCampaign = new C2SModuleArgument();
                            stageCampaign.put("title", acquisition.getTitle());
                            stageCampaign.put("desc", acquisition.getDescription());
                            stageCampaign.put("imgURL", acquisition.getImageUrl());
                            stageCampaign.put("order", acquisition.getOrder());
                            stageCampaign.put("campaignId", acquisition.getCampaignId());

                            C2SModuleArgument item = new C2SModuleArgument();
                            JSONObject jsonItem = acquisition.getItem();
                            if (jsonItem != null) {
                                Iterator<String> keys = jsonItem.keys();
                                try {
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        item.put(key, jsonItem.get(key));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                stageCampaign.put("item", item);
                            } else {
                                stageCampaign.put("item", "");
                            }

                            stageCampaign.put("count", acquisition.getCount());
                            stageCampaign.put("limit", acquisition.getLimit());
                            acquisitions.add(stageCampaign);
                        }
                        result.put("stageCampaigns", acquisitions);

                        completionHandlerList.Pop(PromotionAcquisition, result, null);
                    } else {
                        completionHandlerList.Pop(PromotionAcquisition, null, new C2SModuleError(resultAPI.getErrorMessage() + "(" + resultAPI.getErrorCode() + ")", Code.FailOperation));
                    }
                }
            });
        }

        return new C2SModuleError();
    }

    public static C2SModuleError GetBannerInfo(final String json) {
        C2SModuleArgument arg = null;
        if (json != null && json.isEmpty() == false) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return GetBannerInfo(arg, null);
    }

    public static C2SModuleError GetBannerInfo(final String json,
                                               final C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;
        if (json != null && json.isEmpty() == false) {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return GetBannerInfo(arg, handler);
    }

    public static C2SModuleError GetBannerInfo(final C2SModuleArgument arg) {
        return GetBannerInfo(arg, null);
    }

    /**
     * No login is checked here. Both campaignType and bannerType must be nonempty; a missing one
     * returns InvalidArg before any handler is pushed.
     */
    public static C2SModuleError GetBannerInfo(C2SModuleArgument arg,
                                               final C2SModuleCompletionHandler handler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler innerHandler = handler;
        if (handler == null) {
            innerHandler = new C2SModuleCompletionHandler() {
                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                    delegate.C2SModuleResult(PromotionGetBannerInfo, result, error);
                }
            };
        }

        final String campaignType = arg.getString("campaignType");
        final String bannerType = arg.getString("bannerType");

        if (TextUtils.isEmpty(campaignType)) {
            return new C2SModuleError("CampaignType is missing", Code.InvalidArg);
        }

        if (TextUtils.isEmpty(bannerType)) {
            return new C2SModuleError("bannerType is missing", Code.InvalidArg);
        }

        completionHandlerList.Push(PromotionGetBannerInfo, innerHandler);

        // Code 0 means success, and data must then be JSON holding a bannerinfo string, which
        // becomes the data field. A parse failure or any other code still returns campaignType and
        // bannerType, together with a FailOperation error.
        promotion.libMercury.getBannerInfo(campaignType, bannerType, new Mercury.MercuryCBWithData() {
            @Override
            public void mercuryCallBackWithData(int result, String data) {
                if (result == 0) {
                    C2SModuleArgument bannerInfoResult = new C2SModuleArgument();
                    bannerInfoResult.put("campaignType", campaignType);
                    bannerInfoResult.put("bannerType", bannerType);

                    try {
                        bannerInfoResult.put("data", new JSONObject(data).getString("bannerinfo"));
                        completionHandlerList.Pop(PromotionGetBannerInfo, bannerInfoResult, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        completionHandlerList.Pop(PromotionGetBannerInfo, bannerInfoResult, new C2SModuleError("Mercury data error.", Code.FailOperation));
                    }
                } else {
                    C2SModuleArgument bannerInfoResult = new C2SModuleArgument();
                    bannerInfoResult.put("campaignType", campaignType);
                    bannerInfoResult.put("bannerType", bannerType);

                    completionHandlerList.Pop(PromotionGetBannerInfo, bannerInfoResult, new C2SModuleError("Mercury data error.", Code.FailOperation));
                }
            }
        });

        return new C2SModuleError();
    }

    /**
     * Convert hex string to byte array. A string of odd length gets a leading "0".
     */
    static byte[] hexToByteArray(String hex) {
        // Null or empty input yields null rather than an empty array.
        if (hex == null || hex.length() == 0) {
            return null;
        }

        String evenHex = hex;
        while (evenHex.length() % 2 != 0) {
            evenHex = "0" + evenHex;
        }

        try {
            byte[] bytes = new byte[evenHex.length() / 2];
            // The loop advances i twice per byte, once inside the first read, so each pass
            // consumes one hex pair. For the pair 'bc', 0xb shifted left by four gives (byte)0xb0,
            // which is -80; adding 0xc gives -68, which is byte 0xbc. Any exception during
            // decoding returns null.
            for (int i = 0, j = 0; i < evenHex.length(); i++, j++) {
                bytes[j] = (byte) (Character.digit(evenHex.charAt(i++), 16) << 4);
                bytes[j] += (byte) Character.digit(evenHex.charAt(i), 16);
            }

            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Convert byte array of a digits to a hex string
     */
    static String byteArrayToHex(byte[] byteArray) {
        // Null or empty input yields null, not an empty string.
        if (byteArray == null || byteArray.length == 0) {
            return null;
        }
        StringBuffer string = new StringBuffer(byteArray.length * 2);
        for (int i = 0; i < byteArray.length; i++) {
            // Masking gives a value from 0 to 255. Prefixing a zero and keeping the last two
            // characters pads each byte to two digits: byte 5 gives '05' and byte -1 gives 'ff'.
            String string2 = "0" + Integer.toHexString(0xFF & byteArray[i]);
            string.append(string2.substring(string2.length() - 2));
        }

        return string.toString();
    }

    /**
     * Chooses between Mercury's game-window and standard show calls; each Show branch that opens a
     * Mercury view goes through here.
     */
    private static void mercuryShowEx(String vuid, int viewId, String additionalInfo,
                                      boolean onGameWindow) {
        if (onGameWindow) {
            promotion.libMercury.mercuryShowExOnGameWindow(vuid, viewId, additionalInfo);
        } else {
            promotion.libMercury.mercuryShowEx(vuid, viewId, additionalInfo);
        }
    }

    /**
     * Handles view-info answers only while callType is viewInfo. It reads the static showType and
     * badgeType when the answer arrives, so the values come from the latest Info or Show call
     * rather than from the call that created this callback. On code 0 the data is reparsed as JSON
     * and serialised again; a parse error leaves data out but still pops the result.
     */
    private static class FnMercuryCBWithData implements Mercury.MercuryCBWithData {
        @Override
        public void mercuryCallBackWithData(int result, String data) {
            if (CALL_TYPE_VIEW_INFO.equals(callType)) {
                if (result == 0) {
                    C2SModuleArgument ml = new C2SModuleArgument();
                    ml.put("type", "view");
                    if (showType.equals("customWebview")) {
                        ml.put("viewId", badgeType);
                    } else {
                        ml.put("viewId", showType);
                    }

                    try {
                        ml.put("data", new JSONObject(data).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    completionHandlerList.Pop(PromotionInfo, ml, null);
                } else {
                    completionHandlerList.Pop(PromotionInfo, null, new C2SModuleError("Mercury data error.", Code.FailOperation));
                }
            }
        }
    }

    /**
     * Receives Mercury's plain result codes once initialize registers it. Under callType show it
     * turns the close codes (2, 4, 6, 8, 10), the finish codes 14 and 15, network loss (16) and
     * the go-back codes (19 to 22) into PromotionShow results; other codes are ignored. Under
     * callType badgeInfo, every code becomes a PromotionInfo badge result.
     */
    private class FnMercuryCB implements Mercury.MercuryCB {
        @Override
        public void mercuryCallBack(int result) {
            if (CALL_TYPE_SHOW.equals(callType)) {
                // closed views
                if (result == 2
                        || result == 4
                        || result == 6
                        || result == 8
                        || result == 10) {
                    // Close results are built and popped on the UI thread and include the current
                    // offerwall state when the Offerwall exists.
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            C2SModuleArgument ml = new C2SModuleArgument();
                            ml.put("type", showType);
                            if (promotion != null && promotion.libOfferwall != null) {
                                ml.put("offerwallState", promotion.libOfferwall.getOfferwallState());
                            }
                            ml.put("state", "close");

                            completionHandlerList.Pop(PromotionShow, ml, null);
                        }
                    });
                } else if (result == 14) {
                    // Code 14 reports finishApp 0 and code 15 reports finishApp -1; both are
                    // popped on the callback's own thread.
                    C2SModuleArgument ml = new C2SModuleArgument();
                    ml.put("type", showType);
                    if (promotion != null && promotion.libMercury != null) {
                        ml.put("finishApp", 0);
                    }

                    completionHandlerList.Pop(PromotionShow, ml, null);
                } else if (result == 15) {
                    C2SModuleArgument ml = new C2SModuleArgument();
                    ml.put("type", showType);
                    if (promotion != null && promotion.libMercury != null) {
                        ml.put("finishApp", -1);
                    }

                    completionHandlerList.Pop(PromotionShow, ml, null);
                } else if (result == 16) {
                    // network disconnected
                    if (showType.equals("review")) {
                        // no action
                    } else {
                        completionHandlerList.Pop(PromotionShow, null,
                                new C2SModuleError("MERCURY_NETWORK_DISCONNECT", Code.FailOperation));
                    }
                } else if (result == 19
                        || result == 20
                        || result == 21
                        || result == 22) {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            C2SModuleArgument ml = new C2SModuleArgument();
                            ml.put("type", showType);
                            if (promotion != null && promotion.libOfferwall != null) {
                                ml.put("offerwallState", promotion.libOfferwall.getOfferwallState());
                            }
                            ml.put("state", "goback");

                            completionHandlerList.Pop(PromotionShow, ml, null);
                        }
                    });
                }
            } else if (CALL_TYPE_BADGE_INFO.equals(callType)) {
                C2SModuleArgument ml = new C2SModuleArgument();
                ml.put("type", "badge");
                if (showType.equals("customWebview")) {
                    ml.put("viewId", badgeType);
                } else {
                    ml.put("viewId", showType);
                }

                // -23 is reported as 'none' and every other code as 'new'.
                ml.put("badgeType", result == -23 ? "none" : "new");

                completionHandlerList.Pop(PromotionInfo, ml, null);
            }
        }
    }

    /**
     * Maps Mercury result codes to names. Codes without a case, such as 10 or 14, give an empty
     * string.
     */
    private String getStringMercuryResult(int result) {
        switch (result) {
            case 1:
                return "MERCURY_FULL_BANNER_OPENED";
            case 2:
                return "MERCURY_FULL_BANNER_CLOSED";
            case 3:
                return "MERCURY_MAIN_PAGE_OPENED";
            case 4:
                return "MERCURY_MAIN_PAGE_CLOSED";
            case 5:
                return "MERCURY_NOTICE_ONLY_OPENED";
            case 6:
                return "MERCURY_NOTICE_ONLY_CLOSED";
            case 7:
                return "MERCURY_CUSTOM_OPENED";
            case 8:
                return "MERCURY_CUSTOM_CLOSED";
            case 16:
                return "MERCURY_NETWORK_DISCONNECTED";
        }
        return "";
    }

    public C2SModuleError initialize(C2SModuleArgument arg) {
        boolean useStaging = arg.getBoolean("useStaging");
        boolean showLog = arg.getBoolean("showLog");
        // useImageBanner defaults to false when the key is absent, and the image loader starts
        // only when it is true. Show's fullBanner branch checks Mercury.getImageLoaderInitState to
        // choose its view id.
        boolean useImageBanner = false;

        if (arg.containsKey("useImageBanner"))
            useImageBanner = arg.getBoolean("useImageBanner");

        if (useImageBanner) {
            libMercury.initImageLoader();
        }

        // Badge and Show results can come back through FnMercuryCB only after this registration.
        // The Offerwall is initialised with social.uid as it stands at this moment.
        libMercury.setCallBack(new FnMercuryCB());
        libOfferwall.initialize(social.uid, useStaging, new FnOfferwallCB());
        return new C2SModuleError();
    }

    /**
     * Every lifecycle hook below has an empty body, so activity events cause no work in this
     * class.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroyInternal() {
    }

    @Override
    public void onNewIntentInternal(Intent intent) {
    }

    @Override
    public void onPauseInternal() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onRestartInternal() {
    }

    @Override
    public void onResumeInternal() {
    }

    @Override
    public void onStartInternal() {
    }

    @Override
    public void onStopInternal() {
    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {
    }

    /**
     * -14 and -15, which getStringOfferwallResult names activation and deactivation, go straight
     * to delegate on the UI thread without popping a handler, so they reach delegate even when no
     * Show call is pending. -13 pops PromotionShow with a network error, and -12 pops a close
     * result on the UI thread. -11 and all other codes are ignored.
     */
    private class FnOfferwallCB implements Offerwall.OfferwallCB {
        @Override
        public void offerwallCallBack(final int result) {
            switch (result) {
                case -14:
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            C2SModuleArgument ml = new C2SModuleArgument();
                            ml.put("offerwallState", result);

                            delegate.C2SModuleResult(PromotionShow, ml, null);
                        }
                    });
                    break;
                case -15:
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            C2SModuleArgument ml = new C2SModuleArgument();
                            ml.put("offerwallState", result);

                            delegate.C2SModuleResult(PromotionShow, ml, null);
                        }
                    });
                    break;
                case -13:
                    completionHandlerList.Pop(PromotionShow, null,
                            new C2SModuleError("MERCURY_NETWORK_DISCONNECT", Code.FailOperation));
                    break;
                case -12:
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            C2SModuleArgument ml = new C2SModuleArgument();
                            ml.put("type", "offerwall");
                            if (promotion != null && promotion.libOfferwall != null) {
                                ml.put("offerwallState",
                                        promotion.libOfferwall.getOfferwallState());
                            }
                            completionHandlerList.Pop(PromotionShow, ml, null);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps the offerwall codes -11 to -15 to names; any other value gives an empty string.
     */
    private String getStringOfferwallResult(int result) {
        switch (result) {
            case -11:
                return "OFFERWALL_OPEN";
            case -12:
                return "OFFERWALL_CLOSE";
            case -13:
                return "OFFERWALL_NETWORK_DISCONNECT";
            case -14:
                return "OFFERWALL_ACTIVATION";
            case -15:
                return "OFFERWALL_DEACTIVATION";
        }
        return "";
    }
}
