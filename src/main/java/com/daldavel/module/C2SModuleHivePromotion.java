/*
 * Exposes promotion operations (offerwall state, content info, showing views, banner info, extra
 * info and data refresh) as static entry points that take a JSON string or a C2SModuleArgument and
 * forward each request to the PromotionImpl singleton, Promotion or ConfigurationImpl. Every
 * operation has four overloads: the string forms parse JSON with gson and fall through to the
 * argument form, and the forms without a completion pass null, which most argument forms replace
 * with a handler that reports to delegate under the operation's C2SModuleApi key. Validation
 * failures come back only as the returned C2SModuleError, and the completion is not called for
 * them. Library results arrive later in listeners, either handed straight to the handler or routed
 * through the shared completionHandlerList by a Push before the call and a Pop inside the
 * listener. Library errors are turned into module error codes by getHiveError.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Declares no fields of its own, so gson, delegate, social and completionHandlerList used below
 * are inherited members, and all requests share them.
 */
public class C2SModuleHivePromotion extends C2SModule {
    public C2SModuleHivePromotion() {

    }

    /**
     * Makes no promotion-library call and returns a no-argument C2SModuleError, the same value
     * every operation below returns once its request has been dispatched.
     */
    public C2SModuleError initialize(C2SModuleArgument arg) {
        boolean showLog = arg.getBoolean("showLog");

        return new C2SModuleError();
    }

