/*
 * Bridges native game code to the IAPV4 purchase API. Each public request method starts an IAPV4
 * call with a listener, and that listener passes the ResultAPI and payload to a private send
 * method. The send method flattens the payload into an int array or into ProductInfo or
 * ReceiptInfo arrays. It then queues the matching native cs...CB call on the shared static glView,
 * together with the long cbRef the native side supplied. When cbRef is 0 or glView is null,
 * results are only logged and nothing reaches native code, so a view must be supplied through the
 * two-argument constructor before any native callback can fire.
 */
package com.daldavel.module.inappv4;

import android.text.TextUtils;

import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.IAPV4.IAPV4Product;
import com.galvivo.IAPV4.IAPV4PurchaseParam;
import com.galvivo.IAPV4.IAPV4Receipt;
import com.galvivo.IAPV4.IAPV4Type;
import com.galvivo.ResultAPI;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.core.Logger;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.standalone.HiveLifecycle;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Request methods marked synchronized hold the instance lock only while they start the IAPV4 call.
 * The listeners and the private send methods run later without that lock, whenever IAPV4 calls
 * back.
 */
public class InAppV4 {

    /**
     * Created lazily by getInstance and never reset afterwards. Constructing an InAppV4 directly
     * does not store the new object here.
     */
    private static InAppV4 instance;
    /**
     * onProcessUri compares against this value with exact string equality, so a URI with an extra
     * path, query or different case does not trigger the lifecycle callback.
     */
    private final static String IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED = "interwork://hive/iapupdated";

    /**
     * Lazy creation without synchronization. If glView is already set, it picks the view
     * constructor, which also passes the new instance to jniInAppV4Initialize; otherwise the plain
     * constructor runs and no native initializer call is made. Once created, later calls return
     * the same object even if glView changes afterwards.
     */
    public static InAppV4 getInstance() {
        if (instance == null) {
            if (glView != null) {
                instance = new InAppV4(glView);
            } else {
                instance = new InAppV4();
            }
        }

        return instance;
    }

    /**
     * Leaves glView and the native initializer untouched. Native callbacks from this instance
     * therefore depend on glView having been set by a view construction, which works for every
     * instance because the field is static.
     */
    public InAppV4() {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp Constructor");
    }

    /**
     * Stores the view before passing this instance to jniInAppV4Initialize. Because glView is
     * static, this view replaces any earlier one for all instances, including the singleton that
     * getInstance returns.
     */
    public InAppV4(SurfaceViewWrapper _glView) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp Constructor with _glView");

