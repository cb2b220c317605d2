package com.ixnoria.context.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.ixnoria.context.core.AcxBroadcastReceiver;
import com.ixnoria.context.core.Constants;
import com.ixnoria.context.core.CoreFlags;
import com.ixnoria.context.core.Diagnostics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class manages reading/writing into the raw data storage and uploads its stored data to the backend.
 */
public class RawDataManager {

    static final String TAG = RawDataManager.class.getSimpleName();

    // manager lifecycle control
    private static volatile RawDataManager instance = null;

    /**
     * Creating the instance blocks the caller for up to 2 seconds while the worker thread starts.
     * Repeated calls keep the existing instance.
     */
    public synchronized static void start(Context context) {
        Preconditions.checkNotNull(context, "context");
        if (instance == null) {
            Logger2.debug(TAG, "[rawdata] start manager.");
            instance = new RawDataManager(context);
        } else {
            Logger2.debug(TAG, "[rawdata] start manager, already started.");
        }
    }

    public synchronized static void stop() {
        // Quitting the worker ends its loop, which closes the buffer and discards stored rows.
        if (instance != null) {
            Logger2.debug(TAG, "[rawdata] stop manager.");
            instance.stopThread();
            instance = null;
        } else {
            Logger2.debug(TAG, "[rawdata] stap manager, already stopped.");
        }
    }

    /**
     * Throws instead of returning null, so callers must call start() first.
     */
    public synchronized static RawDataManager getInstance() throws IllegalStateException {
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("The manager is not started yet.");
    }

    // every 100 rows are stored in one row in the database
    private static final int peekRowLimit = Constants.MAX_RAW_DATA_UPLOAD_SIZE / 100;

    // may only store up to 100 items in memory before writing to the db
    // flush to db every 30 minutes
    private final RawDataBuffer buffer;

    // use this for synchronization.
    private static final Object LOCK = new Object();

    // thread which does all upload work
    private WorkerThread workerThread;

    // status flag for upload. set to true if an upload failed
    private volatile boolean uploadFailed = false;

    // status flag for upload. a last attempted upload time
    private volatile long lastAttemptTime = 0;

    // status flag for upload. a last successful upload time
    private volatile long lastSuccessTime = 0;

    // status flag for upload. counts invalid response json from server
    private volatile int invalidJsonCount = 0;

    // app context
    private final Context context;

    // status flag for upload. tracks brodcast receiver registration state for on connection listening
    private boolean connectionReceiverRegistered = false;

    // location history data cache. for location attachment.
    private final LocationCache locationStore;

    // network connection state monitor
    private final ConnectivityMonitor connectivityMonitor;

    private UploadRequest repeatingRequest = null;
    private final AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    private RawDataManager(Context context) {
        Logger2.debug(TAG, "[rawdata] instantiate raw data manager.");
        Preconditions.assertNotNull(context, "context");
        this.context = context;
        // Allows up to 100 raw rows per database row and peekRowLimit database rows per batch,
        // with a time flush after 30 * 60 * 1000 = 1,800,000 ms.
        buffer = new RawDataBuffer(this.context, 100, peekRowLimit, 30 * 60 * 1000);
        locationStore = LocationCache.create();
        connectivityMonitor = ConnectivityMonitor.getInstance(context);
        Intent intent = new Intent(this.context, AcxBroadcastReceiver.class);
        intent.putExtra("com.ixnoria.sdk.extra.alarm_type", "rawdata_upload");
        // Request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent for setting and
        // cancelling the alarm. The extra tells the receiver which alarm fired.
        alarmIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        startThread();

        // sync blocking, wait for thread to be up and running
        try {
            synchronized (LOCK) {
                if (workerThread.isReady() == false) {
                    Logger2.debug(TAG, "[rawdata] waiting the thread to loop.");
                    // Waits at most 2 seconds for run() to create the handler. On timeout the
                    // constructor returns anyway, and a send that finds no handler returns false,
                    // which makes the caller restart the thread.
                    LOCK.wait(2000);
                } else {
                    Logger2.debug(TAG, "[rawdata] thread is running the loop.");
                }
            }
        } catch (InterruptedException e) {
            Logger2.warn(TAG, "[rawdata] WARNING, exception while waiting the thread to run: " + e.getMessage());
        }
    }

