/*
 * Keeps analytics log entries in an in-memory deque, writes them out to files in a folder under
 * app storage, reads them back, and hands them out in batches through transactions. saveLogFile
 * writes the whole deque as one JSON array, optionally AES-encrypted with a key derived from the
 * file name, and clears the deque only if the write succeeds. loadLogFile reads the oldest files
 * back into the deque and deletes each file it parsed. getLogTransaction pops a batch that the
 * caller later commits or rolls back. Most methods are synchronized on the persister, so they
 * share one lock over the deque and the transaction map.
 */
package com.galvivo.analytics

import android.text.format.Time
import android.util.Log
import com.galvivo.base.Crypto
import com.galvivo.core.Crypto.HashType
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.ui.Resource
import java.io.File
import java.util.Deque
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONObject

/**
 * logPath serves as the folder under filesDir and is also joined directly to file names, so it
 * must end with a path separator for saved files to land inside that folder.
 */
class AnalyticsLogPersisterV2(logPath: String) {
    /**
     * Caps how many saved files one loadLogFile call reads.
     */
    private val LOG_MAX_COUNT = 1000
    var logPath: String = ""
    var logDeque: Deque<JSONObject> = LinkedList()
    @Volatile private var tickCounter = 0
    /**
     * Open transactions keyed by their generated name; getLogTransaction adds an entry and commit
     * or rollback removes it.
     */
    internal var transactions = hashMapOf<String, Any>()

    init {
        this.logPath = logPath

        val context = HiveCoreInitializer.initContext
        val logFolder = File(context.filesDir, this.logPath)

        // The folder is created at construction so later writes and listings find it.
        if (!logFolder.exists()) {
            logFolder.mkdirs()
        }
    }

    /**
     * A batch of logs taken out of the persister. Commit only drops the key, so those logs are
     * gone for good, while rollback restores them.
     */
    inner class HiveLogTransaction(private val mLogPersister: AnalyticsLogPersisterV2, internal var key: String) {
        var logs: Deque<JSONObject> = LinkedList()

        fun setLogDeque(argDeque: Deque<JSONObject>) {
            this.logs = argDeque
        }

        /**
         * Puts the taken logs back at the front of the persister's deque in their order, so they
         * are sent again before newer logs, and ends the transaction.
         */
        fun rollback() {
            // Iterating backwards while adding at the front keeps the order: for logs A, B, C it
            // pushes C, then B, then A, leaving A, B, C at the head.
            for (log in logs.descendingIterator()) {
                mLogPersister.pushFrontLogs(log)
            }
            mLogPersister.removeTransaction(key)
        }

        fun commit() {
            mLogPersister.removeTransaction(key)
        }
    }

    @Synchronized
    fun deleteLogFile(filePath: String): Boolean {
        val context = HiveCoreInitializer.initContext

        // Returns false when the file is absent, otherwise the result of File.delete.
        return if (Resource.isExistFile(context, filePath)) {
            val logFile = File(context.filesDir, filePath)
            logFile.delete()
        } else
            false
    }

    /**
     * File name : current time in millis followed by a counter (0-99)
     */
    @Synchronized
    fun generateLogFileName(): String {
        val tickTime = Time()
        tickTime.setToNow()

        val rawTime = tickTime.toMillis(false)
        // The counter is shared by file names and transaction keys, so two names made in the same
        // millisecond still differ. From 99 it rises to 100, resets to 0, and 0 is appended, so
        // suffixes cycle 1 to 99, then 0.
        val calcTickCounter = ++tickCounter

        if (calcTickCounter > 99)
            tickCounter = 0

        return rawTime.toString() + tickCounter
    }

    @Synchronized
    fun getLogCount(): Int {
        return logDeque.size
    }

