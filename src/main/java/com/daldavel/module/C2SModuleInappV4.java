/*
 * Bridges a set of store commands, given as JSON strings or C2SModuleArgument objects, to the
 * IAPV4 singleton and reports each outcome through a C2SModuleCompletionHandler. Each store
 * command has string overloads that parse JSON with the inherited gson, and argument overloads
 * that fall back to a handler forwarding to delegate.C2SModuleResult with that command's API id.
 * Most commands start an asynchronous IAPV4 call, return a default C2SModuleError at once, and
 * later post the outcome to the UI thread of the most recent activity. Failed store results are
 * turned into module codes and messages by getInappV4Error, and market ids become string names
 * through getIAPV4TypeMarketName. initialize passes payment ids from string resources to IAPV4
 * before connecting to markets, and setIAPV4LifecycleListener relays an update URI to a caller's
 * handler.
 */
package com.daldavel.module;

import static com.daldavel.module.C2SModuleApi.InappV4ChargeBalance;
import static com.daldavel.module.C2SModuleApi.InappV4GetAccountUuid;
import static com.daldavel.module.C2SModuleApi.InappV4GetSelectedMarket;
import static com.daldavel.module.C2SModuleApi.InappV4Initialize;
import static com.daldavel.module.C2SModuleApi.InappV4ItemInfo;
import static com.daldavel.module.C2SModuleApi.InappV4MarketConnect;
import static com.daldavel.module.C2SModuleApi.InappV4Purchase;
import static com.daldavel.module.C2SModuleApi.InappV4RequestBalance;
import static com.daldavel.module.C2SModuleApi.InappV4Restore;
import static com.daldavel.module.C2SModuleApi.InappV4SelectMarket;
import static com.daldavel.module.C2SModuleApi.InappV4ShowInAppMessages;
import static com.daldavel.module.C2SModuleApi.InappV4TransactionFinish;
import static com.daldavel.module.C2SModuleError.Code.CancelOperation;
import static com.daldavel.module.C2SModuleError.Code.FailOperation;
import static com.daldavel.module.C2SModuleError.Code.InvalidArg;
import static com.daldavel.module.C2SModuleError.Code.InvalidJsonFormat;
import static com.daldavel.module.C2SModuleError.Code.NeedInitialize;
import static com.daldavel.module.C2SModuleError.Code.NeedLogin;
import static com.daldavel.module.C2SModuleError.Code.NeedRestore;
import static com.daldavel.module.C2SModuleError.Code.NetworkError;
import static com.daldavel.module.C2SModuleError.Code.NotSupported;
import static com.daldavel.module.C2SModuleError.Code.OperationPending;
import static com.daldavel.module.C2SModuleError.Code.RestoreNotOwnedItem;
import static com.daldavel.module.C2SModuleError.Code.Success;
import static com.daldavel.module.C2SModuleError.Code.Unknown;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.daldavel.module.C2SModuleError.Code;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.IAPV4.IAPV4Product;
import com.galvivo.IAPV4.IAPV4Type;
import com.galvivo.ResultAPI;
import com.galvivo.core.Logger;
import com.galvivo.standalone.HiveLifecycle;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Uses the static gson, delegate and social members it inherits. The store commands are static,
 * while initialize, the payment-id helpers and the lifecycle hooks are instance members.
 */
public class C2SModuleInappV4 extends C2SModule {

    /**
     * Set by SelectMarket to the handler of a call that opens the market-selection UI, meaning
     * marketId 0. It is public and static, so one value is shared by all callers and each such
     * call replaces the previous one.
     */
    public static C2SModuleCompletionHandler completionHandler;

    /**
     * Numeric market ids as returned by IAPV4Type.getValue(); getIAPV4TypeMarketName maps each one
     * to the string name sent to callers. The sequence skips 8, so an id of 8 maps to the empty
     * string.
     */
    private static final int IAPV4_MARKET_NUM_APPLE_APPSTORE = 1;
    private static final int IAPV4_MARKET_NUM_GOOGLE_PLAYSTORE = 2;
    private static final int IAPV4_MARKET_NUM_HIVE_LEBI = 3;
    private static final int IAPV4_MARKET_NUM_ONESTORE = 4;
    private static final int IAPV4_MARKET_NUM_AMAZON_APPSTORE = 5;
    private static final int IAPV4_MARKET_NUM_SAMSUNG_GALAXYSTORE = 6;
    private static final int IAPV4_MARKET_NUM_HUAWEI_APPGALLERY = 7;
    private static final int IAPV4_MARKET_NUM_OPPO_APPMARKET = 9;
    private static final int IAPV4_MARKET_NUM_VIVO_APPSTORE = 10;
    private static final int IAPV4_MARKET_NUM_TENCENT_APPSTORE = 11;
    private static final int IAPV4_MARKET_NUM_XIAOMI_APPSTORE = 12;
    private static final int IAPV4_MARKET_NUM_HUAWEI_APPGALLERY_CHINA = 13;
    private static final int IAPV4_MARKET_NUM_FACEBOOK_CLOUD_GAME = 14;
    private static final int IAPV4_MARKET_NUM_HIVE_STORE = 15;
    private static final int IAPV4_MARKET_NUM_STEAM = 16;
    private static final int IAPV4_MARKET_NUM_NOWGG = 17;

    /**
     * setIAPV4LifecycleListener compares every onProcessUri value against this URI by exact string
     * equality to detect a purchase-update notification.
     */
    private static final String IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED = "interwork://hive/iapupdated";

    /**
     * Plain field-by-field copy of an IAPV4Product, used to turn store products into JSON for the
     * module's argument objects.
     */
    private static class InappV4ProductInfo {
        String productType;
        String marketPid;
        String currency;
        double price;
        String displayPrice;
        String title;
        String description;
        String originalJson;
        String displayOriginalPrice;
        double originalPrice;
        String iconUrl;
        int coinsReward;
        String originalMarketJson;

        /**
         * Builds a JSONObject whose thirteen keys match the field names. Putting a null string
         * removes that key, so absent values simply do not appear. If any put throws, the whole
         * result is null rather than a partial object; JSONObject rejects NaN and infinite
         * doubles, so a price of NaN makes this return null.
         */
        public JSONObject toJSON() {
            JSONObject item = new JSONObject();
            try {
                item.put("productType", productType);
                item.put("marketPid", marketPid);
                item.put("currency", currency);
                item.put("price", price);
                item.put("displayPrice", displayPrice);
                item.put("title", title);
                item.put("description", description);
                item.put("originalJson", originalJson);
                item.put("displayOriginalPrice", displayOriginalPrice);
                item.put("originalPrice", originalPrice);
                item.put("iconUrl", iconUrl);
                item.put("coinsReward", coinsReward);
                item.put("originalMarketJson", originalMarketJson);
                return item;
            } catch (Exception e){
                return null;
            }
        }
    }

    /**
     * Pairs a module error code with its message; getInappV4Error produces it and each caller
     * wraps it in a C2SModuleError.
     */
    private static class InappV4ErrorCodeAndMsg {
        String inappV4ErrorMsg;
        Code inappV4ErrorCode;
    }

