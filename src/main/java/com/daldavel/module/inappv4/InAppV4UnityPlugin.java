/*
 * Bridges the in-app purchase SDK singleton IAPV4.INSTANCE to a Unity game. Each public CS_ method
 * sends a request to the SDK and registers a listener. That listener turns the SDK's ResultAPI and
 * payload into a JSON string, which it hands to UnityPlayer.UnitySendMessage addressed by the game
 * object and callback names the caller passed in. Result replies other than the lifecycle and
 * in-app message ones start from getResultAPIData's iapResult envelope and add a payload such as
 * marketList, productInfo, receiptInfo, marketPid or balance. They are sent only when
 * canSendMessageToUnity accepts the result and both names. The bridge to Unity is found once by
 * reflection and kept in a static field, so without the Unity player class the SDK requests still
 * run but no result reaches the game.
 */
package com.daldavel.module.inappv4;

import android.app.Activity;

import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.standalone.HiveLifecycle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one shared instance in a static field. Both the public constructor and getInstance assign
 * it, so getInstance returns whichever instance was constructed last.
 */
public class InAppV4UnityPlugin {
    /**
     * Compared with equals in the lifecycle listener's onProcessUri, so only a URI identical to
     * this string, with no extra query or trailing characters, is forwarded to Unity.
     */
    private static final String IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED = "interwork://hive/iapupdated";

    /**
     * Last constructed plugin; stays null until the constructor or getInstance runs.
     */
    private static InAppV4UnityPlugin instance = null;
    /**
     * Static UnityPlayer.UnitySendMessage resolved by reflection. It stays null when the lookup
     * fails, which turns sendMessageToUnity into a no-op for every reply.
     */
    private static Method method_unitySendMessage = null;

    /**
     * Registers itself as the shared instance before the reflection lookup, so even when the
     * lookup throws, instance is set and SDK requests can still be made through it.
     */
    public InAppV4UnityPlugin() {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp Constructor");
        instance = this;

        try {
            // Looked up by name instead of imported, so this class loads without the Unity player
            // library; a missing class throws ClassNotFoundException into the catch below.
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            // The three String parameter types must match exactly, or getMethod throws
            // NoSuchMethodException and the field stays null.
            method_unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception e) {
            // The failure is only logged as a warning and nothing is rethrown; later sends just
            // log their label and deliver nothing.
            LoggerImpl.INSTANCE.w("InAppV4UnityPlugin exception : " + e.toString());
        }
    }

    /**
     * Lazy accessor. The null check and assignment are not synchronized, and the constructor also
     * writes instance itself, so a direct new replaces the stored instance.
     */
    public static InAppV4UnityPlugin getInstance() {
        if (null == instance) {
            instance = new InAppV4UnityPlugin();
        }
        return instance;
    }