        glView = _glView;
        jniInAppV4Initialize(this);
    }

    /**
     * Static, so it works without an instance or a view; the value comes straight from
     * ConfigurationImpl's module version.
     */
    static public String getVersion() {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getVersion");

        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }

    /**
     * The result flows into sendConnectableMarket and then to csMarketListCB. cbRef is captured by
     * the listener and handed back unchanged, so native code can match the reply to its own
     * request.
     */
    public synchronized void marketConnect(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp marketConnect");

        // Runs on every call, before marketConnect, so whatever InAppV4Util configures is already
        // in place when the market list is requested.
        InAppV4Util.getInstance().setWechatPay();

        IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            public void onIAPV4MarketInfo(final ResultAPI resultAPI, final ArrayList<IAPV4Type> list) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp marketConnect, onIAPV4MarketInfo");

                sendConnectableMarket(cbRef, resultAPI, list);
            }
        });
    }

    /**
     * Has three branches. On failure it sends a null list with the error fields. On success with a
     * null list it also sends null. On success with a list, the int conversion happens inside the
     * queued Runnable, so it runs when the event is processed rather than inside the IAPV4
     * listener. In each branch, cbRef 0 or a null glView leaves only a log line.
     */
    private void sendConnectableMarket(final long cbRef, final ResultAPI resultAPI, final ArrayList<IAPV4Type> list ) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket");

        // getCode() is compared by identity with the Success enum constant; any other code,
        // whatever its error fields, takes the failure branch at the bottom.
        if(resultAPI.getCode() == ResultAPI.Code.Success) {
            if (list == null) {
                if (cbRef == 0 || glView == null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, arrayList is null, java callback ready");
                }
                else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, arrayList is null, c plugin callback ready");

                    // The call is queued through glView, so the native callback runs wherever
                    // queueEvent executes its events instead of on the thread that delivered the
                    // IAPV4 listener.
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            // Native code receives the success codes with a null market list,
                            // which is the same payload the failure branch sends; only the code
                            // values tell the two apart.
                            csMarketListCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                }
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, get arrayList");

                if (cbRef == 0 || glView == null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, get arrayList, java plugin callback ready");
                }
                else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, get arrayList, c plugin callback ready");

                    glView.queueEvent(new Runnable() {
                        public void run() {
                            // For example, a list holding two IAPV4Type entries whose values are 1
                            // and 3 becomes int[]{1, 3}. An empty list becomes an empty array
                            // rather than null.
                            int[] marketList = getMarketList(list);
                            csMarketListCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), marketList);
                        }
                    });
                }
            }
        } else {
            if (cbRef == 0 || glView == null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, response fail, java plugin callback ready");
            }
            else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendConnectableMarket, response fail, c plugin callback ready");

                glView.queueEvent(new Runnable() {
                    public void run() {
                        csMarketListCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            }
        }
    }

    /**
     * Requires a non-null list. It keeps list order and maps each IAPV4Type to its getValue() int,
     * which is the form csMarketListCB receives.
     */
    private int[] getMarketList(ArrayList<IAPV4Type> list) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getMarketList");

        int[] marketList = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            marketList[i] = list.get(i).getValue();
        }

        return marketList;
    }

    /**
     * Static and therefore shared by all instances. Only the view constructor sets it, and
     * getInstance also reads it. Every send path checks it for null at the moment a result arrives
     * and queues native callbacks through it.
     */
    static private SurfaceViewWrapper glView;

    /**
     * Hands the given instance to native code. The only caller is the view constructor.
     */
    static public native void jniInAppV4Initialize(InAppV4 in_app);

    /**
     * Each cs...CB receives the native cbRef, the ResultAPI error code, the result code value and
     * the error message, then a payload. The payload is an int[] for markets, a ProductInfo[] for
     * products, a ReceiptInfo[] for purchase and restore, a pid String, or an int balance.
     */
    static public native void csMarketListCB(long cb_ref, int error_code, int code, String error_message, Object market_list);
    static public native void csGetProductInfoCB(long cb_ref, int error_code, int code, String error_message, Object product_infos);
    static public native void csPurchaseCB(long cb_ref, int error_code, int code, String error_message, Object purchaseInfos);
    static public native void csRestoreCB(long cb_ref, int error_code, int code, String error_message, Object restoreInfos);
    static public native void csTransactionFinishCB(long cb_ref, int error_code, int code, String error_message, String requestPid);
    static public native void csGetBalanceInfoCB(long cb_ref, int error_code, int code, String error_message, int balance);
    static public native void csCheckPromotePurchaseCB(long cb_ref, int error_code, int code, String error_message, String requestPid);
    /**
     * Takes only cbRef and the response code; no ResultAPI fields are passed here.
     */
    static public native void csIapV4ShowInAppMessagesCB(long cb_ref, int response_code);
    /**
     * event_type is an int chosen by the Java caller; onProcessUri is the only place in this class
     * that invokes it.
     */
    static public native void csIapV4LifecycleCB(long cb_ref, int event_type, String uri);

    /**
     * Flat copy of one IAPV4Receipt and its product. Its String fields start empty and are set to
     * empty whenever the source value is empty or null, so a built entry never carries null
     * strings. As an inner class, each instance keeps a reference to the enclosing InAppV4.
     */
    public class ReceiptInfo {
        public int type = 0;
        public String iapPayload = "";
        /**
         * Defaults to 1, but every path that delivers a built entry overwrites it with the
         * receipt's own quantity.
         */
        public int quantity = 1;
        public String bypassInfo = "";
        public String hiveiapReceipt = "";

        public String productType = "";
        public String marketPid = "";
        public String currency = "";
        public double price = 0;
        public String displayPrice = "";
        public String title = "";
        public String description = "";
        public String originalJson = "";

        public String displayOriginalPrice = "";
        public double originalPrice = 0;
        public String iconUrl = "";
        /**
         * Package-private, unlike the other fields; it is filled from getCoinsReward in every
         * conversion.
         */
        int coinsReward = 0;

        public String originalMarketJson = "";
    }

    /**
     * Holds the same product fields as ReceiptInfo without the receipt-level ones. sendProductInfo
     * builds one for each IAPV4Product, using the same empty-string defaults.
     */
    public class ProductInfo {
        public String productType = "";
        public String marketPid = "";
        public String currency = "";
        public double price = 0;
        public String displayPrice = "";
        public String title = "";
        public String description = "";
        public String originalJson = "";

        public String displayOriginalPrice = "";
        public double originalPrice = 0;
        public String iconUrl = "";
        int coinsReward = 0;

        public String originalMarketJson = "";
    }

    /**
     * getProductInfo, getSubscriptionProductInfo and getMarketProductInfo all funnel into
     * sendProductInfo, so native code gets the same csGetProductInfoCB payload shape from each of
     * them.
     */
    public synchronized void getProductInfo(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getProductInfo");

        IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
            public void onIAPV4ProductInfo(final ResultAPI resultAPI, final ArrayList<IAPV4Product> productList, int currentMarketIndex) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getProductInfo, onIAPV4ProductInfo");

                sendProductInfo(cbRef, resultAPI, productList, currentMarketIndex);
            }
        });
    }

    public synchronized void getSubscriptionProductInfo(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getSubscriptionProductInfo");

        IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
            public void onIAPV4ProductInfo(final ResultAPI resultAPI, final ArrayList<IAPV4Product> productList, int currentMarketIndex) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getSubscriptionProductInfo, onIAPV4ProductInfo");

                sendProductInfo(cbRef, resultAPI, productList, currentMarketIndex);
            }
        });
    }

    /**
     * A null or empty pids array becomes a null list rather than an empty one, so IAPV4 receives
     * null in both cases. Otherwise the pids are copied into the list in array order.
     */
    public synchronized void getMarketProductInfo(String[] pids, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getMarketProductInfo");

        ArrayList<String> pidList = null;
        if (pids != null && pids.length > 0) {
            pidList = new ArrayList<>();
            Collections.addAll(pidList, pids);
        }

        IAPV4.INSTANCE.getMarketProductInfo(pidList, new IAPV4.IAPV4ProductInfoListener() {
            public void onIAPV4ProductInfo(final ResultAPI resultAPI, final ArrayList<IAPV4Product> productList, int currentMarketIndex) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getMarketProductInfo, onIAPV4ProductInfo");

                sendProductInfo(cbRef, resultAPI, productList, currentMarketIndex);
            }
        });
    }

    /**
     * Follows the same three-branch shape as sendConnectableMarket, but the ProductInfo array is
     * built before queuing. If any getter throws, the partly filled array is dropped and null is
     * delivered while the code fields still report success. For example, with three products and
     * an exception on the second, native code receives Success plus a null array.
     */
    private void sendProductInfo(final long cbRef, final ResultAPI resultAPI, final ArrayList<IAPV4Product> productList, int currentMarketIndex) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo");

        if(resultAPI.getCode() == ResultAPI.Code.Success) {
            if (productList == null) {
                if (cbRef == 0 || glView == null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, arrayList is null, java callback ready");
                }
                else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, arrayList is null, c plugin callback ready");

                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csGetProductInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                }
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, get arrayList");

                // Sized to the list, so an empty product list yields an empty, non-null array that
                // is delivered as-is.
                ProductInfo[] productInfos = new ProductInfo[productList.size()];
                boolean failedToGenerate = false;

                // A single try surrounds the whole loop, so one failing product fails the entire
                // batch instead of just that entry.
                try{
                    for (int i = 0; i < productList.size(); i++) {
                        productInfos[i] = new ProductInfo();

                        // TextUtils.isEmpty is true for both null and "", so each String field
                        // ends up non-null. Numeric fields such as price are copied without any
                        // check.
                        productInfos[i].productType = TextUtils.isEmpty(productList.get(i).getProductType()) ? "" : productList.get(i).getProductType();
                        productInfos[i].marketPid = TextUtils.isEmpty(productList.get(i).getMarketPid()) ? "" : productList.get(i).getMarketPid();
                        productInfos[i].currency = TextUtils.isEmpty(productList.get(i).getCurrency()) ? "" : productList.get(i).getCurrency();
                        productInfos[i].price = productList.get(i).getPrice();
                        productInfos[i].displayPrice = TextUtils.isEmpty(productList.get(i).getDisplayPrice()) ? "" : productList.get(i).getDisplayPrice();
                        productInfos[i].title = TextUtils.isEmpty(productList.get(i).getTitle()) ? "" : productList.get(i).getTitle();
                        productInfos[i].description = TextUtils.isEmpty(productList.get(i).getDescription()) ? "" : productList.get(i).getDescription();
                        productInfos[i].originalJson = TextUtils.isEmpty(productList.get(i).getOriginalJson()) ? "" : productList.get(i).getOriginalJson();

                        productInfos[i].displayOriginalPrice = TextUtils.isEmpty(productList.get(i).getDisplayOriginalPrice()) ? "" : productList.get(i).getDisplayOriginalPrice();
                        productInfos[i].originalPrice = productList.get(i).getOriginalPrice();
                        productInfos[i].iconUrl = TextUtils.isEmpty(productList.get(i).getIconURL()) ? "" : productList.get(i).getIconURL();
                        productInfos[i].coinsReward = productList.get(i).getCoinsReward();
                        productInfos[i].originalMarketJson = TextUtils.isEmpty(productList.get(i).getOriginalMarketJson()) ? "" : productList.get(i).getOriginalMarketJson();
                    }
                }
                catch (Exception e) {
                    // The failure is only printed here; native code sees it only as a null payload
                    // alongside the success codes.
                    e.printStackTrace();
                    failedToGenerate = true;
                }

                if (cbRef == 0 || glView == null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, get arrayList, java plugin callback ready");
                }
                else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, get arrayList, c plugin callback ready");

                    // A final copy is needed for capture by the anonymous Runnable. Choosing null
                    // here keeps a partly built array from reaching native code.
                    final ProductInfo[] checkedProductInfo = failedToGenerate ? null : productInfos;
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csGetProductInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), checkedProductInfo);
                        }
                    });
                }
            }
        } else {
            if (cbRef == 0 || glView == null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, response fail, java plugin callback ready");
            }
            else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendProductInfo, response fail, c plugin callback ready");

                glView.queueEvent(new Runnable() {
                    public void run() {
                        csGetProductInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            }
        }
    }

    /**
     * All three purchase variants share sendReceipt, so every purchase result reaches csPurchaseCB
     * in the same one-element-array form.
     */
    public synchronized void purchase(String pid, String iapPayload, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchase");

        IAPV4.INSTANCE.purchase(pid, iapPayload, new IAPV4.IAPV4PurchaseListener() {
            public void onIAPV4Purchase(final ResultAPI resultAPI, final IAPV4Receipt iapv4Receipt) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchase, onIAPV4Purchase");

                sendReceipt(cbRef, resultAPI, iapv4Receipt);
            }
        });
    }


    /**
     * Passes quantity through to IAPV4. ReceiptInfo later reports the quantity stored in the
     * returned receipt, not this argument.
     */
    public synchronized void purchase(String pid, String iapPayload, final int quantity, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchase(with quantity)");

        IAPV4.INSTANCE.purchase(pid, iapPayload, quantity, new IAPV4.IAPV4PurchaseListener() {
            public void onIAPV4Purchase(final ResultAPI resultAPI, final IAPV4Receipt iapv4Receipt) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchase(with quantity), onIAPV4Purchase");

                sendReceipt(cbRef, resultAPI, iapv4Receipt);
            }
        });
    }

    /**
     * oldPid goes into the purchase param as the old market pid, alongside newPid and the payload.
     * build() produces the single IAPV4PurchaseParam that IAPV4 receives.
     */
    public synchronized void purchaseSubscription(String newPid, String oldPid, String iapPayload, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchaseSubscription");

        IAPV4PurchaseParam iapv4PurchaseParam = new IAPV4PurchaseParam.Builder().setMarketPid(newPid).setOldMarketPid(oldPid).setIapPayload(iapPayload)
                .build();

        IAPV4.INSTANCE.purchaseSubscription(iapv4PurchaseParam, new IAPV4.IAPV4PurchaseListener() {
            public void onIAPV4Purchase(final ResultAPI resultAPI, final IAPV4Receipt iapv4Receipt) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp purchaseSubscription, onIAPV4Purchase");

                sendReceipt(cbRef, resultAPI, iapv4Receipt);
            }
        });
    }

    /**
     * Unlike sendReceiptList, this path reads getProduct() without a null check. A missing product
     * therefore throws inside the try and is handled like any other conversion failure.
     */
    private void sendReceipt(final long cbRef, final ResultAPI resultAPI, final IAPV4Receipt iapv4Receipt) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt");

        if(resultAPI.getCode() == ResultAPI.Code.Success) {
            if (iapv4Receipt == null) {
                if (cbRef == 0 || glView == null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, java callback ready");
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, c plugin callback ready");

                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csPurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                }
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList");

                ReceiptInfo receiptInfo = null;
                try {
                    receiptInfo = new ReceiptInfo();

                    // getType() is read first; if it returns null, the exception stops conversion
                    // before any later field is set.
                    receiptInfo.type = iapv4Receipt.getType().getValue();
                    receiptInfo.iapPayload = TextUtils.isEmpty(iapv4Receipt.getIapPayload()) ? "" : iapv4Receipt.getIapPayload();
                    receiptInfo.quantity = iapv4Receipt.getQuantity();
                    receiptInfo.bypassInfo = TextUtils.isEmpty(iapv4Receipt.getBypassInfo()) ? "" : iapv4Receipt.getBypassInfo();
                    receiptInfo.hiveiapReceipt = TextUtils.isEmpty(iapv4Receipt.getHiveiapReceipt()) ? "" : iapv4Receipt.getHiveiapReceipt();

                    receiptInfo.productType = TextUtils.isEmpty(iapv4Receipt.getProduct().getProductType()) ? "" : iapv4Receipt.getProduct().getProductType();
                    receiptInfo.marketPid = TextUtils.isEmpty(iapv4Receipt.getProduct().getMarketPid()) ? "" : iapv4Receipt.getProduct().getMarketPid();
                    receiptInfo.currency = TextUtils.isEmpty(iapv4Receipt.getProduct().getCurrency()) ? "" : iapv4Receipt.getProduct().getCurrency();
                    receiptInfo.price = iapv4Receipt.getProduct().getPrice();
                    receiptInfo.displayPrice = TextUtils.isEmpty(iapv4Receipt.getProduct().getDisplayPrice()) ? "" : iapv4Receipt.getProduct().getDisplayPrice();
                    receiptInfo.title = TextUtils.isEmpty(iapv4Receipt.getProduct().getTitle()) ? "" : iapv4Receipt.getProduct().getTitle();
                    receiptInfo.description = TextUtils.isEmpty(iapv4Receipt.getProduct().getDescription()) ? "" : iapv4Receipt.getProduct().getDescription();
                    receiptInfo.originalJson = TextUtils.isEmpty(iapv4Receipt.getProduct().getOriginalJson()) ? "" : iapv4Receipt.getProduct().getOriginalJson();

                    receiptInfo.displayOriginalPrice = TextUtils.isEmpty(iapv4Receipt.getProduct().getDisplayOriginalPrice()) ? "" : iapv4Receipt.getProduct().getDisplayOriginalPrice();
                    receiptInfo.originalPrice = iapv4Receipt.getProduct().getOriginalPrice();
                    receiptInfo.iconUrl = TextUtils.isEmpty(iapv4Receipt.getProduct().getIconURL()) ? "" : iapv4Receipt.getProduct().getIconURL();
                    receiptInfo.coinsReward = iapv4Receipt.getProduct().getCoinsReward();
                    receiptInfo.originalMarketJson = TextUtils.isEmpty(iapv4Receipt.getProduct().getOriginalMarketJson()) ? "" :  iapv4Receipt.getProduct().getOriginalMarketJson();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Reset so that a half-filled receipt is never sent. The array built below
                    // then holds one null element rather than being null itself.
                    receiptInfo = null;
                }

                // Wraps the single receipt in a one-element array, so the payload is an array as
                // in the restore path. The array is built even when no callback will be queued; a
                // conversion failure leaves its only element null.
                final ReceiptInfo[] checkedReceiptInfo = { receiptInfo };
                if (cbRef == 0 || glView == null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, java plugin callback ready");
                } else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, c plugin callback ready");

                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csPurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), checkedReceiptInfo);
                        }
                    });
                }
            }
        } else {
            if (cbRef == 0 || glView == null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, java plugin callback ready");
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, c plugin callback ready");

                glView.queueEvent(new Runnable() {
                    public void run() {
                        csPurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            }
        }
    }

    /**
     * restore and restoreSubscription both end in sendReceiptList, which delivers through
     * csRestoreCB.
     */
    public synchronized void restore(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp restore");

        IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
            public void onIAPV4Restore(final ResultAPI resultAPI, final ArrayList<IAPV4Receipt> receiptList) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp restore, onIAPV4Restore");

                sendReceiptList(cbRef, resultAPI, receiptList);
            }
        });
    }

    public synchronized void restoreSubscription(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp restoreSubscription");

        IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
            public void onIAPV4Restore(final ResultAPI resultAPI, final ArrayList<IAPV4Receipt> receiptList) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp restoreSubscription, onIAPV4Restore");

                sendReceiptList(cbRef, resultAPI, receiptList);
            }
        });
    }

    /**
     * Builds one ReceiptInfo per receipt, in list order. A receipt with a null product keeps the
     * empty-string and zero defaults for its product fields instead of failing. Any other
     * exception drops the whole array to null, as in sendProductInfo. Its log lines reuse the
     * sendReceipt wording.
     */
    private void sendReceiptList(final long cbRef, final ResultAPI resultAPI, final ArrayList<IAPV4Receipt> receiptList) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt");

        if(resultAPI.getCode() == ResultAPI.Code.Success) {
            if(receiptList == null) {
                if (cbRef == 0 || glView == null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, java callback ready");
                }
                else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, arrayList is null, c plugin callback ready");

                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csRestoreCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                        }
                    });
                }
            }
            else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList");

                // An empty receipt list gives an empty array, which is delivered as-is. This
                // differs from the null delivered for a null list or for a failure.
                ReceiptInfo[] receiptInfo = new ReceiptInfo[receiptList.size()];
                boolean failedToGenerate = false;

                // As in sendProductInfo, one try covers the whole loop, so any single bad receipt
                // nulls the entire batch.
                try {
                    for (int i = 0; i < receiptList.size(); i++) {
                        receiptInfo[i] = new ReceiptInfo();

                        receiptInfo[i].type = receiptList.get(i).getType().getValue();
                        receiptInfo[i].iapPayload = TextUtils.isEmpty(receiptList.get(i).getIapPayload()) ? "" : receiptList.get(i).getIapPayload();
                        receiptInfo[i].quantity = receiptList.get(i).getQuantity();
                        receiptInfo[i].bypassInfo = TextUtils.isEmpty(receiptList.get(i).getBypassInfo()) ? "" : receiptList.get(i).getBypassInfo();
                        receiptInfo[i].hiveiapReceipt = TextUtils.isEmpty(receiptList.get(i).getHiveiapReceipt()) ? "" : receiptList.get(i).getHiveiapReceipt();

                        // This null check lets restored receipts without product details still be
                        // delivered with their receipt-level fields.
                        if (receiptList.get(i).getProduct() != null) {
                            receiptInfo[i].productType = TextUtils.isEmpty(receiptList.get(i).getProduct().getProductType()) ? "" : receiptList.get(i).getProduct().getProductType();
                            receiptInfo[i].marketPid = TextUtils.isEmpty(receiptList.get(i).getProduct().getMarketPid()) ? "" : receiptList.get(i).getProduct().getMarketPid();
                            receiptInfo[i].currency = TextUtils.isEmpty(receiptList.get(i).getProduct().getCurrency()) ? "" : receiptList.get(i).getProduct().getCurrency();
                            receiptInfo[i].price = receiptList.get(i).getProduct().getPrice();
                            receiptInfo[i].displayPrice = TextUtils.isEmpty(receiptList.get(i).getProduct().getDisplayPrice()) ? "" : receiptList.get(i).getProduct().getDisplayPrice();
                            receiptInfo[i].title = TextUtils.isEmpty(receiptList.get(i).getProduct().getTitle()) ? "" : receiptList.get(i).getProduct().getTitle();
                            receiptInfo[i].description = TextUtils.isEmpty(receiptList.get(i).getProduct().getDescription()) ? "" : receiptList.get(i).getProduct().getDescription();
                            receiptInfo[i].originalJson = TextUtils.isEmpty(receiptList.get(i).getProduct().getOriginalJson()) ? "" : receiptList.get(i).getProduct().getOriginalJson();

                            receiptInfo[i].displayOriginalPrice = TextUtils.isEmpty(receiptList.get(i).getProduct().getDisplayOriginalPrice()) ? "" : receiptList.get(i).getProduct().getDisplayOriginalPrice();
                            receiptInfo[i].originalPrice = receiptList.get(i).getProduct().getOriginalPrice();
                            receiptInfo[i].iconUrl = TextUtils.isEmpty(receiptList.get(i).getProduct().getIconURL()) ? "" : receiptList.get(i).getProduct().getIconURL();
                            receiptInfo[i].coinsReward = receiptList.get(i).getProduct().getCoinsReward();
                            receiptInfo[i].originalMarketJson = TextUtils.isEmpty(receiptList.get(i).getProduct().getOriginalMarketJson()) ? "" : receiptList.get(i).getProduct().getOriginalMarketJson();
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    failedToGenerate = true;
                }

                if (cbRef == 0 || glView == null) {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, java plugin callback ready");
                }
                else {
                    Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, get arrayList, c plugin callback ready");

                    // Needed as a final local for the Runnable. Null is chosen so that entries
                    // after the failing one, which were never created, are not sent as null slots.
                    final ReceiptInfo[] checkedReceiptInfo = failedToGenerate ? null : receiptInfo;
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            csRestoreCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), checkedReceiptInfo);
                        }
                    });
                }
            }
        } else {
            if (cbRef == 0 || glView == null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, java plugin callback ready");
            }
            else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendReceipt, response fail, c plugin callback ready");

                glView.queueEvent(new Runnable() {
                    public void run() {
                        csRestoreCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), null);
                    }
                });
            }
        }
    }

    /**
     * Success and failure both deliver requestPid through csTransactionFinishCB and differ only in
     * the log text. Native code must therefore tell the outcomes apart from the code values.
     */
    public synchronized void transactionFinish(String pid, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish");

        IAPV4.INSTANCE.transactionFinish(pid, new IAPV4.IAPV4TransactionFinishListener() {
            public void onIAPV4TransactionFinish(final ResultAPI resultAPI, final String requestPid) {

                if(resultAPI.getCode() == ResultAPI.Code.Success) {
                    if (cbRef == 0 || glView == null) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, arrayList is null, java callback ready");
                    }
                    else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, arrayList is null, c plugin callback ready");

                        glView.queueEvent(new Runnable() {
                            public void run() {
                                csTransactionFinishCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), requestPid);
                            }
                        });
                    }

                } else {
                    if (cbRef == 0 || glView == null) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, response fail, java plugin callback ready");
                    }
                    else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionFinish, response fail, c plugin callback ready");

                        glView.queueEvent(new Runnable() {
                            public void run() {
                                csTransactionFinishCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), requestPid);
                            }
                        });
                    }
                }
            }
        });
    }

    public synchronized void transactionMultiFinish(ArrayList<String> marketPidList, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp transactionMultiFinish, not supported");
    }

    /**
     * Converts the native int into an IAPV4Type. Any exception from the lookup, the display-name
     * logging or the selection is caught and logged as a warning. The method has no callback, so
     * the caller is never told the selection failed.
     */
    public synchronized void setMarketSelection(int marketType) {
        LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, InApp setMarketSelection");

        try {
            IAPV4Type myMarket = IAPV4Type.findValue(marketType);
            LoggerImpl.INSTANCE.i("InAppV4UnityPlugin, setMarketSelection : " + myMarket.getDisplayName());

            IAPV4.INSTANCE.setMarketSelection(myMarket);
        }
        catch (Exception e) {
            LoggerImpl.INSTANCE.w("InAppV4UnityPlugin, InApp CS_IapV4SetMarketSelection exception : " + e.toString());
        }
    }

    /**
     * getRecentActivity() is called immediately, but IAPV4.showMarketSelection starts later in a
     * Runnable on that activity's UI thread, so this method returns before the call begins. Its
     * result goes through sendConnectableMarket, just like marketConnect.
     */
    public synchronized void showMarketSelection(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showMarketSelection");

        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {
                IAPV4.INSTANCE.showMarketSelection(new IAPV4.IAPV4MarketInfoListener() {
                    public void onIAPV4MarketInfo(final ResultAPI resultAPI, final ArrayList<IAPV4Type> list) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showMarketSelection, onIAPV4MarketInfo");

                        sendConnectableMarket(cbRef, resultAPI, list);
                    }
                });
            }
        });
    }

    /**
     * getBalanceInfo and showCharge share sendBalance, so both reach csGetBalanceInfoCB with the
     * same arguments.
     */
    public synchronized void getBalanceInfo(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getBalanceInfo");

        IAPV4.INSTANCE.getBalanceInfo(new IAPV4.IAPV4BalanceInfoListener() {
            public void onIAPV4Balance(final ResultAPI resultAPI, final int balance) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp getBalanceInfo, onIAPV4MarketInfo");

                sendBalance(cbRef, resultAPI, balance);
            }
        });
    }

    /**
     * As in showMarketSelection, the IAPV4 call is posted to the recent activity's UI thread, and
     * the result arrives asynchronously in sendBalance.
     */
    public synchronized void showCharge(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showCharge");

        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {
                IAPV4.INSTANCE.showCharge(new IAPV4.IAPV4BalanceInfoListener() {
                    public void onIAPV4Balance(final ResultAPI resultAPI, final int pBalance) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showCharge, onIAPV4MarketInfo");

                        sendBalance(cbRef, resultAPI, pBalance);
                    }
                });
            }
        });
    }

    /**
     * The balance is passed unchanged on both success and failure, so only the code fields show
     * whether it comes from a successful query.
     */
    private void sendBalance(final long cbRef, final ResultAPI resultAPI, final int balance) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance");

        if(resultAPI.getCode() == ResultAPI.Code.Success) {
            if (cbRef == 0 || glView == null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, arrayList is null, java callback ready");
            }
            else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, arrayList is null, c plugin callback ready");

                glView.queueEvent(new Runnable() {
                    public void run() {
                        csGetBalanceInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), balance);
                    }
                });
            }
        } else {

            if (cbRef == 0 || glView == null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, response fail, java plugin callback ready");
            }
            else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp sendBalance, response fail, c plugin callback ready");

                glView.queueEvent(new Runnable() {
                    public void run() {
                        csGetBalanceInfoCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), balance);
                    }
                });
            }
        }
    }

    /**
     * As in transactionFinish, both outcomes forward pid unchanged and only the code values
     * distinguish them.
     */
    public synchronized void checkPromotePurchase(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase");

        IAPV4.INSTANCE.checkPromotePurchase(new IAPV4.IAPV4CheckPromotePurchaseListener() {
            public void onIAPV4CheckPromotePurchase(final ResultAPI resultAPI, final String pid) {

                if(resultAPI.getCode() == ResultAPI.Code.Success) {
                    if (cbRef == 0 || glView == null) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, arrayList is null, java callback ready");
                    }
                    else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, arrayList is null, c plugin callback ready");

                        glView.queueEvent(new Runnable() {
                            public void run() {
                                csCheckPromotePurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), pid);
                            }
                        });
                    }

                } else {
                    if (cbRef == 0 || glView == null) {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, response fail, java plugin callback ready");
                    }
                    else {
                        Logger.INSTANCE.d("[IAPV4 Plugin] InApp checkPromotePurchase, response fail, c plugin callback ready");

                        glView.queueEvent(new Runnable() {
                            public void run() {
                                csCheckPromotePurchaseCB(cbRef, resultAPI.getErrorCode(), resultAPI.getCode().getValue(), resultAPI.getErrorMessage(), pid);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reads the selected market twice, once for the log and once for the result. If either read
     * throws, the trace is printed and 0 is returned, so a caller cannot tell an exception apart
     * from a market whose value is 0.
     */
    public int getSelectedMarket() {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getSelectedMarket");

        int selectedMarket = 0;

        try {
            Logger.INSTANCE.d("[IAPV4 Plugin] selectedMarket : " + IAPV4.INSTANCE.getSelectedMarket().getValue());

            selectedMarket = IAPV4.INSTANCE.getSelectedMarket().getValue();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return selectedMarket;
    }

    /**
     * Returns null when IAPV4 throws. As in getSelectedMarket, the value is fetched twice, once
     * for logging and once for the result.
     */
    public String getAccountUuid() {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp getAccountUuid");

        String accountUuid = null;

        try {
            Logger.INSTANCE.d("[IAPV4 Plugin] getAccountUuid : " + IAPV4.INSTANCE.getAccountUuid());

            accountUuid = IAPV4.INSTANCE.getAccountUuid();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return accountUuid;
    }

    /**
     * Not synchronized, unlike the other request methods. The response code goes straight to
     * csIapV4ShowInAppMessagesCB with no ResultAPI fields.
     */
    public void showInAppMessages(int messageType, final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp showInAppMessages");

        // responseCode is captured by the queued Runnable, while cbRef and glView are checked each
        // time the listener fires.
        IAPV4.INSTANCE.showInAppMessages(messageType, responseCode -> {
            Logger.INSTANCE.d("[IAPV4 Plugin] InApp showInAppMessages responseCode: " + responseCode);

            if (cbRef == 0 || glView == null) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp showInAppMessages, java callback ready");
            } else {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp showInAppMessages, c plugin callback ready");

                glView.queueEvent(new Runnable() {
                    public void run() {
                        csIapV4ShowInAppMessagesCB(cbRef, responseCode);
                    }
                });
            }

            // The listener's functional interface returns a value, so the lambda ends by returning
            // null.
            return null;
        });
    }

    /**
     * Of all the lifecycle events, only onProcessUri reaches native code, and only for the exact
     * iapupdated URI with a non-zero cbRef and a set glView. The other events are only logged or,
     * for network changes, ignored.
     */
    public void setIapV4LifecycleListener(final long cbRef) {
        Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener");

        HiveLifecycle.registerHiveLifecycleListeners(new HiveLifecycle.HiveLifecycleListener() {
            @Override
            public void onAgreement() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onAgreement");
            }

            @Override
            public void onSetupFinished() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onSetupFinished");
            }

            @Override
            public void onInitializeFinished() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onInitializeFinished");
            }

            @Override
            public void onSignIn(HiveLifecycle.HiveAccount hiveAccount) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onSignIn");
            }

            @Override
            public void onSignOut() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onSignOut");
            }

            // Left empty, so network availability changes are neither logged nor forwarded.
            @Override
            public void onNetworkAvailable(boolean isAvailable) {

            }

            @Override
            public void onProcessUri(final String uri) {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onProcessUri, uri : " + uri);

                // The checks run when each URI arrives, not at registration, so a glView set after
                // this listener was registered still allows delivery.
                if (uri.equals(IAPV4_LIFE_CYCLE_ON_PROCESS_URI_SCHEME_IAP_UPDATED) && cbRef != 0 && glView != null) {
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            // 4 is the process-uri lifecycle event type
                            csIapV4LifecycleCB(cbRef, 4, uri);
                        }
                    });
                }
            }

            @Override
            public void onReset() {
                Logger.INSTANCE.d("[IAPV4 Plugin] InApp setIapV4LifecycleListener, onReset");
            }
        });
    }
}