    /**
     * Copies a list of store products into InappV4ProductInfo objects in the same order. Null or
     * empty input yields null rather than an empty list, so a caller must check for null before
     * iterating.
     */
    private static ArrayList<InappV4ProductInfo> getInappV4ProductInfoList(ArrayList<IAPV4Product> inProductList) {
        if(inProductList != null && inProductList.size() > 0) {
            ArrayList<InappV4ProductInfo> outProductList = new ArrayList<InappV4ProductInfo>();
            for (int i = 0; i < inProductList.size(); i++) {
                InappV4ProductInfo item = new InappV4ProductInfo();
                item.productType = inProductList.get(i).getProductType();
                item.marketPid = inProductList.get(i).getMarketPid();
                item.currency = inProductList.get(i).getCurrency();
                item.price = inProductList.get(i).getPrice();
                item.displayPrice = inProductList.get(i).getDisplayPrice();
                item.title = inProductList.get(i).getTitle();
                item.description = inProductList.get(i).getDescription();
                item.originalJson = inProductList.get(i).getOriginalJson();
                item.displayOriginalPrice = inProductList.get(i).getDisplayOriginalPrice();
                item.originalPrice = inProductList.get(i).getOriginalPrice();
                item.iconUrl = inProductList.get(i).getIconURL();
                item.coinsReward = inProductList.get(i).getCoinsReward();
                item.originalMarketJson = inProductList.get(i).getOriginalMarketJson();
                outProductList.add(item);
            }
            return outProductList;
        }
        return null;
    }

    /**
     * Single-product form of the copy above. A null product gives null, which makes the chained
     * toJSON() in ItemInfo throw; the catch there logs it and drops that entry.
     */
    private static InappV4ProductInfo getInappV4ProductInfo(IAPV4Product inProduct) {
        if(inProduct != null) {
                InappV4ProductInfo item = new InappV4ProductInfo();
                item.productType = inProduct.getProductType();
                item.marketPid = inProduct.getMarketPid();
                item.currency = inProduct.getCurrency();
                item.price = inProduct.getPrice();
                item.displayPrice = inProduct.getDisplayPrice();
                item.title = inProduct.getTitle();
                item.description = inProduct.getDescription();
                item.originalJson = inProduct.getOriginalJson();
                item.displayOriginalPrice = inProduct.getDisplayOriginalPrice();
                item.originalPrice = inProduct.getOriginalPrice();
                item.iconUrl = inProduct.getIconURL();
                item.coinsReward = inProduct.getCoinsReward();
                item.originalMarketJson = inProduct.getOriginalMarketJson();
            return item;
        }
        return null;
    }

    /**
     * Checks getErrorCode() against fixed values in order; the first match wins, and any unmatched
     * code falls to the generic case. Every message ends with the ResultAPI code's numeric value
     * in parentheses. For example, error code -4 gives "network timeout(v)" with NetworkError,
     * where v is getCode().getValue(). Code -5 also gives NetworkError, and -3, -8 and 11 all
     * become FailOperation.
     */
    private static InappV4ErrorCodeAndMsg getInappV4Error(String type, ResultAPI resultAPI) {
        InappV4ErrorCodeAndMsg item = new InappV4ErrorCodeAndMsg();
        if(resultAPI.getErrorCode() == -1) {
            item.inappV4ErrorMsg = "invalid param(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = InvalidArg;
        } else if (resultAPI.getErrorCode() == -3) {
            item.inappV4ErrorMsg = "in progress(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = FailOperation;
        } else if (resultAPI.getErrorCode() == -4) {
            item.inappV4ErrorMsg = "network timeout(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = NetworkError;
        } else if (resultAPI.getErrorCode() == -5) {
            item.inappV4ErrorMsg = "network error(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = NetworkError;
        } else if (resultAPI.getErrorCode() == -7) {
            item.inappV4ErrorMsg = "need initialize(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = NeedInitialize;
        } else if (resultAPI.getErrorCode() == -8) {
            item.inappV4ErrorMsg = "response fail(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = FailOperation;
        } else if (resultAPI.getErrorCode() == -9) {
            item.inappV4ErrorMsg = "invalid session(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = NeedLogin;
        } else if (resultAPI.getErrorCode() == 10) {
            item.inappV4ErrorMsg = "restore not owned(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = RestoreNotOwnedItem;
        } else if (resultAPI.getErrorCode() == 11) {
            item.inappV4ErrorMsg = "item delivery delayed(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = FailOperation;
        } else if (resultAPI.getErrorCode() == 12) {
            // Only error code 12 yields OperationPending, which lets a caller tell a pending item
            // apart from the FailOperation cases.
            item.inappV4ErrorMsg = "item pending(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = OperationPending;
        } else if (resultAPI.getErrorCode() == -6) {
            item.inappV4ErrorMsg = "canceled(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = CancelOperation;
        } else if (resultAPI.getErrorCode() == -10) {
            item.inappV4ErrorMsg = "need restore(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = NeedRestore;
        } else if (resultAPI.getErrorCode() == 10) {
            item.inappV4ErrorMsg = "not owned(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = RestoreNotOwnedItem;
        } else if (resultAPI.getErrorCode() == -2) {
            item.inappV4ErrorMsg = "not supported(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = NotSupported;
        } else if (resultAPI.getErrorCode() == -99) {
            item.inappV4ErrorMsg = "unknown error(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = Unknown;
        } else {
            item.inappV4ErrorMsg = "fail(" + resultAPI.getCode().getValue() + ")";
            item.inappV4ErrorCode = FailOperation;
        }
        return item;
    }

