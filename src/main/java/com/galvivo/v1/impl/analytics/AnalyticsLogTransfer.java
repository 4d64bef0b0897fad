/*
 * Queues analytics and debug log records and uploads them in batches to the analytics server. The
 * single instance owns two senders, each with its own LogPersisterV2 and timer thread: the
 * analytics sender follows ConfigurationV1 limits and cycle, and the debug sender uses fixed
 * limits and a one-second cycle. Callers stamp each record with time, ids and defaults in
 * addLogBody before it is pushed into a persister. On each tick a sender takes up to its batch
 * limit from its persister, wraps the records with a device header, gzips the JSON and posts it.
 * The batch is then committed or rolled back depending on the reply.
 */
package com.galvivo.v1.impl.analytics;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.analytics.C2SAnalyticsManager;
import com.daldavel.module.manager.ModuleManager;
import com.galvivo.v1.ConfigurationV1;
import com.galvivo.v1.base.Android;
import com.galvivo.v1.base.HIVETime;
import com.galvivo.v1.base.HttpClient;
import com.galvivo.v1.base.JSONObjectCI;
import com.galvivo.v1.base.LogPersisterV2;
import com.galvivo.v1.impl.AnalyticsImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsLogTransfer {
    /**
     * Eager singleton, so loading the class runs the constructor and starts both timer threads.
     */
    public static final AnalyticsLogTransfer analyticsLogTransfer = new AnalyticsLogTransfer();

    private HIVEAnalyticsSender analyticsSender;
    private HIVEAnalyticsSender debugLogSender;

    private final int DEBUG_MAX_SENDLOG_COUNT = 1000;
    private final int DEBUG_MAX_SAVE_COUNT = 10000;
    private final float DEBUG_DEFAULT_TIMER_SECONDS = 1f;

    /**
     * The analytics sender takes its batch size, cycle and queue limit from ConfigurationV1, while
     * the debug sender uses the fixed constants above.
     */
    private AnalyticsLogTransfer() {
        int maxSendlogCount = ConfigurationV1.getAnalyticsSendLimit();
        float defaultTimerSeconds = ConfigurationV1.getAnalyticsSendCycleSeconds();
        int maxSaveCount = ConfigurationV1.getAnalyticsQueueLimit();

        this.analyticsSender = new HIVEAnalyticsSender();
        this.analyticsSender.initWithLogPersisterPath("/hive_analytics/", maxSendlogCount, maxSaveCount, defaultTimerSeconds, false);

        this.debugLogSender = new HIVEAnalyticsSender();
        this.debugLogSender.initWithLogPersisterPath("/hive_log/", DEBUG_MAX_SENDLOG_COUNT, DEBUG_MAX_SAVE_COUNT, DEBUG_DEFAULT_TIMER_SECONDS, true);
    }

    static public AnalyticsLogTransfer getInstance() {
        return analyticsLogTransfer;
    }

    static private class HIVEAnalyticsSender {
        /**
         * Set to this at init; the timer task compares it with the analytics sender to decide
         * whether the cycle should follow the configuration.
         */
        private HIVEAnalyticsSender senderInstance;

        /**
         * Static, so both senders share one flag: a tick that finds the other sender mid-send
         * skips this cycle.
         */
        volatile static AtomicBoolean isSending = new AtomicBoolean(false);

        public void initWithLogPersisterPath(String logFilePath, int maxSendlogCount, int maxSaveCount, float defaultTimerSeconds, boolean isBlockLogNumber) {
            if (ConfigurationV1.getUseLog())
                Log.d("HIVEConfiguration", "[HIVEAnalyticsSender] initWithLogPersisterPath path : " + logFilePath + ", maxSendCount : " + maxSendlogCount + ", maxSaveCount : " + maxSaveCount + ", sendingCycleSecond : " + defaultTimerSeconds + ", blockLog : " + isBlockLogNumber);

            senderInstance = this;

            this.MAX_SENDLOG_COUNT = maxSendlogCount;
            this.DEFAULT_TIMER_SECONDS = defaultTimerSeconds;

            this.isBlockLog = isBlockLogNumber;

            this.logPersister = new LogPersisterV2(logFilePath);
            beginTimerTask();
        }

        void beginTimerTask() {
            // Drops any pending task and its timer thread before scheduling a new one with the
            // current cycle.
            if (timerTask != null)
                timerTask.cancel();
            if (timer != null)
                timer.cancel();

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    sendingLog();

                    // Only the analytics sender re-reads the configured cycle; when it has
                    // changed, beginTimerTask is called from the timer thread to cancel this
                    // schedule and start one at the new period.
                    if (senderInstance == AnalyticsLogTransfer.getInstance().analyticsSender) {
                        if (DEFAULT_TIMER_SECONDS != ConfigurationV1.getAnalyticsSendCycleSeconds()) {
                            DEFAULT_TIMER_SECONDS = ConfigurationV1.getAnalyticsSendCycleSeconds();
                            beginTimerTask();
                        }
                    }
                }
            };
            // The timer thread is named after the persister's path.
            timer = new Timer(logPersister.logPath);
            // Seconds to milliseconds, e.g. 1f gives 1000, used both as the first delay and as the
            // period.
            final long timerTimeSecond = (long) ((DEFAULT_TIMER_SECONDS) * 1000.0F);
            timer.schedule(timerTask, timerTimeSecond, timerTimeSecond);
        }

        private void addLogHeader(JSONObject logObject) {
            try {
                Context context = ConfigurationV1.getContext();
                logObject.put("appId", Android.getPackageName(context));
                logObject.put("app_version", Android.getAppVersion(context));
                logObject.put("channel", ConfigurationV1.getChannel());
                logObject.put("company", ConfigurationV1.getCompany());
                logObject.put("companyIndex", ConfigurationV1.getCompanyIndex());
                logObject.put("os", "A");
                logObject.put("os_version", Build.VERSION.RELEASE);
                logObject.put("sdk_version", ConfigurationV1.getHiveSDKVersion());
                logObject.put("device_language", Android.getLanguageCode());
                logObject.put("market", ConfigurationV1.getMarket());
                logObject.put("model", Android.getDeviceModel());
                logObject.put("cpu", Android.getCPUType());
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * In megabytes; a send is skipped when less heap than this can still be obtained.
         */
        private final long LIMIT_FREEMEM_SIZE = 2;
        /**
         * Upper bound on records drawn per send, set in initWithLogPersisterPath.
         */
        private int MAX_SENDLOG_COUNT = 0;
        private float DEFAULT_TIMER_SECONDS = 0f;

        private Timer timer;
        private TimerTask timerTask;

        private LogPersisterV2 logPersister;

        private boolean isBlockLog;

        /**
         * Number of records in the batch being sent; sendAnalyticsLog adds it to the queued count
         * so in-flight records still count against the queue limit.
         */
        private int currentSendingCount = 0;

        private void sendingLog() {
            // Lets only one send run at a time; every exit path below resets the flag to false.
            if (isSending.compareAndSet(false, true) == false) {
                return;
            }

            // Check Memory
            Runtime rt = Runtime.getRuntime();
            // Heap still obtainable in MB: max minus allocated plus free. E.g. max 256, total 200,
            // free 10 gives 66.
            long usedMemSize = (rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) / 1048576L;
            if (LIMIT_FREEMEM_SIZE > usedMemSize) {
                Log.w("HIVEConfiguration", String.format("Analytics Log Send Error : Limit Memory = %d MB, Free Memory = %d MB", LIMIT_FREEMEM_SIZE, usedMemSize));
                isSending.set(false);
                return;
            }

            //
            // 	Log Sending
            //
            JSONObjectCI postData = new JSONObjectCI();

            addLogHeader(postData);

            // Takes the smaller of the limit and the queued count, e.g. limit 100 with 250 queued
            // draws 100, and with 40 queued draws 40.
            int maxSendlogCount = 0;
            if (MAX_SENDLOG_COUNT < logPersister.getLogCount())
                maxSendlogCount = MAX_SENDLOG_COUNT;
            else
                maxSendlogCount = logPersister.getLogCount();

            LogPersisterV2.HIVELogTransaction logTransaction = logPersister.getLogTransaction(maxSendlogCount);
            // An empty or missing transaction means nothing to send, so the flag is released
            // without a request.
            if (logTransaction == null || logTransaction.logs.size() == 0) {
                isSending.set(false);
                return;
            }

            JSONArray logBody = new JSONArray();
            for (JSONObject logObject : logTransaction.logs) {
                logBody.put(logObject);
            }

            if(logBody.length() == 0) {
                isSending.set(false);
                return;
            }

            try {
                postData.put("logBody", logBody);
            } catch (Exception e) {
                e.printStackTrace();
                isSending.set(false);
                return;
            }

            String jsonPostDataString = postData.toString();
            if (ConfigurationV1.getUseLog())
                Log.d("HIVEConfiguration", "[HIVEAnalyticsSender] sendingLog jsonLogDataString : " + jsonPostDataString);

            //
            // Build the gzip-encoded JSON request
            final String API = "/v1/recv";
            final String requestURL = C2SAnalyticsManager.getServerUrl() + API;

            HttpClient httpClient = new HttpClient(requestURL);
            httpClient.setIsLogging(false);
            httpClient.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
            httpClient.setContentTypeHeader(HttpClient.HttpContentType.JSON.getValue());
            httpClient.addHeader("Accept-Encoding", HttpClient.HttpContentType.GZIP.getValue());
            httpClient.addHeader("Content-Encoding", HttpClient.HttpContentType.GZIP.getValue());

            // Set before the request so the queue check sees these records while they are in
            // flight.
            currentSendingCount = logBody.length();

            byte[] gzippedData = null;

            try {
                gzippedData = GZipCompress(jsonPostDataString);
            }
            catch( Exception ex ) {
                logTransaction.rollback();
                Log.e("HiveAnalytics", ex.getMessage());
            }

            // Without a payload the drawn records go back to the persister and this run ends.
            if (gzippedData == null) {
                logTransaction.rollback();
                isSending.set(false);
                return;
            }

            HttpClient.HttpClientResponse response = httpClient.requestHttp(gzippedData, null);

            if( response != null && response.content != null ) {
                // A commit needs a successful API result, HTTP 200 and a body whose "success" is
                // true; a false body rolls the batch back.
                if (response.resultApi.isSuccess() && response.code == 200) {
                    try {
                        JSONObject resultJson = new JSONObject(response.content);
                        Boolean success = resultJson.optBoolean("success", false);
                        if (ConfigurationV1.getUseLog())
                            Log.d("HIVEConfiguration", "[HIVEAnalyticsSender] sendingLog resultJson : " +  resultJson.toString());

                        if (success) {
                            logTransaction.commit();
                        } else {
                            logTransaction.rollback();
                        }
                        // Clearing the count marks the batch as settled so the block below does
                        // not roll it back again.
                        currentSendingCount = 0;
                    } catch (Exception e) {
                        // A body that is not valid JSON leaves the count set, so the batch is
                        // rolled back below.
                        e.printStackTrace();
                    }
                } else {
                    Log.e("HIVEConfiguration", String.format("Analytics Log Send Error : %s\n%d\n%s", response.resultApi.toString(), response.code, response.content));
                }
            }
            // A send with no usable answer hands its logs back for a later tick.
            if (currentSendingCount != 0) {
                logTransaction.rollback();
                currentSendingCount = 0;
            }
            isSending.set(false);
        }

        /**
         * Encodes the JSON with the platform default charset, which is UTF-8 on Android.
         */
        public byte[] GZipCompress(String jsonData) throws IOException {
            if (jsonData == null) {
                return null;
            }

            // json compress
            ByteArrayOutputStream bos = new ByteArrayOutputStream(jsonData.length());
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(jsonData.getBytes());
            // Closing the gzip stream writes its trailer, so this must come before reading the
            // bytes.
            gos.close();

            byte[] compressedData = bos.toByteArray();
            bos.close();

            return compressedData;
        }
    }

    /**
     * Only logs warnings; the constructor has already built and started both senders.
     */
    public void initialize() {
        if (analyticsSender == null)
            Log.w("HIVEConfiguration", "analyticsSender not ready");
        if (debugLogSender == null)
            Log.w("HIVEConfiguration", "debugLogSender not ready");

        if (ConfigurationV1.getUseLog())
            Log.d("HIVEConfiguration", "[HIVEAnalyticsSender] initialize.");
    }

    /**
     * Stamps a record with times, ids and defaults; any JSONException stops the remaining fields
     * from being added.
     */
    private void addLogBody(JSONObject logObject) {
        try {
            final String timeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
            // This formatter uses the device's default time zone, so both time fields are written
            // in local time even though the calendar is in GMT.
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.US);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
            Date hiveTime = null;
            // The server-based time is used when its base is set; otherwise dateTime falls back to
            // the device clock.
            if (HIVETime.isSetBaseTime()) {
                hiveTime = HIVETime.HIVEGetHIVETime();
            } else {
                hiveTime = calendar.getTime();
            }

            logObject.put("dateTime", sdf.format(hiveTime));
            logObject.put("device_dateTime", sdf.format(calendar.getTime()));

            SimpleDateFormat offsetFormat = new SimpleDateFormat("Z", Locale.US);
            String timeZone = offsetFormat.format(hiveTime);
            // Turns the offset "+0900" into "GMT+09:00"; the "Z" pattern always yields a sign and
            // four digits, so both substrings are in range.
            timeZone = "GMT" + timeZone.substring(0, 3) + ":" + timeZone.substring(3, 5);
            logObject.put("timezone", timeZone);
            logObject.put("is_hive_time", HIVETime.isSetBaseTime());
            logObject.put("guid", UUID.randomUUID().toString().replace("-", ""));

            final String VID = ModuleManager.getDatas(ConfigurationV1.getContext()).getVID();
            final String UID = ModuleManager.getDatas(ConfigurationV1.getContext()).getUID();

            // FirstLoginLog 인경우 DID는 보내지 않음
            boolean isFirstLoginLog = false;
            if (logObject.has("sectionId")) {
                // A sectionId that is not an int throws here and ends the stamping through the
                // catch below.
                int sectionId = logObject.getInt("sectionId");
                if (sectionId == AnalyticsImpl.FunnelsTrack.CREATE_ANALYTICS_ID.getValue()) {
                    isFirstLoginLog = true;
                }
            }

            final String DID = (isFirstLoginLog == true) ? "" : ModuleManager.getDatas(ConfigurationV1.getContext()).getDID();

            TextUtils.isEmpty(VID);

            JSONObjectCI.put(logObject, JSONObjectCI.KEY.VID);

            // The uid key is always present, empty when no UID is known.
            if (TextUtils.isEmpty(UID))
                logObject.put("uid", "");
            else
                logObject.put("uid", UID);

            // The did key is left out when DID is empty, which includes every first-login record.
            if (!TextUtils.isEmpty(DID))
                logObject.put("did", DID);

            // A caller-supplied category is kept; only records without one get the default.
            if (logObject.has("category") == false)
                logObject.put("category", "hive_user_entry_log");
            logObject.put("server_id", ConfigurationV1.getServerId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects a record when stored plus in-flight records reach the queue limit, e.g. limit 1000
     * with 900 stored and 100 sending returns false.
     */
    public boolean sendAnalyticsLog(JSONObject logBody) {
        if (analyticsSender.currentSendingCount + analyticsSender.logPersister.getLogCount() >= ConfigurationV1.getAnalyticsQueueLimit())
            return false;

        return sendAnalyticsLog(logBody, false, analyticsSender.logPersister);
    }

    public boolean sendAnalyticsLog(Map<String, Object> parameters) {
        JSONObject jsonParams = (JSONObject) Android.mapToJSON(parameters);
        return sendAnalyticsLog(jsonParams);
    }

    public boolean sendAnalyticsHiveLog(JSONObject logBody) {
        // Hive logs skip the queue-limit check and go to the front of the analytics persister.
        return sendAnalyticsLog(logBody, true, analyticsSender.logPersister);
    }

    /**
     * The flag selects the end of the queue the record joins; the return value is whatever the
     * persister's push reports.
     */
    public boolean sendAnalyticsLog(JSONObject logBody, boolean isHiveLog, LogPersisterV2 logPersister) {
        addLogBody(logBody);

        boolean result = true;
        if (isHiveLog) {
            result = logPersister.pushFrontLogs(logBody);
        } else {
            result = logPersister.pushBackLogs(logBody);
        }

        return result;
    }

    public int remainLogCount() {
        return analyticsSender.logPersister.getLogCount();
    }

    public void saveAndClearLog() {
        LogPersisterV2 logPersister = analyticsSender.logPersister;

        // Writes the queue to file only when it holds at least one record.
        if (logPersister.getLogCount() > 0)
            logPersister.saveLogFile(true);
    }

    public void loadSavedLog() {
        analyticsSender.logPersister.loadLogFile(true);
    }

    /**
     * Debug records go to the front of the debug persister with no queue-limit check, and the
     * debug sender drains them every second.
     */
    public boolean sendDebugLog(JSONObject logBody) {
        return this.sendAnalyticsLog(logBody, true, this.debugLogSender.logPersister);
    }
}
