/*
 * Sends batches of analytics logs to a server on one daemon scheduler thread. On each tick where
 * sending is enabled, it takes a transaction of up to maxSendLogCount logs from the persister and
 * wraps them with app and device header params in a Protocol request. It commits the transaction
 * if the response reports success and rolls it back otherwise. Consecutive failures stretch the
 * delay between ticks with a capped exponential backoff. A flag shared by every instance keeps two
 * senders from sending at once. Ticks start in the constructor, but nothing is sent until
 * setIsReadyToSending(true) is called.
 */
package com.galvivo.analytics

import android.os.Build
import android.util.Log
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.Request
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.analytics.AnalyticsLog
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.pow
import org.json.JSONArray

/**
 * When this instance is AnalyticsLogTransfer.analyticsSender, each tick overwrites maxSendLogCount
 * and sendingCycleSecond from AnalyticsImpl.
 */
class AnalyticsLogSender(
    path: String,
    private var maxSendLogCount: Int,
    private val maxSaveLogCount: Int,
    private var sendingCycleSecond: Float,
    private val isBlockLog: Boolean
) {
    /**
     * Minimum estimated free heap, in megabytes, needed before a batch is built.
     */
    private val LIMIT_FREEMEM_SIZE = 2L
    private var isReadyToSending = false
    internal val logPersister = AnalyticsLogPersisterV2(path)
    /**
     * Size of the batch in flight. It is set to 0 once the response has been checked.
     */
    internal var currentSendingCount = 0
        private set

    private var failCount = 0
    /**
     * The daemon thread does not keep the process alive. Because there is a single thread, ticks
     * never overlap within one sender.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        val thread = Thread(runnable)
        thread.isDaemon = true
        return@newSingleThreadScheduledExecutor thread
    }

    private var future: ScheduledFuture<*>? = null

    init {
        execute()
    }

    companion object {
        private val ANALYTICS_BACKOFF_MAX_SECONDS = 60f
        /**
         * This flag lives in the companion, so it is shared by every sender instance in the
         * process.
         */
        @Volatile private var isSending = AtomicBoolean(false)
    }

    private fun addLogHeader(analyticsLog: Protocol<AnalyticsLog>) {
        try {
            analyticsLog.setParam(HiveKeys.KEY_appId, Configuration.appId)
            analyticsLog.setParam(HiveKeys.KEY_app_version, Android.appVersion)
            analyticsLog.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
            analyticsLog.setParam(HiveKeys.KEY_company, Configuration.company)
            analyticsLog.setParam(HiveKeys.KEY_companyIndex, Configuration.companyIndex)
            analyticsLog.setParam(HiveKeys.KEY_channel, Configuration.channel)
            analyticsLog.setParam(HiveKeys.KEY_os, Platform.platform)
            analyticsLog.setParam(HiveKeys.KEY_os_version, Build.VERSION.RELEASE)
            analyticsLog.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            analyticsLog.setParam(HiveKeys.KEY_interface_version, Configuration.interfaceVersion)
            analyticsLog.setParam(HiveKeys.KEY_device_language, Android.languageCode)
            analyticsLog.setParam(HiveKeys.KEY_model, Android.deviceModel)
            analyticsLog.setParam(HiveKeys.KEY_cpu, Android.cPUType)
            analyticsLog.setParam(HiveKeys.KEY_market, Configuration.market)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun execute() {
        if (future != null) {
            // cancel(false) lets a tick that is already running finish before the new chain of
            // ticks starts.
            future!!.cancel(false)
        }

        scheduleNext()
    }

    // Exponential backoff on consecutive failures, capped at the maximum
    private fun nextDelayMs(): Long {
        // For example, a 5 s cycle with 3 failures gives 5 × 8 = 40 s. With 4 failures it gives 80
        // s, which is capped to 60 s, that is 60000 ms.
        var delay = sendingCycleSecond * 2f.pow(failCount)
        delay = min(ANALYTICS_BACKOFF_MAX_SECONDS, delay)
        return (delay * 1000).toLong()
    }

    private fun scheduleNext() {
        future = executor.schedule(
            {
                if (isReadyToSending) {
                    if (this == AnalyticsLogTransfer.analyticsSender) {
                        if (maxSendLogCount != AnalyticsImpl.analyticsSendLimit) {
                            maxSendLogCount = AnalyticsImpl.analyticsSendLimit
                        }
                        sendingCycleSecond = AnalyticsImpl.analyticsSendCycleSeconds
                    }
                    sendingLog()
                }

                // Each tick schedules the next one when it ends, so the delay counts from the end
                // of a send and uses the failCount that send just updated.
                scheduleNext()
            },
            nextDelayMs(), TimeUnit.MILLISECONDS
        )
    }

    private fun sendingLog() {
        if (isSending.compareAndSet(false, true)) {
            if (isBlockLog) {
                RemoteLoggerV2.beginRemoteLoggerProcess()
            }

            val rt = Runtime.getRuntime()
            // This adds free heap to heap not yet allocated. For example, 1 MB free with max 256
            // MB and total 200 MB gives 1 + 56 = 57 MB.
            val freeMemory = (rt.freeMemory() + (rt.maxMemory() - rt.totalMemory())) / 1048576

            if (LIMIT_FREEMEM_SIZE > freeMemory) {
                Log.w("HIVE", String.format("Analytics Log Send Error : Limit Memory = %d MB, Free Memory = %d MB", LIMIT_FREEMEM_SIZE, freeMemory))

                isSending.set(false)

                if (isBlockLog) {
                    RemoteLoggerV2.endRemoteLoggerProcess()
                }

                return
            }

            val request = Protocol<AnalyticsLog>()
            request.setRetryNetwork(false)
            addLogHeader(request)

            val sendCount = if (maxSendLogCount < logPersister.getLogCount()) maxSendLogCount else logPersister.getLogCount()
            val logTransaction = logPersister.getLogTransaction(sendCount)

            // Each early exit clears isSending and ends the remote logger process, so a later tick
            // can send again.
            if (logTransaction.logs.isEmpty()) {
                isSending.set(false)

                if (isBlockLog) {
                    RemoteLoggerV2.endRemoteLoggerProcess()
                }

                return
            }

            val jsonArr = JSONArray()

            for(item in logTransaction.logs) {
                jsonArr.put(item)
            }

            if (jsonArr.length() == 0) {
                isSending.set(false)

                if (isBlockLog) {
                    RemoteLoggerV2.endRemoteLoggerProcess()
                }

                return
            }

            try {
                request.setParam(HiveKeys.KEY_logBody, jsonArr)
            } catch (e: Exception) {
                e.printStackTrace()
                isSending.set(false)

                if (isBlockLog) {
                    RemoteLoggerV2.endRemoteLoggerProcess()
                }

                return
            }

            currentSendingCount = jsonArr.length()
            request.setHeader("Accept", Request.ContentType.JSON.value)

            // The request runs on the scheduler thread, so the next tick waits for this call to
            // finish.
            val response = request.request()

            @Suppress("CAST_NEVER_SUCCEEDS")
            val analyticsLog = response as AnalyticsLog

            try {
                // Success resets the backoff. Failure returns the batch to the front of the deque
                // and raises failCount, which lengthens the next delay.
                if (analyticsLog.response.isSuccess) {
                    logTransaction.commit()
                    failCount = 0
                } else {
                    logTransaction.rollback()
                    ++failCount
                    Log.e("HIVE", "Analytics Log Send Error : " + analyticsLog.response)
                }
                currentSendingCount = 0
            } catch (e: Exception) {
                e.printStackTrace()
            }

            isSending.set(false)

            if (isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }
        }
    }

    fun setIsReadyToSending(readyFlag : Boolean) {
        // This flag is read on every tick, so it can turn sending on or off at any time.
        isReadyToSending = readyFlag
    }
}