    /**
     * Parses the JSON string and runs ItemInfo with the default handler. A parse exception returns
     * InvalidJsonFormat at once, carrying the exception's message, and no callback follows.
     * Otherwise the parsed value, which may be null, is passed on, and the main overload treats
     * null as an empty argument.
     */
    public static C2SModuleError ItemInfo(String jsonString) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return ItemInfo(inputArg, null);
    }

    /**
     * Parses JSON the same way as the one-argument form but sends results to the given handler; a
     * null handler still falls back to the delegate.
     */
    public static C2SModuleError ItemInfo(String jsonString, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return ItemInfo(inputArg, completionHandler);
    }

    /**
     * Argument form with no handler; the outcome goes to delegate.C2SModuleResult under
     * InappV4ItemInfo.
     */
    public static C2SModuleError ItemInfo(final C2SModuleArgument inputArg) {
        return ItemInfo(inputArg, null);
    }

    /**
     * Fetches product details for the argument's "type" and reports them under "productList". The
     * returned C2SModuleError covers only the argument checks: an empty type gives InvalidArg,
     * "market" gives NotSupported, and otherwise a default error is returned while the store
     * answers later through the handler. A type other than consumable, subscription or market
     * starts no store call, and the handler is never called.
     */
    public static C2SModuleError ItemInfo(final C2SModuleArgument inputArg, final C2SModuleCompletionHandler completionHandler) {
        final C2SModuleArgument inArg = inputArg == null ? new C2SModuleArgument() : inputArg;
        // With no caller handler, results still reach delegate.C2SModuleResult, tagged with
        // InappV4ItemInfo.
        final C2SModuleCompletionHandler handlerForCompletion = completionHandler == null ? new C2SModuleCompletionHandler() {
            public void onComplete(C2SModuleArgument outputArgument, C2SModuleError error) {
                delegate.C2SModuleResult(InappV4ItemInfo, outputArgument, error);
            }
        } : completionHandler;

        // Shared output filled only inside the UI-thread runnables below. The type is copied into
        // it first, so successful callbacks carry the type they answer.
        final C2SModuleArgument outputArg = new C2SModuleArgument();

        // The type is read and checked before any logging or store call, so an empty type fails
        // without touching IAPV4.
        String type = inArg.getString("type");
        if(TextUtils.isEmpty(type)) {
            return new C2SModuleError("ItemInfo type is empty", InvalidArg);
        }else{
            outputArg.put("type", type);
        }

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp ItemInfo");
        // The comparisons are exact and case-sensitive, so "Consumable" matches none of the three
        // branches and falls through to the default return.
        if(type.equals("consumable")) {

            IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> list, int balance) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp ItemInfo, getProductInfo " + "onIAPV4ProductInfo");
                    ArrayList<Object> itemList = new ArrayList<Object>();
                    // Error code 0 means success. Any other code goes through getInappV4Error, and
                    // the handler then receives a null output.
                    if (resultAPI.getErrorCode() == 0) {
                        if (list != null && list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                // Each product is copied and converted inside its own try, so one
                                // failing entry is logged and skipped while the rest are still
                                // reported.
                                try {
                                    itemList.add(new C2SModuleArgument(getInappV4ProductInfo(list.get(i)).toJSON()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Handler calls are posted to the UI thread of the most recent
                            // activity, so they run on the main thread whatever thread the store
                            // listener used.
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The array is sized from list, not itemList. If some
                                    // conversions failed, toArray fills the leading slots and
                                    // leaves the rest null; for example, 3 products with 1 failure
                                    // give a 3-slot array whose last slot is null.
                                    outputArg.put("productList", itemList.toArray(new Object[list.size()]));
                                    C2SModuleError error = new C2SModuleError("Success(consumable)", Success);
                                    handlerForCompletion.onComplete(outputArg, error);
                                }
                            });
                            // Each branch returns right after posting, so every listener
                            // invocation schedules exactly one handler call.
                            return;
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.put("productList", itemList.toArray());
                                    // A successful call with no products still reports code
                                    // Success with an empty productList; only the message differs.
                                    C2SModuleError error = new C2SModuleError("ProductInfo(consumable) is null or empty", Success);
                                    handlerForCompletion.onComplete(outputArg, error);
                                }
                            });
                            return;
                        }
                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.put("productList", itemList.toArray());
                                // On failure the handler receives null as its output, together
                                // with the mapped code and message.
                                InappV4ErrorCodeAndMsg error = getInappV4Error("consumable", resultAPI);
                                C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, error2);
                            }
                        });
                        return;
                    }
                }
            });
        } else if(type.equals("subscription")) {
            // Subscription products take the same path as consumables, through
            // getSubscriptionProductInfo; only the messages differ.
            IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> list, int balance) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp ItemInfo, getSubscriptionProductInfo " + "onIAPV4ProductInfo");
                    ArrayList<Object> itemList = new ArrayList<Object>();
                    if (resultAPI.getErrorCode() == 0) {
                        if (list != null && list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                try {
                                    itemList.add(new C2SModuleArgument(getInappV4ProductInfo(list.get(i)).toJSON()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.put("productList", itemList.toArray(new Object[list.size()]));
                                    C2SModuleError error = new C2SModuleError("Success(subscription)", Success);
                                    handlerForCompletion.onComplete(outputArg, error);
                                }
                            });
                            return;
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.put("productList", itemList.toArray());
                                    C2SModuleError error = new C2SModuleError("ProductInfo(subscription) is null or empty", Success);
                                    handlerForCompletion.onComplete(outputArg, error);
                                }
                            });
                            return;
                        }
                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.put("productList", itemList.toArray());
                                InappV4ErrorCodeAndMsg error = getInappV4Error("subscription", resultAPI);
                                C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, error2);
                            }
                        });
                        return;
                    }
                }
            });
        } else if(type.equals("market")) {
            // The market type is refused synchronously, and no handler call follows.
            return new C2SModuleError("Not Supported API.", NotSupported);
        }

        // Returned at once for the consumable and subscription paths and for any unrecognised
        // type; the real result, if any, comes later through the handler.
        return new C2SModuleError();
    }

    /**
     * String entry point for SelectMarket that uses the default delegate handler; a parse failure
     * returns InvalidJsonFormat without a callback.
     */
    public static C2SModuleError SelectMarket(String jsonString) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return SelectMarket(inputArg, null);
    }

    public static C2SModuleError SelectMarket(String jsonString, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return SelectMarket(inputArg, completionHandler);
    }

    public static C2SModuleError SelectMarket(final C2SModuleArgument inputArg) {
        return SelectMarket(inputArg, null);
    }

    /**
     * Either sets the market directly or lets the user pick one. A nonzero "marketId" goes through
     * IAPV4Type.findValue into setMarketSelection, and the handler is called synchronously with
     * the input argument as output. A zero id stores the handler in the static field and opens
     * showMarketSelection on the main thread. The offered markets are then mapped to names,
     * marketConnect is called, and the name list is reported only after that connection succeeds.
     */
    public static C2SModuleError SelectMarket(final C2SModuleArgument inputArg, C2SModuleCompletionHandler comHandler) {
        final C2SModuleArgument inArg = inputArg == null ? new C2SModuleArgument() : inputArg;
        final C2SModuleCompletionHandler handlerForCompletion = comHandler == null ? new C2SModuleCompletionHandler() {
            public void onComplete(C2SModuleArgument outputArgument, C2SModuleError error) {
                delegate.C2SModuleResult(InappV4SelectMarket, outputArgument, error);
            }
        } : comHandler;

        int marketId = inArg.getInteger("marketId");

        if(marketId != 0) {
            IAPV4.INSTANCE.setMarketSelection(IAPV4Type.findValue(marketId));
            // On this path the handler runs on the caller's thread before this method returns,
            // unlike every other path in this class.
            handlerForCompletion.onComplete(inArg, new C2SModuleError("Success", Success));
            return new C2SModuleError();
        } else {
            C2SModuleInappV4.completionHandler = handlerForCompletion;
        }

        final C2SModuleArgument outputArg = new C2SModuleArgument();
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // The selection call is issued from inside a UI-thread runnable, and its results
                // are posted back to the UI thread again before they reach the handler.
                IAPV4.INSTANCE.showMarketSelection(new IAPV4.IAPV4MarketInfoListener() {
                    @Override
                    public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4Type> marketList){
                        Logger.INSTANCE.d("[C2SModuleInappV4] InApp SelectMarket, showMarketSelection " + "onIAPV4MarketInfo");
                        final ArrayList<String> list = new ArrayList<String>();
                        // Only error code 0 from the selection step goes on to marketConnect. Any
                        // other code is mapped and reported with a null output, and no connection
                        // is attempted.
                        if(resultAPI.getErrorCode() == 0) {
                            // Names come from the markets returned by the selection step, not from
                            // the list the connect step supplies. Ids without a mapping become
                            // empty strings.
                            if(marketList != null) {
                                for(int i = 0; i < marketList.size(); i++) {
                                    list.add(getIAPV4TypeMarketName(marketList.get(i).getValue()));
                                }

                                // Chaining marketConnect here means success is reported only once
                                // the connection has also succeeded. A connect failure is mapped
                                // through getInappV4Error and sent with a null output.
                                IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
                                    @Override
                                    public void onIAPV4MarketInfo(ResultAPI connectResult,
                                            ArrayList<IAPV4Type> connectedMarketList) {
                                        if(connectResult.getErrorCode() == 0) {
                                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The array length is marketList's size, which
                                                    // equals list's size because each market adds
                                                    // exactly one name.
                                                    outputArg.putData("marketList", list.toArray(new Object[marketList.size()]));
                                                    handlerForCompletion.onComplete(outputArg, new C2SModuleError("Success", Success));
                                                }
                                            });
                                            return;
                                        } else {
                                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    outputArg.putData("marketList", list.toArray());
                                                    InappV4ErrorCodeAndMsg error = getInappV4Error("selectMarket", connectResult);
                                                    C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                                                    handlerForCompletion.onComplete(null, error2);
                                                }
                                            });
                                            return;
                                        }
                                    }
                                });
                            } else {
                                // marketList is null
                                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        outputArg.putData("marketList", list.toArray());
                                        // A null market list after a successful selection is still
                                        // reported with code Success, but the handler's output is
                                        // null.
                                        C2SModuleError error = new C2SModuleError("MarketList is null or empty", Success);
                                        handlerForCompletion.onComplete(null, error);
                                    }
                                });
                                return;
                            }
                        }else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("marketList", list.toArray());
                                    InappV4ErrorCodeAndMsg error = getInappV4Error("selectMarket", resultAPI);
                                    C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                                    handlerForCompletion.onComplete(null, error2);
                                }
                            });
                            return;
                        }
                    }
                });
            }
        });

        // Returned at once on the selection path; the outcome follows later through the handler.
        return new C2SModuleError();
    }

    /**
     * Maps a numeric market id to the lower-case name sent to callers. Any id without a constant,
     * such as 0 or 8, returns the empty string held in value, so callers may see empty names
     * inside a market list.
     */
    private static String getIAPV4TypeMarketName(int id) {
        String value = "";
        switch (id) {
            case IAPV4_MARKET_NUM_APPLE_APPSTORE:
                return "apple_appstore";
            case IAPV4_MARKET_NUM_AMAZON_APPSTORE:
                return "amazon_appstore";
            case IAPV4_MARKET_NUM_GOOGLE_PLAYSTORE:
                return "google_playstore";
            case IAPV4_MARKET_NUM_OPPO_APPMARKET:
                return "oppo_appmarket";
            case IAPV4_MARKET_NUM_SAMSUNG_GALAXYSTORE:
                return "samsung_galaxystore";
            case IAPV4_MARKET_NUM_HUAWEI_APPGALLERY:
                return "huawei_appgallery";
            case IAPV4_MARKET_NUM_HUAWEI_APPGALLERY_CHINA:
                return "huawei_appgallery_china";
            case IAPV4_MARKET_NUM_TENCENT_APPSTORE:
                return "tencent_appstore";
            case IAPV4_MARKET_NUM_VIVO_APPSTORE:
                return "vivo_appstore";
            case IAPV4_MARKET_NUM_XIAOMI_APPSTORE:
                return "xiaomi_appstore";
            case IAPV4_MARKET_NUM_HIVE_LEBI:
                return "hive_lebi";
            case IAPV4_MARKET_NUM_HIVE_STORE:
                return "hive_pg";
            case IAPV4_MARKET_NUM_ONESTORE:
                return "onestore";
            case IAPV4_MARKET_NUM_STEAM:
                return "steam";
            case IAPV4_MARKET_NUM_NOWGG:
                return "nowgg";
            case IAPV4_MARKET_NUM_FACEBOOK_CLOUD_GAME:
                return "facebook_cloud_game";
        }
        return value;
    }

    /**
     * String entry point for Restore with the default handler; parsing follows the same rules as
     * ItemInfo's string form.
     */
    public static C2SModuleError Restore(String jsonString) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return Restore(inputArg, null);
    }

    public static C2SModuleError Restore(String jsonString, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return Restore(inputArg, completionHandler);
    }

    public static C2SModuleError Restore(final C2SModuleArgument inputArg) {
        return Restore(inputArg, null);
    }

    /**
     * Restores earlier purchases of the given type and reports them under "receiptList", as an
     * array of arguments built from each receipt's toJSON(). consumable uses restore and
     * subscription uses restoreSubscription. Any other non-empty type starts nothing, returns the
     * default error and never calls the handler.
     */
    public static C2SModuleError Restore(final C2SModuleArgument inputArg, final C2SModuleCompletionHandler completionHandler) {

        final C2SModuleArgument inArg = inputArg == null ? new C2SModuleArgument() : inputArg;
        final C2SModuleCompletionHandler handlerForCompletion = completionHandler == null ? new C2SModuleCompletionHandler() {
            public void onComplete(C2SModuleArgument outputArgument, C2SModuleError error) {
                delegate.C2SModuleResult(InappV4Restore, outputArgument, error);
            }
        } : completionHandler;

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        String type = inArg.getString("type");
        // An empty type is rejected before any store call, with InvalidArg and no callback.
        if(TextUtils.isEmpty(type)) {
            return new C2SModuleError("Purchase type is empty", InvalidArg);
        }else{
            outputArg.putData("type", type);
        }

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp restore");
        if(type.equals("consumable")){
            IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
                @Override
                public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> list) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Restore, restore " + "onIAPV4Restore");
                    ArrayList<Object> itemList = new ArrayList<Object>();
                    if (resultAPI.getErrorCode() == 0) {
                        // Unlike ItemInfo, an empty but non-null receipt list counts as success
                        // and yields an empty array; only a null list takes the other branch.
                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                try {
                                    // A receipt whose toJSON() throws is logged and left out, so
                                    // the array sized from list can end in null slots, as in
                                    // ItemInfo.
                                    itemList.add(new C2SModuleArgument(list.get(i).toJSON()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("receiptList", itemList.toArray(new Object[list.size()]));
                                    C2SModuleError error = new C2SModuleError("Success(consumable)", Success);
                                    handlerForCompletion.onComplete(outputArg, error);
                                }
                            });
                            return;
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("receiptList", itemList.toArray());
                                    C2SModuleError error = new C2SModuleError("ReceiptList(consumable) is null or empty", Success);
                                    // A null receipt list is reported with code Success but a null
                                    // output argument, so callers must handle a missing
                                    // receiptList.
                                    handlerForCompletion.onComplete(null, error);
                                }
                            });
                            return;
                        }
                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("receiptList", itemList.toArray());
                                InappV4ErrorCodeAndMsg error = getInappV4Error("consumable", resultAPI);
                                C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, error2);
                            }
                        });
                        return;
                    }
                }
            });
        } else if(type.equals("subscription")){
            // Subscriptions restore through restoreSubscription, with the same branching as
            // consumables.
            IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
                @Override
                public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> list) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Restore, restoreSubscription " + "onIAPV4Restore");
                    ArrayList<Object> itemList = new ArrayList<Object>();
                    if (resultAPI.getErrorCode() == 0) {
                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                try {
                                    itemList.add(new C2SModuleArgument(list.get(i).toJSON()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("receiptList", itemList.toArray(new Object[list.size()]));
                                    // The subscription success message is plain "Success", without
                                    // the "(consumable)" suffix used on the other branch.
                                    C2SModuleError error = new C2SModuleError("Success", Success);
                                    handlerForCompletion.onComplete(outputArg, error);
                                }
                            });
                            return;
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("receiptList", itemList.toArray());
                                    C2SModuleError error = new C2SModuleError("ReceiptList is null or empty", Success);
                                    handlerForCompletion.onComplete(null, error);
                                }
                            });
                            return;
                        }
                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("receiptList", itemList.toArray());
                                InappV4ErrorCodeAndMsg error = getInappV4Error("subscription", resultAPI);
                                C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, error2);
                            }
                        });
                        return;
                    }
                }
            });
        }
        return new C2SModuleError();
    }

    /**
     * String entry point for Purchase with the default handler; a parse failure returns
     * InvalidJsonFormat before the login check is reached.
     */
    public static C2SModuleError Purchase(String jsonString) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return Purchase(inputArg, null);
    }

    public static C2SModuleError Purchase(String jsonString, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return Purchase(inputArg, completionHandler);
    }

    public static C2SModuleError Purchase(final C2SModuleArgument inputArg) {
        return Purchase(inputArg, null);
    }

    /**
     * Buys one product. Consumables go through purchase(pid, payload), while subscriptions build
     * an IAPV4PurchaseParam that can also carry "oldMarketPid" and "offerToken". outputArg
     * receives type, pid and a receipt argument in every branch. The consumable no-receipt and
     * consumable failure branches, however, hand the handler null instead of outputArg. A type
     * other than these two returns a default error without a store call.
     */
    public static C2SModuleError Purchase(final C2SModuleArgument inputArg, C2SModuleCompletionHandler comHandler) {
        // The login check comes before the argument is read, so a null or malformed argument still
        // yields NeedLogin first while social.vid is null.
        if (social.vid == null) {
            return new C2SModuleError("login first", NeedLogin);
        }

        final C2SModuleArgument inArg = inputArg == null ? new C2SModuleArgument() : inputArg;
        final C2SModuleCompletionHandler handlerForCompletion = comHandler == null ? new C2SModuleCompletionHandler() {
            public void onComplete(C2SModuleArgument outputArgument, C2SModuleError error) {
                delegate.C2SModuleResult(InappV4Purchase, outputArgument, error);
            }
        } : comHandler;

        final C2SModuleArgument outputArg = new C2SModuleArgument();
        // The pid is checked before the type, so an argument missing both reports only "Purchase
        // pid is empty".
        final String marketPid = inArg.getString("pid");
        if (TextUtils.isEmpty(marketPid)) {
            return new C2SModuleError("Purchase pid is empty", InvalidArg);
        }
        final String type = inArg.getString("type");
        if(TextUtils.isEmpty(type)) {
            return new C2SModuleError("Purchase type is empty", InvalidArg);
        }

        // iapPayload falls back to additionalInfo, then to an empty string
        String inputIapPayload = inArg.getString("iapPayload");
        final String iapPayload;
        if(TextUtils.isEmpty(inputIapPayload)) {
            inputIapPayload = inArg.getString("additionalInfo");
        }

        // Worked case: an empty iapPayload with additionalInfo "abc" sends "abc"; if both are
        // empty or absent, "" is sent.
        if(TextUtils.isEmpty(inputIapPayload)) {
            iapPayload = "";
        }else{
            iapPayload = inputIapPayload;
        }

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp Purchase");
        if(type.equals("consumable")){
            // Consumable purchases pass only pid and payload; oldMarketPid and offerToken are read
            // only for subscriptions.
            IAPV4.INSTANCE.purchase(marketPid, iapPayload, new IAPV4.IAPV4PurchaseListener() {
                @Override
                public void onIAPV4Purchase(ResultAPI resultAPI, IAPV4.IAPV4Receipt receipt) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Purchase, " + "onIAPV4Purchase");
                    // For consumables, error code 0 together with a receipt is the only path that
                    // hands outputArg to the handler.
                    if (resultAPI.getErrorCode() == 0) {
                        if (receipt != null) {
                            C2SModuleArgument outputReceiptArg = new C2SModuleArgument();
                            try {
                                // If toJSON() throws, outputReceiptArg keeps the empty argument
                                // made above, so the receipt key is still present, only empty.
                                outputReceiptArg = new C2SModuleArgument(receipt.toJSON());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Copied into a final local because outputReceiptArg is reassigned,
                            // and a reassigned local cannot be captured by the Runnable.
                            final C2SModuleArgument outputReceiptArg1 = outputReceiptArg;
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("type", type);
                                    outputArg.putData("pid", marketPid);
                                    outputArg.putData("receipt", outputReceiptArg1);
                                    C2SModuleError error = new C2SModuleError("Success(consumable)", Success);
                                    handlerForCompletion.onComplete(outputArg, error);
                                }
                            });
                            return;
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("type", type);
                                    outputArg.putData("pid", marketPid);
                                    outputArg.putData("receipt", new C2SModuleArgument());
                                    C2SModuleError error = new C2SModuleError("Receipt(consumable) is null or empty", Success);
                                    // A consumable success without a receipt still reports code
                                    // Success but passes a null output to the handler.
                                    handlerForCompletion.onComplete(null, error);
                                }
                            });
                            return;
                        }
                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("type", type);
                                outputArg.putData("pid", marketPid);
                                outputArg.putData("receipt", new C2SModuleArgument());
                                InappV4ErrorCodeAndMsg error = getInappV4Error("consumable",  resultAPI);
                                C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                                handlerForCompletion.onComplete(null, error2);
                            }
                        });
                        return;
                    }
                }
            });
        }else if(type.equals("subscription")) {
            // Either value may be null or empty; both go into the builder as read, and the output
            // later replaces an empty value with an empty argument.
            final String oldMarketPid = inArg.getString("oldMarketPid");
            final String offerToken = inArg.getString("offerToken");

            // IAPV4PurchaseParam gathers pid, oldMarketPid, payload and offer token into one
            // request for purchaseSubscription.
            IAPV4.IAPV4PurchaseParam param = new IAPV4.IAPV4PurchaseParam.Builder()
                    .setMarketPid(marketPid)
                    .setOldMarketPid(oldMarketPid)
                    .setIapPayload(iapPayload)
                    .setOfferToken(offerToken)
                    .build();
            IAPV4.INSTANCE.purchaseSubscription(param, new IAPV4.IAPV4PurchaseListener() {
                @Override
                public void onIAPV4Purchase(ResultAPI resultAPI, IAPV4.IAPV4Receipt receipt) {
                    Logger.INSTANCE.d("[C2SModuleInappV4] InApp Purchase, " + "purchaseSubscriptionUpdate onIAPV4Purchase");
                    if (resultAPI.getErrorCode() == 0) {
                        if (receipt != null) {
                            C2SModuleArgument outputReceiptArg = new C2SModuleArgument();
                            try {
                                outputReceiptArg = new C2SModuleArgument(receipt.toJSON());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            final C2SModuleArgument outputReceiptArg1 = outputReceiptArg;

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("type", type);
                                    outputArg.putData("pid", marketPid);
                                    // An empty or null oldMarketPid or offerToken is reported as
                                    // an empty argument rather than a string, so both keys always
                                    // exist in the subscription output.
                                    outputArg.putData("oldMarketPid", TextUtils.isEmpty(oldMarketPid) ? new C2SModuleArgument():  oldMarketPid);
                                    outputArg.putData("offerToken", TextUtils.isEmpty(offerToken) ? new C2SModuleArgument():  offerToken);
                                    outputArg.putData("receipt", outputReceiptArg1);
                                    C2SModuleError error = new C2SModuleError("Success(subscription)", Success);
                                    handlerForCompletion.onComplete(outputArg, error);
                                }
                            });
                            return;
                        } else {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("type", type);
                                    outputArg.putData("pid", marketPid);
                                    outputArg.putData("oldMarketPid", TextUtils.isEmpty(oldMarketPid) ? new C2SModuleArgument():  oldMarketPid);
                                    outputArg.putData("offerToken", TextUtils.isEmpty(offerToken) ? new C2SModuleArgument():  offerToken);
                                    outputArg.putData("receipt", new C2SModuleArgument());
                                    C2SModuleError error = new C2SModuleError("Receipt(subscription) is null or empty", Success);
                                    // Unlike the consumable case, both a missing subscription
                                    // receipt and a failed subscription purchase hand the full
                                    // outputArg to the handler.
                                    handlerForCompletion.onComplete(outputArg, error);
                                }
                            });
                            return;
                        }
                    } else {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("type", type);
                                outputArg.putData("pid", marketPid);
                                outputArg.putData("oldMarketPid", TextUtils.isEmpty(oldMarketPid) ? new C2SModuleArgument():  oldMarketPid);
                                outputArg.putData("offerToken", TextUtils.isEmpty(offerToken) ? new C2SModuleArgument():  offerToken);
                                outputArg.putData("receipt", new C2SModuleArgument());
                                InappV4ErrorCodeAndMsg error = getInappV4Error("subscription", resultAPI);
                                C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                                handlerForCompletion.onComplete(outputArg, error2);
                            }
                        });
                        return;
                    }
                }
            });
        }

        return new C2SModuleError();
    }

    /**
     * String entry point for TransactionFinish with the default handler, parsed like the other
     * commands.
     */
    public static C2SModuleError TransactionFinish(String jsonString) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return TransactionFinish(inputArg, null);
    }

    public static C2SModuleError TransactionFinish(String jsonString, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return TransactionFinish(inputArg, completionHandler);
    }

    public static C2SModuleError TransactionFinish(final C2SModuleArgument inputArg) {
        return  TransactionFinish(inputArg, null);
    }

    /**
     * Finishes the transaction for the given "pid"; an empty pid returns InvalidArg synchronously.
     * The listener's requestPid, not the input pid, is echoed back as "pid", with null or empty
     * turned into "". Both success and failure pass outputArg to the handler, so callers always
     * get a pid key.
     */
    public static C2SModuleError TransactionFinish(final C2SModuleArgument inputArg, final C2SModuleCompletionHandler completionHandler) {
        final C2SModuleArgument inArg = inputArg == null ? new C2SModuleArgument() : inputArg;
        final C2SModuleCompletionHandler handlerForCompletion = completionHandler == null ? new C2SModuleCompletionHandler() {
            public void onComplete(C2SModuleArgument outputArgument, C2SModuleError error) {
                delegate.C2SModuleResult(InappV4TransactionFinish, outputArgument, error);
            }
        } : completionHandler;

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp transactionFinish");

        String jsonPid = inArg.getString("pid");
        if (TextUtils.isEmpty(jsonPid)) {
            return new C2SModuleError("TransactionFinish pid is empty", InvalidArg);
        }

        final C2SModuleArgument outputArg = new C2SModuleArgument();
        IAPV4.INSTANCE.transactionFinish(jsonPid, new IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(ResultAPI resultAPI, final String requestPid) {
                if(resultAPI.getErrorCode() == 0) {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("pid", TextUtils.isEmpty(requestPid) ? "" : requestPid);
                            C2SModuleError error = new C2SModuleError("Success", Success);
                            handlerForCompletion.onComplete(outputArg, error);
                        }
                    });
                }else{
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("pid", TextUtils.isEmpty(requestPid) ? "" : requestPid);
                            InappV4ErrorCodeAndMsg error = getInappV4Error("transactionFinish", resultAPI);
                            C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                            handlerForCompletion.onComplete(outputArg, error2);
                        }
                    });
                }
            }
        });

        return new C2SModuleError();
    }

    /**
     * String entry point for RequestBalance with the default handler.
     */
    public static C2SModuleError RequestBalance(String jsonString) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return RequestBalance(inputArg, null);
    }

    public static C2SModuleError RequestBalance(String jsonString, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return RequestBalance(inputArg, completionHandler);
    }

    public static C2SModuleError RequestBalance(final C2SModuleArgument inputArg) {
        return RequestBalance(inputArg, null);
    }

    /**
     * Queries the balance with getBalanceInfo and reports it as "balance" on the main thread. The
     * listener's balance is included even on failure, and the handler receives outputArg in both
     * cases.
     */
    public static C2SModuleError RequestBalance(final C2SModuleArgument inputArg, final C2SModuleCompletionHandler completionHandler) {
        final C2SModuleCompletionHandler handlerForCompletion = completionHandler == null ? new C2SModuleCompletionHandler() {
            public void onComplete(C2SModuleArgument outputArgument, C2SModuleError error) {
                delegate.C2SModuleResult(InappV4RequestBalance, outputArgument, error);
            }
        } : completionHandler;

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp RequestBalance");
        IAPV4.INSTANCE.getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
            public void onIAPV4Balance(ResultAPI resultAPI, final int balance){
                Logger.INSTANCE.d("[C2SModuleInappV4] InApp RequestBalance, getBalanceInfo " + "onIAPV4Balance");
                if(resultAPI.getErrorCode() == 0) {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("balance", balance);
                            C2SModuleError error = new C2SModuleError("Success", Success);
                            handlerForCompletion.onComplete(outputArg, error);
                        }
                    });
                }else{
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("balance", balance);
                            InappV4ErrorCodeAndMsg error = getInappV4Error("requestBalance", resultAPI);
                            C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                            handlerForCompletion.onComplete(outputArg, error2);
                        }
                    });
                }
            }
        });

        return new C2SModuleError();
    }

    public static C2SModuleError ChargeBalance(String jsonString) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return ChargeBalance(inputArg, null);
    }

    public static C2SModuleError ChargeBalance(String jsonString, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return ChargeBalance(inputArg, completionHandler);
    }

    public static C2SModuleError ChargeBalance(final C2SModuleArgument inputArg) {
        return ChargeBalance(inputArg, null);
    }

    /**
     * Opens the charge flow with showCharge and reports the resulting balance. Success is judged
     * by getCode() == ResultAPI.Code.Success rather than by getErrorCode() as elsewhere; failures
     * still go through getInappV4Error, which switches on getErrorCode().
     */
    public static C2SModuleError ChargeBalance(final C2SModuleArgument inputArg, final C2SModuleCompletionHandler completionHandler) {
        final C2SModuleCompletionHandler handlerForCompletion = completionHandler == null ? new C2SModuleCompletionHandler() {
            public void onComplete(C2SModuleArgument outputArgument, C2SModuleError error) {
                delegate.C2SModuleResult(InappV4ChargeBalance, outputArgument, error);
            }
        } : completionHandler;

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp showCharge");

        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // showCharge is called from inside a UI-thread runnable, and its results are
                // posted to the UI thread again before they reach the handler.
                IAPV4.INSTANCE.showCharge(new IAPV4.IAPV4BalanceInfoListener() {
                    public void onIAPV4Balance(ResultAPI resultAPI, final int balance){
                        Logger.INSTANCE.d("[C2SModuleInappV4] InApp showCharge, onIAPV4Balance");
                        if(resultAPI.getCode() == ResultAPI.Code.Success) {
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    outputArg.putData("balance", balance);
                                    C2SModuleError error = new C2SModuleError("Success", Success);
                                    handlerForCompletion.onComplete(outputArg, error);
                                }
                            });
                        }else{
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // As in RequestBalance, the failure path still reports the
                                    // balance the listener supplied and passes outputArg, not
                                    // null.
                                    outputArg.putData("balance", balance);
                                    InappV4ErrorCodeAndMsg error = getInappV4Error("chargeBalance", resultAPI);
                                    C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                                    handlerForCompletion.onComplete(outputArg, error2);
                                }
                            });
                        }
                    }
                });
            }
        });


        return new C2SModuleError();
    }

    /**
     * String entry point for GetSelectedMarket with the default handler.
     */
    public static C2SModuleError GetSelectedMarket(final String jsonString) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return GetSelectedMarket(inputArg, null);
    }

    public static C2SModuleError GetSelectedMarket(final String jsonString, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return GetSelectedMarket(inputArg, completionHandler);
    }

    public static C2SModuleError GetSelectedMarket(final C2SModuleArgument inputArg) {
        return GetSelectedMarket(inputArg, null);
    }

    /**
     * Reads the current market synchronously but reports it on the main thread. With a market, its
     * name goes out as "selectedMarket" with Success. Without one, "" is sent together with an
     * error built from a synthetic ResultAPI.
     */
    public static C2SModuleError GetSelectedMarket(final C2SModuleArgument inputArg, C2SModuleCompletionHandler comHandler) {
        final C2SModuleCompletionHandler handlerForCompletion = comHandler == null ? new C2SModuleCompletionHandler() {
            public void onComplete(C2SModuleArgument outputArgument, C2SModuleError error) {
                delegate.C2SModuleResult(InappV4GetSelectedMarket, outputArgument, error);
            }
        } : comHandler;

        final C2SModuleArgument outputArg = new C2SModuleArgument();

        Logger.INSTANCE.d("[C2SModuleInappV4] InApp GetSelectedMarket");
        // Starts as null, so both an exception and a null return from getSelectedMarket lead to
        // the no-market branch.
        IAPV4.IAPV4Type selectedMarket = null;
        try{
            selectedMarket = IAPV4.INSTANCE.getSelectedMarket();
        }catch(Exception e) {
            e.printStackTrace();
        }

        final String outputMarketName;
        if(selectedMarket != null) {
            // An id with no name mapping still reports Success, but with an empty market name.
            outputMarketName = getIAPV4TypeMarketName(selectedMarket.getValue());
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    outputArg.putData("selectedMarket", outputMarketName);
                    C2SModuleError error = new C2SModuleError("Success", Success);
                    handlerForCompletion.onComplete(outputArg, error);
                }
            });
        }else{
            outputMarketName = "";
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    outputArg.putData("selectedMarket", outputMarketName);
                    // The synthetic error code -8 makes getInappV4Error produce "response fail(v)"
                    // with FailOperation, v being the value of IAPV4ResponseError. The "invalid
                    // market" text does not appear in the module message.
                    InappV4ErrorCodeAndMsg error = getInappV4Error("getSelectedMarket", new ResultAPI(-8, ResultAPI.Code.IAPV4ResponseError,  "invalid market"));
                    C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                    handlerForCompletion.onComplete(outputArg, error2);
                }
            });
        }

        return new C2SModuleError();
    }

    public static C2SModuleError GetAccountUuid(String jsonString) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return GetAccountUuid(inputArg, null);
    }

    public static C2SModuleError GetAccountUuid(String jsonString, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return GetAccountUuid(inputArg, completionHandler);
    }

    public static C2SModuleError GetAccountUuid(final C2SModuleArgument inputArg) {
        return GetAccountUuid(inputArg, null);
    }

    /**
     * Reads the account uuid and reports it on the main thread. An empty or null uuid is sent as
     * "" with NeedLogin; otherwise the uuid is sent with Success.
     */
    public static C2SModuleError GetAccountUuid(final C2SModuleArgument inputArg, C2SModuleCompletionHandler comHandler) {
        final C2SModuleCompletionHandler handlerForCompletion = comHandler == null ? new C2SModuleCompletionHandler() {
            public void onComplete(C2SModuleArgument outputArgument, C2SModuleError error) {
                delegate.C2SModuleResult(InappV4GetAccountUuid, outputArgument, error);
            }
        } : comHandler;

        final C2SModuleArgument outputArg = new C2SModuleArgument();
        Logger.INSTANCE.d("[C2SModuleInappV4] InApp GetAccountUuid");
        // Read on the calling thread before posting, so the value reported is the one at call
        // time.
        final String accountUuid = IAPV4.INSTANCE.getAccountUuid();
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(accountUuid)) { //need login
                    outputArg.putData("accountUuid", "");
                    C2SModuleError error = new C2SModuleError("Need Login", NeedLogin);
                    handlerForCompletion.onComplete(outputArg, error);
                    return;
                }else{
                    outputArg.putData("accountUuid", accountUuid);
                }
                C2SModuleError error = new C2SModuleError("Success", Success);
                handlerForCompletion.onComplete(outputArg, error);
            }
        });

        return new C2SModuleError();
    }

    public static C2SModuleError MarketConnect(String jsonString) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return MarketConnect(inputArg, null);
    }

    public static C2SModuleError MarketConnect(String jsonString, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return MarketConnect(inputArg, completionHandler);
    }

    public static C2SModuleError MarketConnect(final C2SModuleArgument inputArg) {
        return MarketConnect(inputArg, null);
    }

    /**
     * Delegates to inappV4MarketConnect, the same routine initialize uses; the only difference is
     * the API id its default handler reports, InappV4MarketConnect.
     */
    public static C2SModuleError MarketConnect(final C2SModuleArgument inputArg, C2SModuleCompletionHandler comHandler) {
        final C2SModuleCompletionHandler handlerForCompletion = comHandler == null ? new C2SModuleCompletionHandler() {
            public void onComplete(C2SModuleArgument outputArgument, C2SModuleError error) {
                delegate.C2SModuleResult(InappV4MarketConnect, outputArgument, error);
            }
        } : comHandler;

        inappV4MarketConnect(handlerForCompletion);

        return new C2SModuleError();
    }

    public static C2SModuleError ShowInAppMessages(String jsonString) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return ShowInAppMessages(inputArg, null);
    }

    public static C2SModuleError ShowInAppMessages(String jsonString, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument inputArg = (jsonString == null || jsonString.isEmpty()) ? null : new C2SModuleArgument();
        try{ inputArg = gson.fromJson(jsonString, C2SModuleArgument.class); } catch (Exception e){ return new C2SModuleError(e.getMessage(), InvalidJsonFormat); }
        return ShowInAppMessages(inputArg, completionHandler);
    }

    public static C2SModuleError ShowInAppMessages(final C2SModuleArgument inputArg) {
        return ShowInAppMessages(inputArg, null);
    }

    /**
     * Shows in-app messages for "categoryId" and reports the library's resultCode. The callback
     * calls the handler directly, without posting to the UI thread, and always with a null error,
     * so callers can read the outcome only from resultCode.
     */
    public static C2SModuleError ShowInAppMessages(final C2SModuleArgument inputArg, C2SModuleCompletionHandler completionHandler) {
        final C2SModuleArgument inArg = inputArg == null ? new C2SModuleArgument() : inputArg;
        final C2SModuleCompletionHandler handlerForCompletion = completionHandler == null ? new C2SModuleCompletionHandler() {
            public void onComplete(C2SModuleArgument outputArgument, C2SModuleError error) {
                delegate.C2SModuleResult(InappV4ShowInAppMessages, outputArgument, error);
            }
        } : completionHandler;

        final C2SModuleArgument outputArg = new C2SModuleArgument();
        int category = inArg.getInteger("categoryId");
        IAPV4.INSTANCE.showInAppMessages(category, resultCode -> {
            outputArg.putData("resultCode", resultCode);
            handlerForCompletion.onComplete(outputArg, null);
            // The lambda returns null because the listener type it implements expects a return
            // value.
            return null;
        });

        // This log line runs after the call has started, so if the library answers synchronously,
        // the handler may already have run.
        Logger.INSTANCE.d("[C2SModuleInappV4] InApp ShowInAppMessages");

        return new C2SModuleError();
    }

    /**
     * Instance-level setup: setWechatPay first passes any payment ids found in string resources to
     * IAPV4, and then markets are connected. Results always go through the delegate under
     * InappV4Initialize, and a default error is returned immediately.
     */
    public C2SModuleError initialize(C2SModuleArgument inputArg) {
        final C2SModuleCompletionHandler handlerForCompletion = new C2SModuleCompletionHandler() {
            public void onComplete(C2SModuleArgument outputArgument, C2SModuleError error) {
                delegate.C2SModuleResult(InappV4Initialize, outputArgument, error);
            }
        };

        // Runs before inappV4MarketConnect, so any payment ids are already set on IAPV4 when the
        // market connection starts.
        setWechatPay();

        inappV4MarketConnect(handlerForCompletion);
        return new C2SModuleError();
    }

    /**
     * Connects to the configured markets and reports their names under "marketList". Error code 0
     * with a list gives Success with the names, and 0 with a null list gives Success with a null
     * output. Any other code is mapped by getInappV4Error and sent with a null output. Both
     * initialize and MarketConnect use this routine.
     */
    private static void inappV4MarketConnect(final C2SModuleCompletionHandler completionHandler) {
        Logger.INSTANCE.d("[C2SModuleInappV4] InApp marketConnect");
        final C2SModuleArgument outputArg = new C2SModuleArgument();
        IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4Type> marketList){
                Logger.INSTANCE.d("[C2SModuleInappV4] InApp marketConnect, " + "onIAPV4MarketInfo");
                final ArrayList<String> list = new ArrayList<String>();
                if(resultAPI.getErrorCode() == 0) {
                    if(marketList != null) {
                        for(int i = 0; i < marketList.size(); i++) {
                            // Each id goes through getIAPV4TypeMarketName, so ids without a
                            // mapping appear as empty strings in the list.
                            list.add(getIAPV4TypeMarketName(marketList.get(i).getValue()));
                        }
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("marketList", list.toArray(new Object[marketList.size()]));
                                C2SModuleError error = new C2SModuleError("Success", Success);
                                completionHandler.onComplete(outputArg, error);
                            }
                        });
                        return;
                    } else {
                        // marketList is null
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputArg.putData("marketList", list.toArray());
                                C2SModuleError error = new C2SModuleError("MarketList is null or empty", Success);
                                completionHandler.onComplete(null, error);
                            }
                        });
                        return;
                    }
                }else {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            outputArg.putData("marketList", list.toArray());
                            InappV4ErrorCodeAndMsg error = getInappV4Error("initialize iapv4", resultAPI);
                            C2SModuleError error2 = new C2SModuleError(error.inappV4ErrorMsg, error.inappV4ErrorCode);
                            completionHandler.onComplete(null, error2);
                        }
                    });
                    return;
                }
            }
        });


    }

    /**
     * Registers a lifecycle listener that reacts to one event only. When onProcessUri receives
     * exactly the update URI, the given handler gets {"api": "iapupdated"} with a null error on
     * the main thread. The handler is captured at registration time, and the default error
     * returned is created before registering.
     */
    public static C2SModuleError setIAPV4LifecycleListener(final C2SModuleCompletionHandler completionHandler) {
        final C2SModuleError error = new C2SModuleError();

        HiveLifecycle.registerHiveLifecycleListeners(new HiveLifecycle.HiveLifecycleListener() {
            @Override
            public void onInitializeFinished() {
            }

            @Override
            public void onProcessUri(String uri) {
                // Compared with equals, so the match is exact and case-sensitive; any other URI is
                // ignored.
                if(uri.equals(IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED)) {
                    final C2SModuleArgument outputArg = new C2SModuleArgument();
                    outputArg.putData("api", "iapupdated");

                    final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null error is passed here, unlike the store commands, so this
                            // handler must accept null.
                            handlerForCompletion.onComplete(outputArg, null);
                        }
                    });
                }
            }

            // The remaining callbacks are required by the listener interface and do nothing here.
            @Override
            public void onNetworkAvailable(boolean isAvailable) {
            }

            @Override
            public void onAgreement() {
            }

            @Override
            public void onSetupFinished() {
            }



            @Override
            public void onReset() {
            }

            @Override
            public void onSignIn(HiveLifecycle.HiveAccount account) {
            }

            @Override
            public void onSignOut() {
            }
        });

        return error;
    }

    /**
     * Reads the payment app id and payment key from the app's string resources, through the most
     * recent activity, and hands each non-empty value to IAPV4. An empty or missing value is only
     * logged.
     */
    public void setWechatPay() {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPay");

        // If the recent activity is null, both getters return null, so nothing is set and only the
        // "is empty" lines are logged.
        setWechatAppId(getWechatAppId(HiveActivity.INSTANCE.getRecentActivity()));
        setWechatPaymentKey(getWechatPaymentKey(HiveActivity.INSTANCE.getRecentActivity()));
    }

    /**
     * Sets the app id on IAPV4 only when it is non-empty; null and "" are logged and skipped. The
     * id itself appears in the debug log.
     */
    private void setWechatAppId(String wechatAppId)
    {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId");

        if(!TextUtils.isEmpty(wechatAppId))
        {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId : " + wechatAppId);
            IAPV4.INSTANCE.setWechatAppId(wechatAppId);
        }
        else
        {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId is empty ");
        }
    }

    /**
     * Follows the same rule as setWechatAppId, but the log line only notes that a key was set,
     * without its value.
     */
    private void setWechatPaymentKey(String wechatPaymentKey)
    {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey");

        if(!TextUtils.isEmpty(wechatPaymentKey))
        {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is set");
            IAPV4.INSTANCE.setWechatPaymentKey(wechatPaymentKey);
        }
        else
        {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is empty ");
        }
    }


    /**
     * Looks up the string resource named wechat_appid in the application's own package.
     * getIdentifier returns 0 when no such resource exists, getString(0) then throws, and the
     * catch turns that into null; a null activity also gives null.
     */
    private String getWechatAppId(Activity activity)
    {
        String wechatAppId = null;
        try {
            if (activity != null)
            {
                int resId = activity.getApplicationContext().getResources().getIdentifier("wechat_appid", "string", activity.getApplicationContext().getPackageName());
                wechatAppId = activity.getApplicationContext().getString(resId);
            }
        } catch (Exception e) {
            wechatAppId = null;
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] getWechatAppId exception");
        }

        return wechatAppId;
    }

    /**
     * Performs the same lookup for the resource named wechat_key, with the same null result when
     * the activity is null or the resource is missing.
     */
    private String getWechatPaymentKey(Activity activity)
    {
        String wechatPaymentKey = null;
        try {
            if (activity != null) {
                int resId = activity.getApplicationContext().getResources().getIdentifier("wechat_key", "string", activity.getApplicationContext().getPackageName());
                wechatPaymentKey = activity.getApplicationContext().getString(resId);
            }
        } catch (Exception e) {
            wechatPaymentKey = null;
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] getWechatPaymentKey exception");
        }

        return wechatPaymentKey;
    }

    /**
     * These lifecycle overrides required by C2SModule are all empty, so activity events have no
     * effect on this module.
     */
    @Override
    public void onStartInternal() {

    }

    @Override
    public void onRestartInternal() {

    }

    @Override
    public void onResumeInternal() {

    }

    @Override
    public void onPauseInternal() {

    }

    @Override
    public void onStopInternal() {

    }

    @Override
    public void onDestroyInternal() {

    }

    @Override
    public void onNewIntentInternal(Intent intent) {

    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {

    }
}