    private void startThread() {
        Logger2.debug(TAG, "[rawdata] start thread.");
        workerThread = new WorkerThread(this);
        workerThread.start();
    }

    private void restartIfDead(boolean status) {
        if (status == false) {
            Logger2.debug(TAG, String.format("[rawdata] WARNING, thread is dead, try to restart (state=%s).", workerThread.getState()));
            if (workerThread != null) {
                Logger2.debug(TAG, "[rawdata] WARNING, stoping the thread.");
                workerThread.replaced = true;
                workerThread.quit();
            }
            startThread();
        }
    }

    private void stopThread() {
        if (workerThread != null) {
            workerThread.quit();
        }
    }


    /**
     * Record raw data row to the buffer.
     */
    public synchronized void record(RawDataRow rawDataRow) {
        Preconditions.checkNotNull(rawDataRow, "rawDataRow");
        Logger2.debug(TAG, "[rawdata] record.");
        if (instance == null) {
            Logger2.debug(TAG, "[rawdata] WARNING, manager is closed, abort.");
        } else {
            // sendRecord() returns false when the handler is not built yet or its looper has quit.
            // restartIfDead() then replaces the thread, and this row is not sent again.
            boolean status = workerThread.sendRecord(rawDataRow);
            restartIfDead(status);
        }
    }


    private void storeRow(RawDataRow rawDataRow) {
        Preconditions.assertNotNull(rawDataRow, "rawDataRow");
        buffer.enqueue(rawDataRow);
        locationStore.put(rawDataRow);
    }

    /**
     * Uploads the stored raw data rows from the raw data database to the backend.

     * @param callerType indicating the part of the app which requested the upload
     */
    public synchronized void upload(CallerType callerType, boolean isBackendTriggered, boolean isRetryOn, UploadListener listener) {
        Preconditions.checkNotNull(callerType, "callerType");
        Logger2.debug(TAG, "[rawdata] upload: " + callerType.name());
        if (instance == null) {
            Logger2.debug(TAG, "[rawdata] WARNING, manager is closed, abort.");
        } else {
            boolean status = workerThread.sendUpload(callerType, isBackendTriggered, isRetryOn, listener);
            restartIfDead(status);
        }
    }

    private void uploadThrottled(CallerType callerType, boolean isBackendTriggered, boolean isRetryOn, UploadListener listener) {
        Preconditions.assertNotNull(callerType, "callerType");

        uploadFailed = false;
        long millisSinceLastAttempt = (System.currentTimeMillis() - lastAttemptTime);
        // lastAttemptTime is set on every pass of uploadLoop, retries included. A request arriving
        // within 1 second of any attempt is therefore dropped without calling its listener. The
        // field starts at 0, so the first request always runs.
        if ((millisSinceLastAttempt < 1 * 1000)) {
            Logger2.debug(TAG, String.format("[rawdata] attempted upload less than 1 second ago, abort. (%dms)",
                    millisSinceLastAttempt));
        } else {
            uploadLoop(callerType, isBackendTriggered, isRetryOn, listener);
            // The recorded events go up in the same cycle.
            EventManager events = EventManager.getInstance(context, Constants.EVENTS);
            events.requestFlush();
            events.requestUpload(Constants.EVENTS_PATH, null);
        }
    }