    @Synchronized
    fun getLogTransaction(maxLog: Int): HiveLogTransaction {
        val transactionKey = generateLogFileName()
        val transaction = this.HiveLogTransaction(this, transactionKey)

        transactions[transactionKey] = transaction

        val transactionLogs = LinkedList<JSONObject>()
        // Takes the smaller of maxLog and the deque size. popLogs returns null only on an empty
        // deque, and null entries are skipped.
        val maxCount = if (maxLog < getLogCount()) maxLog else getLogCount()

        for (i in 0 until maxCount) {
            popLogs()?.let {
                transactionLogs.add(it)
            }
        }

        transaction.setLogDeque(transactionLogs)

        return transaction
    }

    /**
     * @return : A-Z sorting
     */
    fun getSavedLogFileList(maxCount: Int): Array<String> {
        val context = HiveCoreInitializer.initContext
        val logFolder = File(context.filesDir, logPath)

        if (!logFolder.exists()) {
            return arrayOf()
        } else {
            logFolder.list()?.let {
                it.sort()

                if (it.size > maxCount) {
                    return it.copyOfRange(0, maxCount)
                } else {
                    return it
                }
            } ?: run { return arrayOf() }
        }
    }

    @Synchronized
    fun loadLogFile(isCrypt: Boolean) {
        Log.w("ANALYTICSLOG", " loadLogFile Called ")
        val logFileList = getSavedLogFileList(LOG_MAX_COUNT)

        for(fileName in logFileList) {
            val savePath = logPath + fileName
            val context = HiveCoreInitializer.initContext

            // Loading stops at the first listed name that Resource.isExistFile does not find.
            if (Resource.isExistFile(context, savePath)) {
                try {
                    val fileData = Resource.readFile(File(context.filesDir, savePath)) ?: return
                    var stringData = String(fileData)

                    if (isCrypt) {
                        val hashType = HashType.MD5
                        // The key is the MD5 hash of the file name, the same one saveLogFile used,
                        // so a saved file cannot be decrypted after it is renamed.
                        stringData = Crypto.decryptAES(hashType, Crypto.createHash(hashType, fileName.toByteArray()), stringData)
                    }

                    val jsonData = JSONArray(stringData)

                    for(i in 0 until jsonData.length()) {
                        // Loaded entries go to the back, after the logs already in memory.
                        logDeque.add(jsonData.getJSONObject(i))
                    }

                    // The file is deleted only after all of its entries are added. A decrypt or
                    // parse error goes to the catch, keeps the file on disk, and moves on to the
                    // next file.
                    deleteLogFile(savePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                break
            }
        }
    }

    @Synchronized
    fun popLogs() : JSONObject? {
        return try {
            // LinkedList.pop throws on an empty deque, and that is turned into null here.
            logDeque.pop()
        } catch (e : Exception) {
            null
        }
    }

    @Synchronized
    fun pushBackLogs(jsonLogData: JSONObject) : Boolean {
        logDeque.addLast(jsonLogData)
        return true
    }

    @Synchronized
    fun pushFrontLogs(jsonLogData: JSONObject) : Boolean {
        logDeque.addFirst(jsonLogData)
        return true
    }

    @Synchronized
    fun removeTransaction(transactionId: String) {
        transactions.remove(transactionId)
    }

    @Synchronized
    fun saveLogFile(isCrypt: Boolean) : Boolean {
        val fileName = generateLogFileName()
        val context = HiveCoreInitializer.initContext
        val savePath = logPath + fileName

        var isSuccess : Boolean

        try {
            // An empty deque still produces a file holding an empty array.
            val jsonArr = JSONArray(logDeque).toString()

            val logStringData =
                if (isCrypt) {
                    val hashType = HashType.MD5
                    Crypto.encryptAES(hashType, Crypto.createHash(hashType, fileName.toByteArray()), jsonArr)
                } else {
                    jsonArr
                }

            val logFile = File(context.filesDir, savePath)
            Resource.writeFile(logFile, logStringData)
            isSuccess = true
        } catch (e: Exception) {
            e.printStackTrace()
            isSuccess = false
        }

        // If the write fails, the logs stay in memory for a later save.
        if (isSuccess) {
            logDeque.clear()
        }

        return isSuccess
    }
}
