/*
 * Queues purchase log requests, mirrors the queue into a property file so pending entries survive
 * a restart, and hands sending off to a worker. Construction loads any saved queue before the
 * first call; offer validates and enqueues, rewrites the file, then triggers the worker. Every
 * change to the queue and every file write happens under the taskQueue monitor, so the stored copy
 * follows the in-memory order.
 */
package com.galvivo.iapv4

import com.galvivo.Analytics
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import java.util.ArrayList
import java.util.LinkedList
import org.json.JSONObject

/**
 * IAP V4 Purchase Log Sender
 */

object IapV4LogSender {

    /**
     * Shared FIFO of pending requests; it is also the lock object for all queue and file access.
     */
    private val taskQueue = LinkedList<IapV4LogRequestData>()
    private val worker: IapV4LogWorker
    private val property: Property

    init {
        LoggerImpl.d("[IAPV4LogSender] create IAPV4LogSender")
        worker = IapV4LogWorker()
        property = Property("hiveiapv4log.dat")
        property.setPrefixFileName(false)
        // Restores saved entries before any offer can enqueue new ones.
        readFile()
    }

    fun offer(url: String, originalJson: String, analyticsRevenue: Analytics.AnalyticsRevenue? = null): Boolean {
        LoggerImpl.d("[IAPV4LogSender] offerTaskQueue url : $url")
        if (url.isBlank()) {
            LoggerImpl.w("[IAPV4LogSender] offerTaskQueue url is empty")
            return false
        }
        if (originalJson.isBlank()) {
            LoggerImpl.w("[IAPV4LogSender] offerTaskQueue originalJson is empty")
            return false
        }
        synchronized(taskQueue) {
            try {
                // Parsing only checks that the payload is a JSON object; a parse error returns
                // false with nothing queued, and the raw string, not the parsed copy, is what gets
                // stored.
                val json = JSONObject(originalJson)
                LoggerImpl.dL(
                    "[IAPV4LogSender] offerTaskQueue originalJson : \n${json.toString(4)}"
                )
                LoggerImpl.dR(
                    "[IAPV4LogSender] offerTaskQueue originalJson : \n"
                )
                taskQueue.offer(IapV4LogRequestData(url, originalJson, analyticsRevenue))
                writeFile()
            } catch (e: Exception) {
                return false
            }
        }
        // Called after the synchronized block ends, so the queue lock is not held while the worker
        // is triggered.
        doWork()
        return true
    }

    /**
     * Appends in list order and persists once for the whole batch.
     */
    internal fun offer(list: ArrayList<IapV4LogRequestData>) {
        LoggerImpl.d("[IAPV4LogSender] offer list")
        synchronized(taskQueue) {
            for (data in list) {
                taskQueue.offer(data)
            }
            writeFile()
        }
    }

    internal fun peek(): IapV4LogRequestData? {
        LoggerImpl.d("[IAPV4LogSender] peekTaskQueue")
        synchronized(taskQueue) {
            return taskQueue.peek()
        }
    }

    internal fun poll(): IapV4LogRequestData? {
        LoggerImpl.d("[IAPV4LogSender] pollTaskQueue")
        synchronized(taskQueue) {
            val data = taskQueue.poll()
            // Persists even when the queue was empty and nothing was removed.
            writeFile()
            return data
        }
    }

    private fun writeFile() {
        LoggerImpl.d("[IAPV4LogSender] writeFile")
        synchronized(taskQueue) {
            val str = Android.serialize(taskQueue)
            // A null or blank serialization leaves the previously stored value as it was.
            if (!str.isNullOrBlank()) {
                property.setValue("iapv4.purchase_log_data", str)
                property.writeProperties()
            }
        }
    }

    private fun readFile() {
        LoggerImpl.d("[IAPV4LogSender] readFile")
        val str = property.getValue("iapv4.purchase_log_data")
        if (str == null || str.isBlank()) {
            return
        }
        try {
            // Anything other than a LinkedList is ignored; an element of another type throws,
            // which the catch below reports with a stack trace.
            val logList = Android.deserialize(str) as? LinkedList<*> ?: return
            synchronized(taskQueue) {
                taskQueue.clear()
                for (data in logList) {
                    taskQueue.add(data as IapV4LogRequestData)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun doWork() {
        worker.work()
    }

    fun reset() {
        LoggerImpl.d("[IAPV4LogSender] reset")
        synchronized(taskQueue) {
            taskQueue.clear()
            property.deletePropertyFile()
        }
    }
}