    private void uploadLoop(CallerType callerType, boolean isBackendTriggered, boolean isRetryOn, UploadListener listener) {
        Preconditions.assertNotNull(callerType, "callerType");
        int tryCount = 1;
        boolean isSuccess = false;

        // Each pass uploads one peeked batch and, after a success, goes on with the next. The loop
        // ends when the queue is empty, the network is unusable, or a non-JSON failure repeats.
        while (true) {
            lastAttemptTime = System.currentTimeMillis();

            // trying to upload and retrying if failed
            // 1) network conditions
            boolean isDataOn;
            if (CoreFlags.uploadOnlyOnWifi) {
                Logger2.debug(TAG, "[rawdata] upload only on WIFI connection.");
                isDataOn = NetworkUtils.isWifiConnected(context);
            } else {
                Logger2.debug(TAG, "[rawdata] upload on Mobile/WIFI connection.");
                isDataOn = NetworkUtils.isConnected(context);
            }

            Logger2.debug(TAG, "[rawdata] network connection => " + isDataOn);

            boolean isNetworkNotOk = false;
            if (isDataOn) {
                // A connection with no IP traffic counts as unusable, the same as no connection.
                boolean hasIpTraffic = NetworkUtils.hasIpTraffic(context);
                Logger2.debug(TAG, "[rawdata] IP traffic => " + hasIpTraffic);
                isNetworkNotOk = (!hasIpTraffic);
                if (!hasIpTraffic) {
                    Diagnostics.log(System.currentTimeMillis(), Diagnostics.DiagnosticsEvent.NPR, "no_ip_traffic");
                }
            } else {
                isNetworkNotOk = true;
                Diagnostics.log(System.currentTimeMillis(), Diagnostics.DiagnosticsEvent.NPR, "no_data_network");
            }

            if (isNetworkNotOk) {

                Logger2.debug(TAG, "[rawdata] network condition not appropriate, abort.");

                // A connectivity listener is kept only when retry is on and data is still pending.
                // It calls upload() again once a connection appears.
                if (isRetryOn) {
                    JSONArray jArr = buffer.peek();
                    if (jArr.length() > 0) {
                        Logger2.debug(TAG, "[rawdata] retry is requested, has data to send.");
                        registerConnectionReceiver();
                    } else {
                        Logger2.debug(TAG, "[rawdata] retry is requested, but no data to send.");
                    }
                }

                // Listener callbacks run on the worker thread, not on the thread that called
                // upload().
                if (listener != null) {
                    listener.onFailure();
                }

                break;
            }

            // 2) upload data
            JSONArray jArr = buffer.peek();
            if (jArr.length() <= 0) {

                Logger2.debug(TAG, "[rawdata] no more data to upload, finish.");

                // The connectivity listener is removed only here, when the queue is empty. After a
                // network failure it stays until a later upload drains everything.
                unregisterConnectionReceiver();

                if (listener != null) {
                    listener.onSuccess();
                }

                Diagnostics.log(System.currentTimeMillis(), Diagnostics.DiagnosticsEvent.NPR, "no_rawdata");

                break;
            }

            int jsonErrorCount = buffer.getJsonErrorCount();
            String connType = NetworkUtils.getNetworkType(context);
            boolean uploaded = UploadClient.upload(jArr, jsonErrorCount, isBackendTriggered, connType, callerType);
            if (uploaded) {
                isSuccess = true;
                Logger2.debug(TAG, "[rawdata] upload success.");
                lastSuccessTime = System.currentTimeMillis();

                // 3) if success, delete database rows
                buffer.deletePeekRows();
                invalidJsonCount = 0;
                tryCount = 1;

            } else {
                Logger2.debug(TAG, String.format("[rawdata] upload failure."));
                uploadFailed = true;

                // Error code 2 is the invalid-JSON case. The first time, the same batch is sent
                // again; the second time, the batch is deleted unsent. invalidJsonCount is a
                // field, reset only on success or on that delete, so it carries over between
                // upload() calls.
                if (UploadClient.getLastErrorCode() == UploadClient.ERROR_INVALID_JSON) {
                    invalidJsonCount++;
                    // if invalid json twice consecutively, discard current data and wait until next.
                    if (invalidJsonCount >= 2) {
                        Logger2.debug(TAG, "[rawdata] response with invalid json >= 2 times, delete rows.");
                        buffer.deletePeekRows();
                        invalidJsonCount = 0;
                    }
                    tryCount = 1;
                } else {
                    // if not json error, retry once
                    if (tryCount < 2) {
                        Logger2.debug(TAG, String.format("[rawdata] upload failed, retry (#tried=%d)", tryCount));
                        tryCount++;
                    } else {
                        Logger2.debug(TAG, String.format("[rawdata] upload failed > %d times, stop retying.", 2));
                        if (listener != null) listener.onFailure();
                        break;
                    }
                }
            }
        }

        Intent intent = new Intent("com.ixnoria.sdk.storage.rawdata.UPLOAD_RAWDATA_SUCCESS");
        // The broadcast is always sent, even on failure. result is "upload" only when at least one
        // batch went up and the request was backend triggered.
        if (isSuccess && isBackendTriggered) {
            Logger2.debug(TAG, "[rawdata] uploaded raw data, broadcast.");
            intent.putExtra("result", "upload");
        } else {
            intent.putExtra("result", "no_upload");
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    private void registerConnectionReceiver() {
        // Called only from uploadLoop, which runs on the worker thread.
        if (connectionReceiverRegistered == false) {
            Logger2.debug(TAG, "[rawdata] register on connection broadcast receiver.");
            connectionReceiverRegistered = true;
            connectivityMonitor.setListener(connectionListener);
        } else {
            Logger2.debug(TAG, "[rawdata] on connection broadcast receiver already registered, skip register.");
        }
    }

    private void unregisterConnectionReceiver() {
        if (connectionReceiverRegistered == true) {
            Logger2.debug(TAG, "[rawdata] unregister on connection broadcast receiver.");
            connectionReceiverRegistered = false;
            connectivityMonitor.removeListener();
        }
    }

    //In case of network failure a broadcast receiver is set to listen for restored connection so that a new upload can be attempted.
    /**
     * Event listener which upon connectivity is detected, initiate upload.
     */
    private final ConnectivityMonitor.ConnectionListener connectionListener =
            new ConnectivityMonitor.ConnectionListener() {
                @Override
                public void onConnected() {
                    Logger2.debug(TAG, "[rawdata] on connected, retry upload.");
                    // Runs the upload as backend triggered with retry on, so a further network
                    // failure registers this listener again.
                    upload(RawDataManager.CallerType.RETRY_ON_CONNECTION, true, true, null);
            }
        };


    public void scheduleRepeatingUpload(UploadRequest request) {
        Preconditions.checkNotNull(request, "request");
        // A request made while another is active is ignored; call cancelRepeatingUpload() first to
        // replace it.
        if (repeatingRequest == null) {
            Logger2.debug(TAG, "[rawdata][arrival] schedule repeating upload.");

            repeatingRequest = request;
            setRepeatingAlarm();
        } else {
            Logger2.debug(TAG, "[rawdata][arrival] schedule repeating upload, already in progress.");
        }
    }

    public void cancelRepeatingUpload() {
        if (repeatingRequest != null) {
            Logger2.debug(TAG, "[rawdata][arrival] cancel repeating upload.");
            cancelAlarm();
        } else {
            Logger2.debug(TAG, "[rawdata][arrival] cancel repeating upload, already not running.");
        }
    }

    private void setRepeatingAlarm() {
        Logger2.debug(TAG, "[rawdata][arrival] set alarm for repeating upload.");
        // ELAPSED_REALTIME_WAKEUP means the request's start and end times must use the
        // SystemClock.elapsedRealtime() base, as runRepeatingUpload() assumes.
        alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                repeatingRequest.getStartTime(),
                repeatingRequest.getInterval(),
                alarmIntent);
    }

    private void cancelAlarm() {
        Logger2.debug(TAG, "[rawdata][arrival] cancel alarm for repeating upload.");
        alarmManager.cancel(alarmIntent);
        repeatingRequest = null;
    }

    public void runRepeatingUpload() {
        if (repeatingRequest != null) {
            Logger2.debug(TAG, "[rawdata][arrival] run repeating upload task, upload raw data.");

            this.upload(
                    repeatingRequest.getCallerType(),
                    repeatingRequest.isBackendTriggered(),
                    repeatingRequest.isRetryOn(),
                    null
            );

            long next = SystemClock.elapsedRealtime() + repeatingRequest.getInterval();
            // Stops once the next firing would pass the end time. For example, with now at 9,000
            // ms, an interval of 2,000 and an end of 10,000, the next firing is 11,000, so this
            // run is the last.
            if (repeatingRequest.getEndTime() < next) {
                Logger2.debug(TAG, "[rawdata][arrival] time to finish the alarm for repeating upload.");
                cancelAlarm();
            }
        } else {
            Logger2.debug(TAG, "[rawdata][arrival] run repeating upload task, has no request, ignore.");
        }
    }

    private void flushBuffer() {
        buffer.flush();
    }

    /**
     * Returns the last attempt time, not the last success.
     */
    public synchronized long getLastUploadTime() {
        return lastAttemptTime;
    }

    public synchronized List<LocationRow> getLocationData(int durationInSeconds, boolean isGpsRequired) {
        return locationStore.get(durationInSeconds, isGpsRequired);
    }

    public synchronized void resizeLocationData() {
        Logger2.debug(TAG, "[rawdata] resize cached location data.");
        if (instance == null) {
            Logger2.debug(TAG, "[rawdata] manager is closed, abort.");
        } else {
            boolean status = workerThread.sendResizeLocationData();
            restartIfDead(status);
        }
    }

    /** Writes the rows held in memory to the database. */
    public synchronized void requestFlush() {
        if (instance != null) {
            restartIfDead(workerThread.sendEmpty(WorkerHandler.MSG_FLUSH_RAW_DATA));
        }
    }

    /** Deletes every stored row not yet uploaded. */
    public synchronized void requestClear() {
        if (instance != null) {
            restartIfDead(workerThread.sendEmpty(WorkerHandler.MSG_CLEAR_BUFFER));
        }
    }

    private void trimLocationData() {
        locationStore.trim();
    }

    private void clearBuffer() {
        buffer.clear();
    }

///////////////////////////////////////////////////////////////////////////////

    private static class RawDataBuffer {
        /**
         * Batches raw rows in memory and writes them into the database, packing up to
         * maxRowsPerDbRow raw rows into one database row. peek() and deletePeekRows() work on the
         * same batch, so a delete after a successful upload removes what was sent.
         */
        private final List<RawDataRow> rows;

        private final int maxRowsPerDbRow;  // max rows per database row
        private final int maxDbRowsPerPeek; // max database rows.
        private final long maxBufferTimeMillis;

        private final RawDataDatabase database;

        private int lastRowCount;
        private long lastFlushTime;
        // Whether the last peek() added the rows in memory, which deletePeekRows() then clears.
        private boolean memoryPeeked;

        public RawDataBuffer(Context context, int maxRawDataRowCountPerDatabaseRow,
                             int maxDatabaseRowCountPerPeek,
                             long maxBufferTimeInMillis) {
            database = new RawDataDatabase(context);
            rows = new ArrayList<RawDataRow>();
            maxRowsPerDbRow = maxRawDataRowCountPerDatabaseRow;
            maxDbRowsPerPeek = maxDatabaseRowCountPerPeek;
            maxBufferTimeMillis = maxBufferTimeInMillis;
            lastRowCount = countLastDbRow();
            lastFlushTime = System.currentTimeMillis();
        }

        private int countLastDbRow() {
            int rowNum = database.getRowCountOfLastRow();
            // A full last row is reported as 0 so the next flush inserts a new row instead of
            // growing the full one.
            if (rowNum >= maxRowsPerDbRow) {
                Logger2.debug(TAG, "[rawdata] getRawDataRowCountOfLastRow(): adjust to 0 to enforce insert row.");
                rowNum = 0;
            }
            return rowNum;
        }

        public void enqueue(RawDataRow rawDataRow) {

            rows.add(rawDataRow);
            int targetSize = (maxRowsPerDbRow - lastRowCount);
            // targetSize is the room left in the last database row. For example, with 40 rows
            // already stored there the buffer flushes at 60 rows; with a full or empty last row it
            // flushes at 100.
            if (rows.size() >= targetSize) {
                Logger2.debug(TAG, String.format("[rawdata] buffer.enqueue(): count=%d (%d), flush.", rows.size(), targetSize));
                boolean isSuccess = flush();
                if (isSuccess == false) {
                    // if failed, leave max amount of records in buffer.
                    Logger2.debug(TAG, "[rawdata] buffer.enqueue(): flush failed, adjust buffer size.");
                    // After a failed flush, drops the oldest rows so memory holds at most one
                    // database row's worth. The dropped rows are lost.
                    while (rows.size() > targetSize) {
                        rows.remove(0);
                        Logger2.debug(TAG, String.format("[rawdata] buffer.enqueue(): make space, drop first row (%d/%d)", rows.size(), targetSize));
                    }
                }
            } else {
                long time = System.currentTimeMillis() - lastFlushTime;
                // The 30 minute limit is checked only when a row arrives, so an idle buffer stays
                // in memory until the next enqueue or a flush message.
                if (maxBufferTimeMillis < time) {
                    Logger2.debug(TAG, String.format("[rawdata] buffer.enqueue(): count=%d, time=%ds (%ds), flush.", rows.size(), time / 1000, maxBufferTimeMillis / 1000));
                    flush();
                } else {
                    Logger2.debug(TAG, String.format("[rawdata] buffer.enqueue(): count=%d (%d) time=%ds (%ds)", rows.size(), targetSize, time / 1000, maxBufferTimeMillis / 1000));
                }
            }
        }

        public boolean flush() {
            lastRowCount = countLastDbRow();
            long count = rows.size();
            long rowId = -1;
            // A count of 0 means the last database row is full or absent, so a new row is started.
            // Otherwise the rows are appended to the partly filled last row.
            if (lastRowCount == 0) {
                rowId = database.insertRow(rows);
                Logger2.debug(TAG, String.format("[rawdata] buffer.flushToDatabase(): inserted rowId=%d", rowId));
                if (rowId < 0) {
                    count = 0;
                }
            } else {
                long updatedCount = database.updateLastRow(rows);
                Logger2.debug(TAG, String.format("[rawdata] buffer.flushToDatabase(): updated #rows=%d.", updatedCount));
                if (updatedCount <= 0) {
                    count = 0;
                }
            }

            // Set even when the write failed, so a time-based retry waits another full interval.
            lastFlushTime = System.currentTimeMillis();
            lastRowCount = countLastDbRow();
            Logger2.debug(TAG, String.format("[rawdata] buffer.flushToDatabase(): flushed %d rows.(flushTime=%d, lastRow=%d)", count, lastFlushTime, lastRowCount));

            boolean isSuccess = false;
            // count is the number of buffered rows, so an empty buffer also reports false.
            if (count > 0) {
                Logger2.debug(TAG, "[rawdata] buffer.flushToDatabase(): successful, clearing buffered data.");
                isSuccess = true;
                rows.clear();
            } else {
                Logger2.debug(TAG, "[rawdata] buffer.flushToDatabase(): failed, keep buffered data.");
            }

            return isSuccess;
        }

        public JSONArray peek() {

            JSONArray jArr = database.peek(maxDbRowsPerPeek);
            int databaseCount = jArr.length();
            int bufferCount = 0;

            // In-memory rows are added only when the database part is below a full upload of
            // maxRowsPerDbRow * maxDbRowsPerPeek raw rows. A row that fails to serialize is left
            // out of the batch but stays buffered.
            memoryPeeked = jArr.length() < (maxRowsPerDbRow * maxDbRowsPerPeek);
            if (memoryPeeked) {
                bufferCount = rows.size();
                for (RawDataRow row : rows) {
                    try {
                        jArr.put(row.toJson());
                    } catch (JSONException e) {
                        Logger2.debug(TAG, "[rawdata] buffer.peek(): error in serializing raw data to JSON.");
                    }
                }
            }

            Logger2.debug(TAG, String.format("[rawdata] buffer.peek(): #rows=%d (db=%d mem=%d).", jArr.length(), databaseCount, bufferCount));
            return jArr;
        }

        public int getJsonErrorCount() {
            int errorCount = database.getJsonErrorCountOnLastPeek();
            Logger2.debug(TAG, String.format("[rawdata] buffer.getJsonErrorCountOnLastPeek() #errors=%d", errorCount));
            return errorCount;
        }

        public void deletePeekRows() {
            long count = 0;

            int databaseCount = database.deleteRows(maxDbRowsPerPeek);
            int bufferCount = 0;
            lastRowCount = countLastDbRow();

            // Memory rows are cleared when peek() added them.
            if (memoryPeeked) {
                bufferCount = rows.size();
                rows.clear();
            }

            count = databaseCount + bufferCount;

            Logger2.debug(TAG, String.format("[rawdata] buffer.deletePeekRows(): #rows=%d (db=%d mem=%d).", count, databaseCount, bufferCount));
        }

        public void clear() {
            Logger2.debug(TAG, "[rawdata] buffer.clear(): clear all buffered data.");
            // Deletes every database row, not only the peeked ones, and resets the database. The
            // last-row count and flush clock start over.
            database.deleteAllRows();
            rows.clear();
            lastRowCount = countLastDbRow();
            lastFlushTime = System.currentTimeMillis();
            database.reset();
        }

        public void close() {
            Logger2.debug(TAG, "[rawdata] buffer.close(): clear and close db.");
            clear();
            database.close();
        }

    }

    // a thread runnable
    private static class WorkerThread extends Thread {
        /**
         * Thread running a Looper. Buffer writes, uploads and location trims are posted to it
         * through its handler and run one at a time.
         */
        private boolean ready = false;
        private WorkerHandler handler;
        private final RawDataManager manager;
        /** Set when a restart replaces this thread; the new one goes on with the buffer. */
        private volatile boolean replaced;

        public WorkerThread(RawDataManager mgr) {
            setName(WorkerThread.class.getSimpleName());
            manager = mgr;
            Logger2.debug(TAG, "[rawdata] thread.construct()");
        }

        public boolean isReady() {
            return ready;
        }

        @Override
        public void run() {
            // initiate a message loop
            Looper.prepare();

            // handles incoming messages while running the loop
            handler = new WorkerHandler(manager);

            // this is needed when the thread is ready to process the event
            synchronized (LOCK) {
                Logger2.debug(TAG, "[rawdata] thread.run()");
                // Notifies only after the handler exists, so a sender woken here finds a handler
                // to post to. ready is set under the lock, so a constructor that comes later does
                // not wait.
                ready = true;
                LOCK.notifyAll();
            }

            // start the message event loop
            // notify that the thread is ready.
            Logger2.debug(TAG, String.format("[event] thread.run(): starting to loop. (ID=%d name=%s)",
                    this.getId(), this.getName()));
            Looper.loop();
            // Runs once the looper quits, from stop() or a restart. On stop, close() clears the
            // buffer, which deletes every stored database row and drops the in-memory rows, so
            // unsent raw data does not survive a stop; a restart leaves it to the new thread.
            if (!replaced) {
                manager.buffer.close();
            }
        }

        public void quit() {
            Logger2.debug(TAG, "[rawdata] thread.quit()");
            if (handler != null && handler.getLooper() != null) {
                // Looper.quit() ends the loop without handling messages still queued, so records
                // or uploads posted before the quit are dropped.
                handler.getLooper().quit();
            }
        }

        public boolean sendRecord(RawDataRow rawDataRow) {
            boolean status = false;
            if (handler == null) {
                Logger2.debug(TAG, "[event] WARNING, handler is not constructed.");
            } else {
                Message msg = new Message();
                msg.what = WorkerHandler.MSG_STORE_RAW_DATA_ROW;
                msg.obj = rawDataRow;
                status = handler.sendMessage(msg);
            }
            return status;
        }

        public boolean sendUpload(CallerType callerType, boolean isBackendTriggered, boolean isRetryOn, UploadListener listener) {
            boolean status = false;
            if (handler == null) {
                Logger2.debug(TAG, "[event] WARNING, handler is not constructed.");
            } else {
                Message msg = new Message();
                msg.what = WorkerHandler.MSG_UPLOAD_RAW_DATA;

                UploadMessage uploadMessage = new UploadMessage();
                uploadMessage.callerType = callerType;
                uploadMessage.backendTriggered = isBackendTriggered;
                uploadMessage.retryOn = isRetryOn;
                uploadMessage.listener = listener;

                msg.obj = uploadMessage;

                status = handler.sendMessage(msg);
            }
            return status;
        }


        /** Posts MSG_FLUSH_RAW_DATA or MSG_CLEAR_BUFFER; false as for the other senders. */
        public boolean sendEmpty(int what) {
            return handler != null && handler.sendEmptyMessage(what);
        }

        public boolean sendResizeLocationData() {
            boolean status = false;
            if (handler == null) {
                Logger2.debug(TAG, "[event] WARNING, handler is not constructed.");
            } else {
                Message msg = new Message();
                msg.what = WorkerHandler.MSG_TRIM_LOCATION_DATA;
                status = handler.sendMessage(msg);
            }
            return status;
        }
    }

    // a message handler
    private static class WorkerHandler extends Handler {
        /**
         * Dispatches worker messages on the worker thread in the order they were posted.
         */
        private static final int MSG_STORE_RAW_DATA_ROW = 1;
        private static final int MSG_UPLOAD_RAW_DATA = 2;
        private static final int MSG_TRIM_LOCATION_DATA = 3;
        private static final int MSG_FLUSH_RAW_DATA = 4;
        private static final int MSG_CLEAR_BUFFER = 5;

        private final RawDataManager manager;

        public WorkerHandler(RawDataManager mgr) {
            manager = mgr;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STORE_RAW_DATA_ROW:
                    handleStoreRow(msg);
                    break;
                case MSG_UPLOAD_RAW_DATA:
                    handleUpload(msg);
                    break;
                case MSG_TRIM_LOCATION_DATA:
                    handleTrimLocationData(msg);
                    break;
                case MSG_FLUSH_RAW_DATA:
                    handleFlush(msg);
                    break;
                case MSG_CLEAR_BUFFER:
                    handleClear(msg);
                    break;
                default:
                    Logger2.debug(TAG, "[rawdata] WARNING, RawDataManagerThreadHandler: unknown message.");
            }
        }

        private void handleStoreRow(Message msg) {
            RawDataRow rawDataRow = (RawDataRow) msg.obj;
            manager.storeRow(rawDataRow);
        }

        private void handleUpload(Message msg) {
            UploadMessage uploadMessage = (UploadMessage) msg.obj;
            CallerType callerType = uploadMessage.callerType;
            boolean isBackendTriggered = uploadMessage.backendTriggered;
            boolean isRetryOn = uploadMessage.retryOn;
            UploadListener listener = uploadMessage.listener;
            manager.uploadThrottled(callerType, isBackendTriggered, isRetryOn, listener);
        }

        private void handleTrimLocationData(Message msg) {
            manager.trimLocationData();
        }

        private void handleFlush(Message msg) {
            manager.flushBuffer();
        }

        private void handleClear(Message msg) {
            manager.clearBuffer();
        }
    }

    // describes the caller type.
    public static enum CallerType {
        /**
         * The numeric values key the lookup table, so each must stay unique; a repeated value
         * replaces the earlier entry.
         */
        APPLICATION(1, "app"),
        PLACE_ARRIVAL(2, "arrive"),
        SERVICE_BOOT(3, "boot"),
        OTG(4, "otg"),
        PERIODIC_TIMER(5, "timer"),
        WIFI_CONNECT(6, "wifi"),
        RETRY_ON_CONNECTION(7, "retry"),
        SERVICE_RESTART(8, "restart");

        private final String description;
        private final int value;
        private static final SparseArray<CallerType> lookup = new SparseArray<CallerType>();

        static {
            for (CallerType state : values()) {
                lookup.append(state.getValue(), state);
            }
        }

        CallerType(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public String getDescription() {
            return this.description;
        }

        public int getValue() {
            return value;
        }
    }

    // use this when send message
    private static class UploadMessage {
        /**
         * Carries the upload arguments in Message.obj from the caller's thread to the worker
         * thread.
         */
        public CallerType callerType;
        public boolean backendTriggered;
        public boolean retryOn;
        public UploadListener listener;
    }
}