    /**
     * Delivers msg by invoking the static method with a null receiver. The second and third
     * arguments become UnitySendMessage's game object name and method name, which is why every
     * caller passes closeCallbackGameObject and then closeCallback. The first argument appears
     * only in log lines.
     */
    private void sendMessageToUnity(String method, String unityClass, String unityObject, String msg) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, sendMessageToUnity (" + method + ")");
        // Skipped entirely when reflection failed in the constructor, so the message is dropped
        // with no error beyond the earlier warning.
        if (method_unitySendMessage != null) {
            try {
                method_unitySendMessage.invoke(null, unityClass, unityObject, msg);
            } catch (Exception e) {
                // Reflection errors, including an exception thrown on the Unity side and wrapped
                // in InvocationTargetException, are logged and swallowed, so the calling listener
                // never sees them.
                LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, sendMessageToUnity exception (" + method + ") : " + e.toString());
            }
        }
    }

    /**
     * Builds the shared envelope {"iapResult":{"result":..,"errorCode":..,"errorMessage":..}}.
     * Every dereference happens inside the try, so a null result or any failing put makes the
     * method return null. The callers then skip sending.
     */
    private JSONObject getResultAPIData(ResultAPI result) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, getResultAPIData");

        JSONObject jsonReturn = new JSONObject();

        try {
            JSONObject iapResult = new JSONObject();
            // result carries the numeric error code, which the callers also compare with 0 to pick
            // their success branch.
            iapResult.put("result", result.getErrorCode());
            // errorCode is the value of getCode(), a second number kept apart from the numeric
            // code stored under result.
            iapResult.put("errorCode", result.getCode().getValue());
            iapResult.put("errorMessage", result.getErrorMessage());

            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, getResultAPIData : " + iapResult.toString());

            jsonReturn.put("iapResult", iapResult);

            return jsonReturn;
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, getResultAPIData exception : " + e.toString());
        }
        return null;
    }

    /**
     * Static, unlike the other entry points, so it can be called without an instance; the version
     * string comes straight from the InAppV4Util singleton.
     */
    public static String CS_IapV4GetVersion() {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetVersion");
        return InAppV4Util.getInstance().getSdkVersion();
    }

    /**
     * Connects to the markets and reports the supported ones to Unity. The instance lock is held
     * only while the request is issued; the listener body is not declared synchronized.
     */
    public synchronized void CS_IapV4MarketConnectUnity(final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity");
        // The InAppV4Util call is made first, so whatever it sets up is in place before
        // marketConnect is issued.
        InAppV4Util.getInstance().setWechatPay();
        IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultData, ArrayList<IAPV4.IAPV4Type> supportedMarkets) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo");
                // Built before the null checks. With a null resultData this is null, and
                // canSendMessageToUnity below rejects the callback anyway.
                JSONObject callbackDataJson = getResultAPIData(resultData);
                JSONArray marketListData = new JSONArray();

                // Needs a non-null result and both Unity names; otherwise nothing is sent and only
                // a log line records it.
                if (canSendMessageToUnity(resultData, closeCallbackGameObject, closeCallback)) {
                    // Only error code 0 reads supportedMarkets; any other code sends an empty
                    // list.
                    if (resultData.getErrorCode() == 0) {
                        try {
                            // Each market type contributes its getValue() number, so
                            // numOfMarketList equals the array length. For example, two supported
                            // markets give marketList [v1, v2] and numOfMarketList 2, while a null
                            // or empty list gives [] and 0.
                            if (supportedMarkets != null && supportedMarkets.size() != 0) {
                                for (int i = 0; i < supportedMarkets.size(); i++) {
                                    marketListData.put(supportedMarkets.get(i).getValue());
                                }
                                callbackDataJson.put("numOfMarketList", supportedMarkets.size());
                                callbackDataJson.put("marketList", marketListData);
                            }else {
                                callbackDataJson.put("numOfMarketList", 0);
                                callbackDataJson.put("marketList", marketListData);
                            }
                        } catch (Exception e) {
                            // If a put fails, the message is still sent below with whatever keys
                            // were added before the failure.
                            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, exception(success case) : "+e.toString());
                        }
                    } else {
                        // The failure branch still carries numOfMarketList 0 and an empty
                        // marketList, so Unity receives the same keys in both branches.
                        try {
                            callbackDataJson.put("numOfMarketList", 0);
                            callbackDataJson.put("marketList", marketListData);
                        } catch (Exception e) {
                            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, exception(fail case) : "+e.toString());
                        }
                    }

                    // Null here only when getResultAPIData failed for a non-null result; the
                    // message is then dropped.
                    if (callbackDataJson != null) {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, callbackDataJson : " + callbackDataJson.toString());
                        sendMessageToUnity("CS_IapV4MarketConnectUnity", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
                    } else {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, callbackDataJson is null");
                    }
                } else {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo, resultData or unityObject is null");
                }
            }
        });
    }

    /**
     * Asks the market for details of the given product IDs. The reply goes through
     * sendProductInfo, like the other two product queries.
     */
    public synchronized void CS_IapV4GetMarketProductInfoUnity(String[] productIDs, final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetMarketProductInfoUnity");
        ArrayList<String> productIdsList = null;
        // A null or zero-length array leaves productIdsList null, so the SDK receives null rather
        // than an empty list. For example, {"a","b"} becomes a two-element list in the same order.
        if (productIDs != null && productIDs.length > 0) {
            productIdsList = new ArrayList<String>();
            Collections.addAll(productIdsList, productIDs);
        }

        // The listener only captures the two Unity names; productIdsList is not used once the
        // request has been handed over.
        IAPV4.INSTANCE.getMarketProductInfo(productIdsList, new IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI resultData, ArrayList<IAPV4.IAPV4Product> productList, int productCount) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetMarketProductInfoUnity, onIAPV4ProductInfo");
                sendProductInfo(resultData, productList, productCount, closeCallbackGameObject, closeCallback);
            }
        });
    }

    /**
     * Product query without IDs. Its reply shares sendProductInfo's format with the market and
     * subscription queries.
     */
    public synchronized void CS_IapV4GetProductInfoUnity(final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetProductInfoUnity");
        IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI resultData, ArrayList<IAPV4.IAPV4Product> productList, int productCount) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetProductInfoUnity, onIAPV4ProductInfo");
                sendProductInfo(resultData, productList, productCount, closeCallbackGameObject, closeCallback);
            }
        });
    }

    /**
     * Same flow as CS_IapV4GetProductInfoUnity but through getSubscriptionProductInfo, so Unity
     * receives the identical JSON shape.
     */
    public synchronized void CS_IapV4GetSubscriptionProductInfoUnity(final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetSubscriptionProductInfoUnity");
        IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI resultData, ArrayList<IAPV4.IAPV4Product> productList, int productCount) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetSubscriptionProductInfoUnity, onIAPV4ProductInfo");
                sendProductInfo(resultData, productList, productCount, closeCallbackGameObject, closeCallback);
            }
        });
    }

    /**
     * Shared formatter for the three product queries. It adds productInfo, an array holding one
     * thirteen-key object per product, and numOfProduct to the iapResult envelope. productCount
     * from the SDK is not read; numOfProduct is taken from productList.size().
     */
    private void sendProductInfo(ResultAPI resultData, ArrayList<IAPV4.IAPV4Product> productList, int productCount, String closeCallbackGameObject, String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo");
        JSONObject callbackDataJson = getResultAPIData(resultData);
        JSONArray productInfo = new JSONArray();

        if (canSendMessageToUnity(resultData, closeCallbackGameObject, closeCallback)) {
            // Only error code 0 reads productList; other codes send an empty array and 0.
            if (resultData.getErrorCode() == 0) {
                try {
                    if (productList != null && productList.size() != 0) {
                        // These keys are the JSON field names sent to Unity. The same thirteen
                        // product keys are repeated in sendReceipt and sendReceiptList, so a
                        // rename must be made in all three places.
                        for (int i=0; i< productList.size(); i++) {
                            JSONObject productData = new JSONObject();

                            productData.put("productType", productList.get(i).getProductType());

                            productData.put("marketPid", productList.get(i).getMarketPid());

                            productData.put("currency", productList.get(i).getCurrency());

                            productData.put("price", productList.get(i).getPrice());

                            productData.put("displayPrice", productList.get(i).getDisplayPrice());

                            productData.put("title", productList.get(i).getTitle());

                            productData.put("description", productList.get(i).getDescription());

                            productData.put("originalJson", productList.get(i).getOriginalJson());

                            productData.put("displayOriginalPrice", productList.get(i).getDisplayOriginalPrice());

                            productData.put("originalPrice", productList.get(i).getOriginalPrice());

                            productData.put("iconUrl", productList.get(i).getIconURL());

                            productData.put("coinsReward", productList.get(i).getCoinsReward());

                            productData.put("originalMarketJson", productList.get(i).getOriginalMarketJson());

                            productInfo.put(productData);
                        }

                        // The array and count are attached only after the whole loop. If any
                        // getter or put throws midway, neither key is added and the message goes
                        // out with iapResult alone.
                        callbackDataJson.put("productInfo", productInfo);
                        callbackDataJson.put("numOfProduct", productList.size());
                    } else {
                        // A null or empty product list on success produces the same [] and 0 as
                        // the error branch.
                        callbackDataJson.put("productInfo", productInfo);
                        callbackDataJson.put("numOfProduct", 0);
                    }
                } catch (Exception e) {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, exception(success case) : " + e.toString());
                }
            } else {
                try {
                    // The error branch keeps the same keys with empty values, so Unity can parse
                    // both cases the same way.
                    callbackDataJson.put("productInfo", productInfo);
                    callbackDataJson.put("numOfProduct", 0);
                } catch (Exception e) {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, exception(fail case) : " + e.toString());
                }
            }

            if (callbackDataJson != null) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, callbackDataJson : " + callbackDataJson.toString());
                sendMessageToUnity("sendProductInfo", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
            } else {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, callbackDataJson is null");
            }
        } else {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendProductInfo, resultData or unityObject is null");
        }
    }

    /**
     * Buys a single product by pid with the developer payload; the receipt reaches Unity through
     * sendReceipt.
     */
    public synchronized void CS_IapV4PurchaseUnity(String pid, String devPayload, final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseUnity");
        IAPV4.INSTANCE.purchase(pid, devPayload, new IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI resultData, IAPV4.IAPV4Receipt receipt) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseUnity, onIAPV4Purchase");
                sendReceipt(resultData, receipt, closeCallbackGameObject, closeCallback);
            }
        });
    }

    /**
     * Overload with an explicit quantity. The reply format is unchanged, and the receipt's own
     * quantity field reports what the SDK returned.
     */
    public synchronized void CS_IapV4PurchaseUnity(String pid, String devPayload, int quantity, final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseUnity(with quantity)");
        IAPV4.INSTANCE.purchase(pid, devPayload, quantity, new IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI resultData, IAPV4.IAPV4Receipt receipt) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseUnity(with quantity), onIAPV4Purchase");
                sendReceipt(resultData, receipt, closeCallbackGameObject, closeCallback);
            }
        });
    }

    /**
     * Subscription update purchase through purchaseSubscriptionUpdate, taking both pid and sku;
     * the result uses sendReceipt's format.
     */
    public synchronized void CS_IapV4PurchaseSubscriptionUnity(String pid, String sku, String devPayload, final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseSubscriptionUnity");
        IAPV4.INSTANCE.purchaseSubscriptionUpdate(pid, sku, devPayload, new IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI resultData, IAPV4.IAPV4Receipt receipt) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseSubscriptionUnity, onIAPV4Purchase");
                sendReceipt(resultData, receipt, closeCallbackGameObject, closeCallback);
            }
        });
    }

    public synchronized void CS_IapV4PurchaseSubscriptionWithParamUnity(String iapPurchaseParam, final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseSubscriptionWithParamUnity");
        // Purchase parameters arrive as a JSON string and are parsed by the SDK builder outside
        // any try. If setFromJson or build throws, the exception reaches the caller and no
        // purchase is issued.
        IAPV4.IAPV4PurchaseParam purchaseParam = new IAPV4.IAPV4PurchaseParam.Builder().setFromJson(iapPurchaseParam).build();
        IAPV4.INSTANCE.purchaseSubscription(purchaseParam, new IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI resultData, IAPV4.IAPV4Receipt receipt) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4PurchaseSubscriptionUnity, onIAPV4Purchase");
                sendReceipt(resultData, receipt, closeCallbackGameObject, closeCallback);
            }
        });
    }

    /**
     * Shared formatter for purchase results. When the checks pass it always attaches a receiptInfo
     * object. That object holds five receipt keys and thirteen product keys only on error code 0
     * with a non-null receipt; otherwise it is empty.
     */
    private void sendReceipt(ResultAPI resultData, IAPV4.IAPV4Receipt receipt, String closeCallbackGameObject, String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt");
        JSONObject callbackDataJson = getResultAPIData(resultData);
        JSONObject receiptInfo = new JSONObject();

        if (canSendMessageToUnity(resultData, closeCallbackGameObject, closeCallback)) {
            // A success code with a null receipt is handled like a failure, and receiptInfo stays
            // {}.
            if (resultData.getErrorCode() == 0 && receipt != null) {
                try {
                    receiptInfo.put("type", receipt.getType());

                    receiptInfo.put("iapPayload", receipt.getIapPayload());

                    receiptInfo.put("quantity", receipt.getQuantity());

                    receiptInfo.put("bypassInfo", receipt.getBypassInfo());

                    receiptInfo.put("hiveiapReceipt", receipt.getHiveiapReceipt());

                    // getProduct() is dereferenced for each product key. If it returns null or a
                    // getter throws, the catch leaves receiptInfo with only the keys put so far,
                    // and that partial object is still sent.
                    receiptInfo.put("productType", receipt.getProduct().getProductType());

                    receiptInfo.put("marketPid", receipt.getProduct().getMarketPid());

                    receiptInfo.put("currency", receipt.getProduct().getCurrency());

                    receiptInfo.put("price", receipt.getProduct().getPrice());

                    receiptInfo.put("displayPrice", receipt.getProduct().getDisplayPrice());

                    receiptInfo.put("title", receipt.getProduct().getTitle());

                    receiptInfo.put("description", receipt.getProduct().getDescription());

                    receiptInfo.put("originalJson", receipt.getProduct().getOriginalJson());

                    receiptInfo.put("displayOriginalPrice", receipt.getProduct().getDisplayOriginalPrice());

                    receiptInfo.put("originalPrice", receipt.getProduct().getOriginalPrice());

                    receiptInfo.put("iconUrl", receipt.getProduct().getIconURL());

                    receiptInfo.put("coinsReward", receipt.getProduct().getCoinsReward());

                    receiptInfo.put("originalMarketJson", receipt.getProduct().getOriginalMarketJson());

                } catch (Exception e) {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, exception(success case) : " + e.toString());
                }
            }

            // Placed outside the success branch so receiptInfo is present on failures too. If
            // callbackDataJson is null, the resulting exception is caught here and the null check
            // below drops the message.
            try {
                callbackDataJson.put("receiptInfo", receiptInfo);
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, exception(put receiptInfo) : " + e.toString());
            }

            if (callbackDataJson != null) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, callbackDataJson : " + callbackDataJson.toString());
                sendMessageToUnity("sendReceipt", closeCallbackGameObject, closeCallback, callbackDataJson.toString()) ;
            } else {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, callbackDataJson is null");
            }
        } else {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceipt, resultData or unityObject is null");
        }
    }

    /**
     * Restores earlier purchases through the SDK; the returned receipt list is formatted by
     * sendReceiptList.
     */
    public synchronized void CS_IapV4RestoreUnity(final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4RestoreUnity");
        IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI resultData, ArrayList<IAPV4.IAPV4Receipt> receiptList) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4RestoreUnity, onIAPV4Restore");
                sendReceiptList(resultData, receiptList, closeCallbackGameObject, closeCallback);
            }
        });
    }

    /**
     * Subscription variant of restore, with the same message format as CS_IapV4RestoreUnity.
     */
    public synchronized void CS_IapV4RestoreSubscriptionUnity(final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4RestoreSubscriptionUnity");
        IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI resultData, ArrayList<IAPV4.IAPV4Receipt> receiptList) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4RestoreSubscriptionUnity, onIAPV4Restore");
                sendReceiptList(resultData, receiptList, closeCallbackGameObject, closeCallback);
            }
        });
    }

    /**
     * Shared formatter for restore results. receiptInfo is a JSON array of objects with the same
     * eighteen keys sendReceipt uses, and numOfReceipt is the list size. For example, a success
     * with three receipts yields an array of three objects and numOfReceipt 3, while a failure
     * yields [] and 0.
     */
    private void sendReceiptList(ResultAPI resultData, ArrayList<IAPV4.IAPV4Receipt> receiptList, String closeCallbackGameObject, String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList");
        JSONObject callbackDataJson = getResultAPIData(resultData);
        JSONArray receiptInfo = new JSONArray();

        if (canSendMessageToUnity(resultData, closeCallbackGameObject, closeCallback)) {
            if (resultData.getErrorCode() == 0) {
                try {
                    // Null and empty lists both produce [] and 0, matching the error branch.
                    if (receiptList != null && receiptList.size() != 0) {
                        for (int i=0; i< receiptList.size(); i++) {
                            JSONObject receiptData = new JSONObject();

                            receiptData.put("type", receiptList.get(i).getType());

                            receiptData.put("iapPayload", receiptList.get(i).getIapPayload());

                            receiptData.put("quantity", receiptList.get(i).getQuantity());

                            receiptData.put("bypassInfo", receiptList.get(i).getBypassInfo());

                            receiptData.put("hiveiapReceipt", receiptList.get(i).getHiveiapReceipt());

                            receiptData.put("productType", receiptList.get(i).getProduct().getProductType());

                            receiptData.put("marketPid", receiptList.get(i).getProduct().getMarketPid());

                            receiptData.put("currency", receiptList.get(i).getProduct().getCurrency());

                            receiptData.put("price", receiptList.get(i).getProduct().getPrice());

                            receiptData.put("displayPrice", receiptList.get(i).getProduct().getDisplayPrice());

                            receiptData.put("title", receiptList.get(i).getProduct().getTitle());

                            receiptData.put("description", receiptList.get(i).getProduct().getDescription());

                            receiptData.put("originalJson", receiptList.get(i).getProduct().getOriginalJson());

                            receiptData.put("displayOriginalPrice", receiptList.get(i).getProduct().getDisplayOriginalPrice());

                            receiptData.put("originalPrice", receiptList.get(i).getProduct().getOriginalPrice());

                            receiptData.put("iconUrl", receiptList.get(i).getProduct().getIconURL());

                            receiptData.put("coinsReward", receiptList.get(i).getProduct().getCoinsReward());

                            receiptData.put("originalMarketJson", receiptList.get(i).getProduct().getOriginalMarketJson());

                            receiptInfo.put(receiptData);
                        }

                        // As in sendProductInfo, the array and count are put only after every
                        // receipt is converted, so a throw partway through leaves both keys out.
                        callbackDataJson.put("receiptInfo", receiptInfo);
                        callbackDataJson.put("numOfReceipt", receiptList.size());
                    } else {
                        callbackDataJson.put("receiptInfo", receiptInfo);
                        callbackDataJson.put("numOfReceipt", 0);
                    }
                } catch (Exception e) {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, exception(success case) : "+e.toString());
                }
            } else {
                try {
                    callbackDataJson.put("receiptInfo", receiptInfo);
                    callbackDataJson.put("numOfReceipt", 0);
                } catch (Exception e) {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, exception(fail case) : "+e.toString());
                }
            }

            if (callbackDataJson != null) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, callbackDataJson : "+callbackDataJson.toString());
                sendMessageToUnity("sendReceiptList", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
            } else {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, callbackDataJson is null");
            }
        } else {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendReceiptList, resultData or unityObject is null");
        }
    }

    /**
     * Finishes the transaction identified by internalUid and reports the marketPid returned by the
     * SDK alongside iapResult.
     */
    public synchronized void CS_IapV4TransactionFinishUnity(String internalUid, final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity");

        IAPV4.INSTANCE.transactionFinish(internalUid, new IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(ResultAPI resultData, String marketPid) {
                JSONObject callbackDataJson = getResultAPIData(resultData);

                // No error-code branch here; the same steps run for success and failure.
                if (canSendMessageToUnity(resultData, closeCallbackGameObject, closeCallback)) {
                    try {
                        // marketPid is added whatever the error code. A null marketPid leaves the
                        // key absent, since JSONObject.put with a null value removes the mapping.
                        callbackDataJson.put("marketPid", marketPid);
                    } catch (Exception e) {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity, exception : " + e.toString());
                    }

                    if (callbackDataJson != null) {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity, callbackDataJson : " + callbackDataJson.toString());
                        sendMessageToUnity("CS_IapV4TransactionFinishUnity", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
                    } else {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity, callbackDataJson is null");
                    }
                } else {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4TransactionFinishUnity, resultData or unityObject is null");
                }
            }
        });
    }

    /**
     * Calls checkPromotePurchase and forwards marketPid with the result, in the same shape as the
     * transactionFinish reply.
     */
    public synchronized void CS_IapV4CheckPromotePurchaseUnity(final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity");
        IAPV4.INSTANCE.checkPromotePurchase(new IAPV4.IAPV4CheckPromotePurchaseListener() {
            @Override
            public void onIAPV4CheckPromotePurchase(ResultAPI resultData, String marketPid) {
                JSONObject callbackDataJson = getResultAPIData(resultData);

                if (canSendMessageToUnity(resultData, closeCallbackGameObject, closeCallback)) {
                    try {
                        // As in the transactionFinish reply, a null marketPid leaves the key out
                        // of the message.
                        callbackDataJson.put("marketPid", marketPid);
                    } catch (Exception e) {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity, exception : " + e.toString());
                    }

                    if (callbackDataJson != null) {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity, callbackDataJson : " + callbackDataJson.toString());
                        sendMessageToUnity("CS_IapV4CheckPromotePurchaseUnity", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
                    } else {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity, callbackDataJson is null");
                    }
                } else {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4CheckPromotePurchaseUnity, resultData or unityObject is null");
                }
            }
        });
    }

    /**
     * Forwards uid to the SDK even when it is null. The value itself is logged only when non-null,
     * and through iL rather than i.
     */
    public synchronized void CS_IapV4SetUid(String uid) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetUid");

        if (uid != null) {
            LoggerImpl.INSTANCE.iL("InAppV4UnityPlugin, uid : " + uid);
        }
        IAPV4.INSTANCE.setUid(uid);
    }

    /**
     * Returns the numeric value of the selected market. getSelectedMarket() is called twice, once
     * for the log and once for the result.
     */
    public synchronized int CS_IapV4GetSelectedMarket() {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetSelectedMarket");

        // 0 is what Unity receives when either call throws, for example when getSelectedMarket()
        // returns null and getValue() fails.
        int market = 0;
        try {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, selectedMarket : " + IAPV4.INSTANCE.getSelectedMarket().getValue());
            market = IAPV4.INSTANCE.getSelectedMarket().getValue();
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, InApp CS_IapV4GetSelectedMarket exception : " + e.toString());
        }

        return market;
    }

    /**
     * Returns the SDK's account uuid, or null when the call throws; the value is logged through
     * iL.
     */
    public synchronized String CS_IapV4GetAccountUuid() {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetAccountUuid");

        String uuid = null;
        try {
            uuid = IAPV4.INSTANCE.getAccountUuid();
            LoggerImpl.INSTANCE.iL("InAppV4UnityPlugin, accountUuid : " + uuid );
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, InApp CS_IapV4GetAccountUuid exception : " + e);
        }

        return uuid;
    }

    /**
     * Maps the integer from Unity to a market type with findValue and applies it. If findValue
     * returns null, the getDisplayName log line throws first, the catch logs a warning, and
     * setMarketSelection is not called.
     */
    public synchronized void CS_IapV4SetMarketSelection(int market) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetMarketSelection");

        try {
            IAPV4.IAPV4Type setMarketSelection = IAPV4.IAPV4Type.findValue(market);
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, setMarketSelection : " + setMarketSelection.getDisplayName());
            IAPV4.INSTANCE.setMarketSelection(setMarketSelection);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, InApp CS_IapV4SetMarketSelection exception : " + e.toString());
        }
    }

    /**
     * Shows the SDK's market selection UI. The call is posted to the UI thread of the most recent
     * activity, so this method returns after scheduling, and the reply arrives later through the
     * listener.
     */
    public synchronized void CS_IapV4ShowMarketSelectionUnity(final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity");
        // The recent activity is read when this method runs; the runnable is bound to that
        // activity's UI thread.
        Activity activity = HiveActivity.INSTANCE.getRecentActivity();
        activity.runOnUiThread(new Runnable() {
            @SuppressWarnings("all")
            @Override
            public void run() {
                IAPV4.INSTANCE.showMarketSelection(new IAPV4.IAPV4MarketInfoListener() {
                    @Override
                    public void onIAPV4MarketInfo(ResultAPI resultData, ArrayList<IAPV4.IAPV4Type> marketList) {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4MarketConnectUnity, onIAPV4MarketInfo");
                        JSONObject callbackDataJson = getResultAPIData(resultData);
                        JSONArray marketListData = new JSONArray();

                        if (canSendMessageToUnity(resultData, closeCallbackGameObject, closeCallback)) {
                            // The list is formatted exactly as in CS_IapV4MarketConnectUnity, so
                            // Unity can parse both replies with the same code.
                            if (resultData.getErrorCode() == 0) {
                                try {
                                    // A null or empty list on success gives numOfMarketList 0 and
                                    // marketList [], the same as a failure.
                                    if (marketList != null && marketList.size() != 0) {
                                        for (int i = 0; i < marketList.size(); i++) {
                                            marketListData.put(marketList.get(i).getValue());
                                        }

                                        callbackDataJson.put("numOfMarketList", marketList.size());
                                        callbackDataJson.put("marketList", marketListData);
                                    }else {
                                        callbackDataJson.put("numOfMarketList", 0);
                                        callbackDataJson.put("marketList", marketListData);
                                    }
                                } catch (Exception e) {
                                    LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, exception(success case) : "+e.toString());
                                }
                            } else {
                                try {
                                    callbackDataJson.put("numOfMarketList", 0);
                                    callbackDataJson.put("marketList", marketListData);
                                } catch (Exception e) {
                                    LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, exception(fail case) : "+e.toString());
                                }
                            }

                            // As in the connect reply, null here means the envelope could not be
                            // built, and the message is dropped.
                            if (callbackDataJson != null) {
                                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, callbackDataJson : " + callbackDataJson.toString());
                                sendMessageToUnity("CS_IapV4ShowMarketSelectionUnity",closeCallbackGameObject,closeCallback,callbackDataJson.toString());
                            } else {
                                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, callbackDataJson is null");
                            }
                        } else {
                            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowMarketSelectionUnity, onIAPV4MarketInfo, resultData or unityObject is null");
                        }
                    }
                });
            }
        });
    }

    /**
     * Queries the current balance and sends it through sendBalance.
     */
    public synchronized void CS_IapV4GetBalanceInfoUnity(final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetBalanceInfoUnity");

        IAPV4.INSTANCE.getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI resultData, int balance) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4GetBalanceInfoUnity, onIAPV4Balance");
                sendBalance(resultData, balance, closeCallbackGameObject, closeCallback);
            }
        });
    }

    /**
     * Opens the charge UI on the most recent activity's UI thread. The balance the SDK reports is
     * sent through sendBalance, in the same format as the plain balance query.
     */
    public synchronized void CS_IapV4ShowChargeUnity(final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowChargeUnity");

        Activity activity = HiveActivity.INSTANCE.getRecentActivity();
        activity.runOnUiThread(new Runnable() {
            @SuppressWarnings("all")
            @Override
            public void run() {
                IAPV4.INSTANCE.showCharge(new IAPV4.IAPV4BalanceInfoListener() {
                    @Override
                    public void onIAPV4Balance(ResultAPI resultData, int balance) {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowChargeUnity, onIAPV4Balance");
                        sendBalance(resultData, balance, closeCallbackGameObject, closeCallback);
                    }
                });
            }
        });
    }

    /**
     * Adds an integer balance key to the iapResult envelope. The balance is added whatever the
     * error code, so a failed call still carries the value the SDK passed.
     */
    private void sendBalance(ResultAPI resultData, int balance, String closeCallbackGameObject, String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance");
        JSONObject callbackDataJson = getResultAPIData(resultData);

        if (canSendMessageToUnity(resultData, closeCallbackGameObject, closeCallback)) {
            try {
                callbackDataJson.put("balance", balance);
            } catch (Exception e) {
                LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, InApp sendBalance, exception : " + e.toString());
            }

            if (callbackDataJson != null) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance, callbackDataJson : " + callbackDataJson.toString());
                sendMessageToUnity("sendBalance", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
            } else {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance, callbackDataJson is null");
            }
        } else {
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp sendBalance, resultData or unityObject is null");
        }
    }

    /**
     * Registers a lifecycle listener whose only effect on Unity is in onProcessUri; the other
     * callbacks just log or do nothing. The two Unity names are captured when this runs, so each
     * registered listener keeps its own target.
     */
    public synchronized void CS_IapV4SetLifecycleCBUnity(final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity");

        HiveLifecycle.registerHiveLifecycleListeners(new HiveLifecycle.HiveLifecycleListener() {
            @Override
            public void onAgreement() {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onAgreement");
            }

            @Override
            public void onSetupFinished() {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onSetupFinished");
            }

            @Override
            public void onNetworkAvailable(boolean isAvailable) {}

            @Override
            public void onInitializeFinished() {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onInitializeFinished");
            }

            @Override
            public void onSignIn(HiveLifecycle.HiveAccount hiveAccount) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onSignIn");
            }

            @Override
            public void onSignOut() {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onSignOut");
            }

            @Override
            public void onProcessUri(String uri) {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onProcessUri, uri : " + uri);
                // Forwards only the exact update URI, and only when both Unity names are present;
                // any other URI is logged and ignored.
                if (uri.equals(IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED) && closeCallbackGameObject != null && closeCallback != null) {
                    // This message has no iapResult envelope; it is built fresh with just a type
                    // number and the URI under data.
                    JSONObject callbackDataJson = new JSONObject();
                    try {
                        callbackDataJson.put("type", 4); // IAPV4_ON_PROCESS_URI
                        callbackDataJson.put("data", uri);

                    } catch (Exception e) {
                        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, exception : " + e.toString());
                    }

                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, callbackDataJson : " + callbackDataJson.toString());
                    sendMessageToUnity("CS_IapV4SetLifecycleCBUnity", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
                }
            }

            @Override
            public void onReset() {
                LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4SetLifecycleCBUnity, onReset");
            }
        });
    }


    /**
     * Shows in-app messages for categoryId on the recent activity's UI thread and returns right
     * after scheduling. The SDK's integer response is later sent to Unity as {"responseCode":n}.
     */
    public synchronized void CS_IapV4ShowInAppMessagesUnity(final int categoryId, final String closeCallbackGameObject, final String closeCallback) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowInAppMessagesUnity - categoryId : " + categoryId);

        Activity activity = HiveActivity.INSTANCE.getRecentActivity();
        activity.runOnUiThread(new Runnable() {
            @SuppressWarnings("all")
            @Override
            public void run() {
                // The lambda must return a value for the SDK's callback type, so it returns null
                // after sending.
                IAPV4.INSTANCE.showInAppMessages(categoryId, (Integer response) -> {
                    LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp CS_IapV4ShowInAppMessagesUnity, onInAppMessages: " + response);

                    // Built without getResultAPIData and sent without consulting
                    // canSendMessageToUnity. If the put throws, the empty catch leaves {} as the
                    // message.
                    JSONObject callbackDataJson = new JSONObject();
                    try {
                        callbackDataJson.put("responseCode", response);

                    } catch (Exception e) {
                    }

                    sendMessageToUnity("CS_IapV4ShowInAppMessagesUnity", closeCallbackGameObject, closeCallback, callbackDataJson.toString());
                    return null;
                });
            }
        });
    }

    /**
     * Gate shared by the result callbacks: true only when the SDK result and both Unity names are
     * non-null. It does not look at callbackDataJson, which the callers check separately after
     * filling it.
     */
    private boolean canSendMessageToUnity(ResultAPI resultApi, String closeCallbackGameObject, String closeCallback) {
        return resultApi != null && closeCallbackGameObject != null && closeCallback != null;
    }
}