    /*****************************************************************************
     * application life cycle
     *****************************************************************************/
    public void onRestartInternal() {}
    /**
     * These hooks have empty bodies, so lifecycle, activity-result, intent, focus and permission
     * events cause no work in this module.
     */
    public void onStartInternal() {}
    public void onStopInternal() {}
    public void onPauseInternal() {}
    public void onResumeInternal() {}
    public void onDestroyInternal() {}
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {}
    public void onNewIntentInternal(Intent intent) {}
    public void onWindowFocusChangedInternal(boolean hasFocus) {}
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}


    /*****************************************************************************
     * Promotion getOfferwallState
     *****************************************************************************/
    static public C2SModuleError GetOfferwallState(String arg) {
        // A null or empty string skips parsing and leaves argObj null, and the argument overload
        // then replaces it with an empty C2SModuleArgument, so "" and "{}" behave alike.
        C2SModuleArgument argObj = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                argObj = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                // A parse failure returns InvalidJsonFormat carrying the parser's message, and no
                // request is sent.
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        // Passing a null completion makes the argument overload install the handler that reports
        // to delegate.
        return GetOfferwallState(argObj, null);
    }

    static public C2SModuleError GetOfferwallState(String arg, C2SModuleCompletionHandler completion) {
        // Parses exactly like the one-argument string form, but the caller's completion is kept
        // instead of the delegate default.
        C2SModuleArgument argObj = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                argObj = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return GetOfferwallState(argObj, completion);
    }

    static public C2SModuleError GetOfferwallState(C2SModuleArgument arg) {
        return GetOfferwallState(arg, null);
    }

    /**
     * Answers synchronously: the library state is read, mapped to an int, and delivered through
     * the completion before this method returns.
     */
    static public C2SModuleError GetOfferwallState(C2SModuleArgument arg, C2SModuleCompletionHandler completion) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        // Without a caller handler, the result goes to delegate tagged
        // HivePromotionGetOfferwallState, so callers that pass no completion still receive it.
        if (completion == null) {
            completion = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError err) {
                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionGetOfferwallState, result, err);
                }
            };
        }

        Promotion.OfferwallState offerwallState = PromotionImpl.INSTANCE.getOfferwallState();

        // Starts at -1 so any state other than the three compared below also reports -1; for
        // example ENABLED gives -14 and DISABLED gives -15.
        int resultOfferwallState = -1;
         if(offerwallState == Promotion.OfferwallState.ENABLED) {
            resultOfferwallState = -14;
        } else if(offerwallState == Promotion.OfferwallState.DISABLED) {
            resultOfferwallState = -15;
        } else if(offerwallState == Promotion.OfferwallState.UNKNOWN) {
            resultOfferwallState = -1;
        }

         C2SModuleArgument result = new C2SModuleArgument();
        result.put("offerwallState", resultOfferwallState);
        // The error argument is always null here because this query has no failure path of its
        // own.
        completion.onComplete(result, null);

        return new C2SModuleError();
    }

    /*****************************************************************************
     * Promotion getInfo
     *****************************************************************************/

    static public C2SModuleError Info(String arg) {
        // Uses the same string-parsing rule as GetOfferwallState(String), with a null completion.
        C2SModuleArgument argObj = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                argObj = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Info(argObj, null);
    }

    static public C2SModuleError Info(String arg, C2SModuleCompletionHandler completion) {
        C2SModuleArgument argObj = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                argObj = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Info(argObj, completion);
    }

    static public C2SModuleError Info(C2SModuleArgument arg) {
        return Info(arg, null);
    }

    /**
     * Handles several info requests chosen by the "type" key: badge and content-key lookups are
     * asynchronous, while the two cross-promotion banner types read or write a setting and
     * complete at once. Every branch that completes goes through completionHandlerList under the
     * HivePromotionInfo key.
     */
    static public C2SModuleError Info(C2SModuleArgument arg, C2SModuleCompletionHandler completion) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        if (completion == null) {
            completion = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError err) {
                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionInfo, result, err);
                }
            };
        }

        // type is declared final so the anonymous listeners below can put it into their results.
        final String type = arg.getString("type");
        if(TextUtils.isEmpty(type)) {
            return new C2SModuleError("type is missing.", C2SModuleError.Code.InvalidArg);
        }

        // Every type except the two cross-promotion banner types needs a virtual id, so those two
        // work before login while the others return NeedLogin.
        if(social.vid == null){
            if(!type.equals("setCrossPromotionBannerShowing") && !type.equals("getCrossPromotionBannerShowing"))
                return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
        }

        if ("badge".equals(type)) {
            // The completion is pushed before the library call so that the Pop in the listener,
            // which uses the same HivePromotionInfo key, has a handler to deliver to.
            completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, completion);

            PromotionImpl.INSTANCE.getBadgeInfo(new Promotion.PromotionBadgeInfoListener() {
                @Override
                public void onReceiveInfo(ResultAPI api, ArrayList<Promotion.PromotionBadge> badges) {
                    if (api.isSuccess()) {
                        C2SModuleArgument result = new C2SModuleArgument();
                        result.put("type", "badge");
                        JSONArray array = new JSONArray();
                        try {
                            // Each badge's toJSON output is stored at the same index, so two
                            // badges give a two-element array and an empty list gives "[]"; a
                            // JSONException leaves the loop, and the data then holds the entries
                            // added before it.
                            for (int i = 0; i < badges.size(); i++) {
                                array.put(i, badges.get(i).toJSON());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The array goes into the result as its string form, not as a JSON object.
                        result.put("data", array.toString());
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, result, null);
                    } else {
                        // On failure the result is null and only the mapped error is popped to the
                        // handler.
                        C2SModuleError e = getHiveError(api);
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, null, e);
                    }
                }
            });

        } else if ("customView".equals(type) || "customBoard".equals(type) || "direct".equals(type) || "spot".equals(type)) {
            // All four custom content types need a non-empty contentKey, which is checked before
            // any handler is pushed.
            String contentKey = arg.getString("contentKey");
            if (TextUtils.isEmpty(contentKey)) {
                return new C2SModuleError("no content key.", C2SModuleError.Code.InvalidArg);
            }

            // Maps the request type to the library's custom type, for example "customBoard" to
            // BOARD, which getViewInfo then uses together with contentKey.
            Promotion.PromotionCustomType customType = null;
            if ("customView".equals(type)) {
                customType = Promotion.PromotionCustomType.VIEW;
            } else if ("customBoard".equals(type)) {
                customType = Promotion.PromotionCustomType.BOARD;
            } else if ("direct".equals(type)) {
                customType = Promotion.PromotionCustomType.DIRECT;
            } else if ("spot".equals(type)) {
                customType = Promotion.PromotionCustomType.SPOT;
            }


            if (customType == null) {
                return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
            }

            // Pushed only after both checks pass, so a rejected request leaves nothing in
            // completionHandlerList.
            completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, completion);

            PromotionImpl.INSTANCE.getViewInfo(customType, contentKey, new Promotion.PromotionViewInfoListener() {
                @Override
                public void onReceiveInfo(ResultAPI api, ArrayList<Promotion.PromotionViewInfo> viewInfos) {
                    if (api.isSuccess()) {
                        C2SModuleArgument result = new C2SModuleArgument();
                        // The original type string is echoed, so a caller can tell "spot" results
                        // from "direct" results that share the same key.
                        result.put("type", type);
                        JSONArray array = new JSONArray();
                        try {
                            for (int i = 0; i < viewInfos.size(); i++) {
                                array.put(i, viewInfos.get(i).toJSON());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        result.put("data", array.toString());
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, result, null);
                    } else {
                        C2SModuleError e = getHiveError(api);
                        completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, null, e);
                    }
                }
            });

        } else if ("setCrossPromotionBannerShowing".equals(type)) {
            // Presence is checked separately from the value, so a request without isShowing is
            // rejected instead of being passed to getBoolean.
            if (arg.containsKey("isShowing") == false) {
                return new C2SModuleError("arg key(isShowing) is missing", C2SModuleError.Code.InvalidArg);
            }

            boolean isShowing = arg.getBoolean("isShowing");
            // The setting is applied synchronously before the completion runs.
            ConfigurationImpl.INSTANCE.setCrossPromotionBannerShowing(isShowing);

            C2SModuleArgument result = new C2SModuleArgument();
            result.put("type", "setCrossPromotionBannerShowing");
            result.put("isShowing", isShowing);
            // Push immediately followed by Pop keeps delivery on the same completionHandlerList
            // path as the asynchronous types, even though the result is already complete.
            completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, completion);
            completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, result, null);

        } else if ("getCrossPromotionBannerShowing".equals(type)) {
            C2SModuleArgument result = new C2SModuleArgument();
            result.put("type", "getCrossPromotionBannerShowing");
            // Reports the value currently held by ConfigurationImpl, so it reflects the last
            // setCrossPromotionBannerShowing call made through it.
            result.put("isShowing", ConfigurationImpl.INSTANCE.getCrossPromotionBannerShowing());
            completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, completion);
            completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, result, null);

        } else {
            // Any other type, including unrecognized spellings, returns InvalidArg before a
            // handler is pushed.
            return new C2SModuleError("no info type.", C2SModuleError.Code.InvalidArg);
        }

        return new C2SModuleError();
    }


    /*****************************************************************************
     * Promotion show
     *****************************************************************************/

    static public C2SModuleError Show(String arg) {
        C2SModuleArgument argObj = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                argObj = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Show(argObj, null);
    }

    static public C2SModuleError Show(String arg, C2SModuleCompletionHandler completion) {
        C2SModuleArgument argObj = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                argObj = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Show(argObj, completion);
    }

    static public C2SModuleError Show(C2SModuleArgument arg) {
        return Show(arg, null);
    }

    /**
     * Opens a promotion view chosen by the "type" key and reports the outcome through the
     * completion from the view listener. Unlike Info, these listeners call the handler directly
     * rather than through completionHandlerList.
     */
    static public C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler completion) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        if (completion == null) {
            completion = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError err) {
                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionShow, result, err);
                }
            };
        }

        // The virtual id is checked before the type, so a request with no type made before login
        // reports NeedLogin rather than InvalidArg.
        if (social.vid == null) {
            return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
        }

        final String type = arg.getString("type");
        // Read up front but used only by the custom-content branch.
        final boolean onGameWindow = arg.getBoolean("onGameWindow");
        if (TextUtils.isEmpty(type)) {
            return new C2SModuleError("type is missing.", C2SModuleError.Code.InvalidArg);
        }
        try {
           arg.getString("queryData");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // News, notice and banner share one listener and are told apart only by promotionViewType.
        if ("news".equals(type) || "notice".equals(type) || "banner".equals(type)) {
            Promotion.PromotionViewType promotionViewType = null;
            if (type.equals("news")) {
                promotionViewType = Promotion.PromotionViewType.NEWS;
            } else if (type.equals("notice")) {
                promotionViewType = Promotion.PromotionViewType.NOTICE;
            } else if (type.equals("banner")) {
                promotionViewType = Promotion.PromotionViewType.BANNER;
            }

            if (promotionViewType == null) {
                return new C2SModuleError("promotionViewType is null.", C2SModuleError.Code.InvalidArg);
            }

            // forced is used only by the showPromotion path, not by the showNews path below.
            final boolean forced = arg.getBoolean("forced");
            // completion is reassigned in the null check above, so it is not effectively final and
            // the anonymous listener can only capture this final copy.
            final C2SModuleCompletionHandler handler = completion;
            Promotion.PromotionViewListener listener = new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI api, Promotion.PromotionViewResultType viewType) {
                    if (api.isSuccess()) {
                        C2SModuleArgument result = new C2SModuleArgument();
                        result.put("type", type);
                        handler.onComplete(result, null);
                    } else {
                        C2SModuleError e = getHiveError(api);
                        handler.onComplete(null, e);
                    }
                }
            };
            // A non-empty menu code together with the news type selects the showNews path below.
            String menuCd = arg.getString("menu");
            String giftPidListArg = arg.getString("giftPidList");
            ArrayList<Integer> giftPidList = null;

            // The list is built only when giftPidList is non-empty, so a missing key passes null.
            // Entries are split on commas and each is parsed with Integer.parseInt, which does not
            // trim and rejects empty text, so "101,102,,x" gives [101, 102] and " 102" is dropped.
            if (TextUtils.isEmpty(giftPidListArg) == false) {
                giftPidList = new ArrayList<Integer>();
                String[] sArray = giftPidListArg.split(",");

                for (String s: sArray) {
                    try {
                        int iValue = Integer.parseInt(s);
                        giftPidList.add(iValue);
                    }
                    catch (Exception e) {

                    }
                }
            }

            // Only the news type with a menu code uses showNews with the gift list; every other
            // case here, including news without a menu, goes to showPromotion with forced and a
            // null third argument.
            if (promotionViewType == Promotion.PromotionViewType.NEWS && !TextUtils.isEmpty(menuCd)) {
                Promotion.showNews(menuCd, giftPidList, listener);
            } else {
                PromotionImpl.INSTANCE.showPromotion(promotionViewType, forced, null, listener);
            }
        } else if ("customView".equals(type) || "customBoard".equals(type) || "spot".equals(type) || "direct".equals(type)) {
            final String contentKey = arg.getString("contentKey");
            if (TextUtils.isEmpty(contentKey)) {
                return new C2SModuleError("no content key.", C2SModuleError.Code.InvalidArg);
            }

            Promotion.PromotionCustomType customType = null;
            // The surrounding condition admits only these four strings, so one case always sets
            // customType.
            switch (type) {
                case "customView":
                    customType = Promotion.PromotionCustomType.VIEW;
                    break;
                case "customBoard":
                    customType = Promotion.PromotionCustomType.BOARD;
                    break;
                case "spot":
                    customType = Promotion.PromotionCustomType.SPOT;
                    break;
                case "direct":
                    customType = Promotion.PromotionCustomType.DIRECT;
                    break;
            }

            if (customType == null) {
                return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
            }

            final C2SModuleCompletionHandler handler = completion;
            Promotion.PromotionViewListener listener = new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI api, Promotion.PromotionViewResultType viewType) {
                    if (api.isSuccess()) {
                        C2SModuleArgument result = new C2SModuleArgument();
                        result.put("type", type);
                        handler.onComplete(result, null);
                    } else {
                        C2SModuleError e = getHiveError(api);
                        handler.onComplete(null, e);
                    }
                }
            };
            // onGameWindow is passed negated as the third argument; the result echoes type but,
            // unlike review and offerwall, reports no state.
            PromotionImpl.INSTANCE.showCustomContents(customType, contentKey, !onGameWindow, listener);

        } else if ("review".equals(type)) {
            final C2SModuleCompletionHandler handler = completion;
            // Successful results carry state "open" when the view reports OPENED and "close" for
            // any other result type.
            PromotionImpl.INSTANCE.showReview(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI api, Promotion.PromotionViewResultType viewType) {
                    if (api.isSuccess()) {
                        C2SModuleArgument result = new C2SModuleArgument();
                        result.put("type", type);
                        result.put("state", viewType.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close");
                        handler.onComplete(result, null);
                    } else {
                        C2SModuleError e = getHiveError(api);
                        handler.onComplete(null, e);
                    }
                }
            });

        } else if ("reviewEx".equals(type)) {
            // No listener is attached, so this branch reports only through the returned value.
            PromotionImpl.INSTANCE.showNativeReview();
        } else if ("moreGames".equals(type)) {
            final C2SModuleCompletionHandler handler = completion;
            // Successful results carry a state mapped from the view result below.
            PromotionImpl.INSTANCE.showExit(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI api, Promotion.PromotionViewResultType viewType) {
                    if (api.isSuccess()) {
                        C2SModuleArgument result = new C2SModuleArgument();
                        result.put("type", type);
                        String state = null;
                        // OPENED, CLOSED and NEED_TO_EXIT give "open", "close" and "exit"; any
                        // other result type leaves state null in the result.
                        switch(viewType) {
                            case OPENED: state = "open"; break;
                            case CLOSED: state = "close"; break;
                            case NEED_TO_EXIT: state = "exit"; break;
                        }
                        result.put("state", state);
                        handler.onComplete(result, null);
                    } else {
                        C2SModuleError e = getHiveError(api);
                        handler.onComplete(null, e);
                    }
                }
            });

        } else if ("offerwall".equals(type)) {
            final C2SModuleCompletionHandler handler = completion;
            // Reports state the same way as review: "open" for OPENED and "close" for everything
            // else.
            PromotionImpl.INSTANCE.showOfferwall(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI api, Promotion.PromotionViewResultType viewType) {
                    if (api.isSuccess()) {
                        C2SModuleArgument result = new C2SModuleArgument();
                        result.put("type", type);
                        result.put("state", viewType.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close");
                        handler.onComplete(result, null);
                    } else {
                        C2SModuleError e = getHiveError(api);
                        handler.onComplete(null, e);
                    }
                }
            });
        } else {
            // Unrecognized types are rejected synchronously, and the completion is not called.
            return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
        }

        return new C2SModuleError();
    }

    /*****************************************************************************
     * Promotion setAdditionalInfo
     *****************************************************************************/

    static public C2SModuleError SetAdditionalInfo(String arg) {
        C2SModuleArgument argObj = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                argObj = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SetAdditionalInfo(argObj, null);
    }

    static public C2SModuleError SetAdditionalInfo(String arg, C2SModuleCompletionHandler completion) {
        C2SModuleArgument argObj = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                argObj = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SetAdditionalInfo(argObj, completion);
    }

    static public C2SModuleError SetAdditionalInfo(C2SModuleArgument arg) {
        return SetAdditionalInfo(arg, null);
    }

    /**
     * Works synchronously: the non-empty additionalInfo string is passed straight to the library.
     */
    static public C2SModuleError SetAdditionalInfo(C2SModuleArgument arg, C2SModuleCompletionHandler completion) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        String additionalInfo = arg.getString("additionalInfo");
        // A missing or empty value returns InvalidArg, and the library is not called.
        if (TextUtils.isEmpty(additionalInfo)) {
            return new C2SModuleError("no addtionalInfo", C2SModuleError.Code.InvalidArg);
        }

        PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);

        return new C2SModuleError();
    }

    /*****************************************************************************
     * Promotion getBannerInfo
     *****************************************************************************/

    static public C2SModuleError GetBannerInfo(String arg) {
        C2SModuleArgument argObj = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                argObj = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return GetBannerInfo(argObj, null);
    }

    static public C2SModuleError GetBannerInfo(String arg, C2SModuleCompletionHandler completion) {
        C2SModuleArgument argObj = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                argObj = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return GetBannerInfo(argObj, completion);
    }

    static public C2SModuleError GetBannerInfo(C2SModuleArgument arg) {
        return GetBannerInfo(arg, null);
    }

    /**
     * Fetches banner data for a campaign and banner type pair through completionHandlerList under
     * the HivePromotionGetBannerInfo key.
     */
    static public C2SModuleError GetBannerInfo(C2SModuleArgument arg, C2SModuleCompletionHandler completion) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        if (completion == null) {
            completion = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError err) {
                    delegate.C2SModuleResult(C2SModuleApi.HivePromotionGetBannerInfo, result, err);
                }
            };
        }

        // Both values are final so the listener can echo them into the result on either outcome.
        final String campaignType = arg.getString("campaignType");
        final String bannerType = arg.getString("bannerType");
        // campaignType is checked first, so a request missing both values reports only the
        // campaignType error.
        if(TextUtils.isEmpty(campaignType)) {
            return new C2SModuleError("CampaignType is missing", C2SModuleError.Code.InvalidArg);
        }

        if(TextUtils.isEmpty(bannerType)) {
            return new C2SModuleError("bannerType is missing", C2SModuleError.Code.InvalidArg);
        }

        // Pushed before the library call so that the listener's Pop under the same key finds this
        // handler.
        completionHandlerList.Push(C2SModuleApi.HivePromotionGetBannerInfo, completion);

        // The request also carries the user id from social.
        com.galvivo.Promotion.getBannerInfo( campaignType, bannerType, social.uid, new com.galvivo.Promotion.GetBannerInfoListener() {
            @Override
            public void onGetBannerInfoData(ResultAPI api, String data) {
                if(api.isSuccess()) {
                    C2SModuleArgument result = new C2SModuleArgument();
                    result.put("campaignType", campaignType);
                    result.put("bannerType", bannerType);
                    result.put("data", data);

                    completionHandlerList.Pop(C2SModuleApi.HivePromotionGetBannerInfo, result, null);
                }  else {
                    C2SModuleError e = getHiveError(api);

                    // On failure the result still holds campaignType and bannerType next to the
                    // error, so both outcomes carry the request's identifying keys.
                    C2SModuleArgument result = new C2SModuleArgument();
                    result.put("campaignType", campaignType);
                    result.put("bannerType", bannerType);

                    completionHandlerList.Pop(C2SModuleApi.HivePromotionGetBannerInfo, result, e);
                }
            }
        });

        return new C2SModuleError();
    }

    /*****************************************************************************
     * Promotion updatePromotionData
     *****************************************************************************/

    static public C2SModuleError UpdatePromotionData(String arg) {
        C2SModuleArgument argObj = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                argObj = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return UpdatePromotionData(argObj, null);
    }

    static public C2SModuleError UpdatePromotionData(String arg, C2SModuleCompletionHandler completion) {
        C2SModuleArgument argObj = null;

        if (arg != null && !arg.isEmpty()) {
            try {
                argObj = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return UpdatePromotionData(argObj, completion);
    }

    static public C2SModuleError UpdatePromotionData(C2SModuleArgument arg) {
        return UpdatePromotionData(arg, null);
    }

    /**
     * Starts the library's promotion data refresh and returns immediately.
     */
    static public C2SModuleError UpdatePromotionData(C2SModuleArgument arg, C2SModuleCompletionHandler completion) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        PromotionImpl.INSTANCE.updatePromotionData();

        return new C2SModuleError();
    }

    /**
     * Turns a library ResultAPI error code into a module error whose reason string names the code.
     * Several codes share FailOperation and differ only in reason, for example -4 gives
     * FailOperation with "TIMEOUT" and -5 gives FailOperation with "NETWORK".
     */
    private static C2SModuleError getHiveError(ResultAPI result) {
        final int errorCode = result.getErrorCode();
        String reason;
        C2SModuleError.Code code;
        // A chain of equality tests is used, so the first matching value decides; for example -7
        // matches none and falls to the last branch.
        if (errorCode == -1) {
            // INVALID_PARAM
            code = C2SModuleError.Code.InvalidArg;
            reason = "INVALID_PARAM";
        } else if (errorCode == -6) {
            // CANCELED
            code = C2SModuleError.Code.CancelOperation;
            reason = "CANCELED";
        } else if (errorCode == -3) {
            // IN_PROGRESS
            code = C2SModuleError.Code.OperationPending;
            reason = "IN_PROGRESS";
        } else if (errorCode == -2) {
            // NOT_SUPPORTED
            code = C2SModuleError.Code.NotSupported;
            reason = "NOT_SUPPORTED";
        } else if (errorCode == -4) {
            // TIMEOUT
            code = C2SModuleError.Code.FailOperation;
            reason = "TIMEOUT";
        } else if (errorCode == -8) {
            // RESPONSE_FAIL
            code = C2SModuleError.Code.FailOperation;
            reason = "RESPONSE_FAIL";
        } else if (errorCode == -5) {
            // NETWORK
            code = C2SModuleError.Code.FailOperation;
            reason = "NETWORK";
        } else if (errorCode == -99) {
            // UNKNOWN
            code = C2SModuleError.Code.Unknown;
            reason = "UNKNOWN";
        } else {
            // any other error code is reported as a response failure
            code = C2SModuleError.Code.FailOperation;
            reason = "RESPONSE_FAIL";
        }

        return new C2SModuleError(reason, code);
    }
}
