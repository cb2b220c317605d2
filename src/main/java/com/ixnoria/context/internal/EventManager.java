package com.ixnoria.context.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import com.ixnoria.context.core.CoreFlags;

/**
 * One manager per name. It owns an EventBuffer and a looper thread, and all buffer work (record,
 * upload, flush, clear) runs on that thread. EventBuffer therefore needs no locking of its own.
 */
public final class EventManager {

    static final String logTag = EventManager.class.getSimpleName();

    /**
     * should be unique, used as the thread name and to identify the database
     */
    private final String name;
    private final EventBuffer buffer;

    /** thread related */
    private LoopThread loopThread;

    private final Context context;

    /** Static section */
    private final static Map<String, EventManager> managersByName = new HashMap<String, EventManager>();
    /**
     * Shared by every manager. The constructor waits on it, and each LoopThread notifies it once
     * its handler exists.
     */
    private static final Object lock = new Object();

    /** upload result */
    private volatile long lastUploadSuccessTime = 0L;
    private volatile long lastUploadAttemptTime = 0L;

    /**
     * The first call for a name creates the manager and starts its thread. Later calls return that
     * same manager and ignore the context passed in.
     */
    public static synchronized EventManager getInstance(Context context, String name) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(name, "name");

        final String key = keyOf(name);
        if (!managersByName.containsKey(key)) {
            Logger2.d(logTag, "[event] get manager (create) : " + key);
            managersByName.put(key, new EventManager(context, name));
        } else {
            Logger2.d(logTag, "[event] get manager (get) : " + key);
        }

        return managersByName.get(key);
    }

    /**
     * The name is used unchanged, so keys are matched exactly, case included.
     */
    private static String keyOf(String name) {
        return name;
    }

    /**
     * The buffer is sized to 100 events per database row and 10 rows per peek. In-memory events
     * are flushed once 1000*60*30 = 1,800,000 ms (30 min) have passed, but that age is only
     * checked when an event is added.
     */
    private EventManager(Context context, String name) {
        Logger2.d(logTag, String.format("[event] instantiate event manager (name=%s)", name));

        Preconditions.requireNotNull(context, "context");
        Preconditions.requireNotNull(name, "name");

        this.context = context;
        this.name = name;

        // create the buffer
        buffer = new EventBuffer(this.context,
                this.name,
                100,
                10,
                1000L * 60 * 30);

        // the thread
        startThread();

        // wait for the loop thread get ready
        try {
            // Waits at most 2000 ms. If the thread has not notified by then, construction still
            // returns, and an early send() may find no handler and return false.
            synchronized (lock) {
                if (!loopThread.isRunning()) {
                    Logger2.d(logTag, "[event] waiting the thread to loop.");
                    lock.wait(2000);
                } else {
                    Logger2.d(logTag, "[event] thread is running the loop.");
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early. The manager is still returned and its handler may
            // not exist yet.
            Logger2.i(logTag, "[event] WARNING, exception while waiting the thread to run: " + e.getMessage());
        }
    }

    private void startThread() {
        Logger2.d(logTag, "[event] start thread: " + name);
        loopThread = new LoopThread(name, this);
        loopThread.start();
    }

    /**
     * Runs on the loop thread. The what codes are 1 record, 2 upload, 3 flush and 4 clear, and obj
     * must match the cast done for each code.
     */
    private static class ThreadHandler extends Handler {
        private final EventManager owner;

        public ThreadHandler(EventManager eventManager) {
            this.owner = eventManager;
        }

        @Override
        public void handleMessage(Message input) {
            final int code = input.what;
            switch (code) {
                case 1: // record
                    handleRecord(input);
                    break;
                case 2: // upload
                    handleUpload(input);
                    break;
                case 3: // flush
                    handleFlush(input);
                    break;
                case 4: // clear
                    handleClear(input);
                    break;
                default:
                    Logger2.d(logTag, "[event] WARNING, EventManagerThreadHandler: unknown message.");
                    break;
            }
        }

        private void handleRecord(Message input) {
            final Event event = (Event) input.obj;
            owner.enqueue(event);
        }

        private void handleUpload(Message input) {
            final UploadParams params = (UploadParams) input.obj;
            owner.upload(params.path, params.listener);
        }

        private void handleFlush(Message input) {
            owner.flush();
        }

        private void handleClear(Message input) {
            owner.clear();
        }
    }

    /**
     * Carries the arguments for a what=2 (upload) message.
     */
    private static class UploadParams {
        public String path;
        public UploadListener listener;
    }

    private static class LoopThread extends Thread {
        private boolean running = false;
        private final EventManager owner;

        private volatile ThreadHandler handler;
        /** Set when a restart replaces this thread; the new one goes on with the buffer. */
        private volatile boolean replaced;

        public LoopThread(String name, EventManager manager) {
            Preconditions.checkNotNull(name, "name");
            Preconditions.checkNotNull(manager, "eventManager");

            this.setName(name);
            this.owner = manager;

            Logger2.d(logTag, "[event] thread.construct()");
        }

        public boolean isRunning() {
            return this.running;
        }

        @Override
        public void run() {
            Looper.prepare();
            // Created after Looper.prepare() so the Handler binds to this thread's looper. A
            // Handler built on a thread without a looper throws.
            handler = new ThreadHandler(owner);

            // notify the constructor, then construct can return. running is set under the lock,
            // so a constructor that comes later does not wait.
            synchronized (lock) {
                Logger2.d(logTag, "[event] thread.run() notifying.");
                running = true;
                lock.notifyAll();
            }

            Logger2.d(logTag, String.format("[event] thread.run(): starting to loop. (ID=%d name=%s)", getId(), getName()));
            Looper.loop();
            // Reached only after the looper quits. A thread replaced by a restart leaves the
            // buffer to the new one; close() deletes every buffered and stored event.
            if (!replaced) {
                owner.buffer.close();
            }
        }

        /**
         * Looper.quit() discards messages still pending, so queued events are lost.
         */
        public void quit() {
            Logger2.d(logTag, "[event] thread.quit()");
            if (handler != null && handler.getLooper() != null)
                handler.getLooper().quit();
        }

        /**
         * Returns false when the handler is not built yet or sendMessage() refuses the message,
         * for example after the looper quit. record() treats false as a dead thread.
         */
        public boolean send(Event event) {
            Preconditions.checkNotNull(event, "event");
            boolean status = true;

            if (handler == null) {
                Logger2.d(logTag, "[event] WARNING, handler is not constructed.");
                status = false;
            } else {
                final Message msg = new Message();
                msg.what = 1;
                msg.obj = event;
                status = handler.sendMessage(msg);
            }

            return status;
        }

        /** Posts an upload (2), flush (3) or clear (4) message; false as for send(). */
        public boolean send(int what, Object obj) {
            return handler != null && handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }

    /**
     * On failure the old thread is stopped and a new one started; the failed event is not re-sent.
     * startThread() does not wait for the new handler, so the next record can fail and restart
     * again.
     */
    private void handleRecordResult(boolean status) {
        if (!status) {
            Logger2.d(logTag, String.format("[event] WARNING, message failed, try to restart (state=%s).", loopThread.getState()));
            if (loopThread != null) {
                Logger2.d(logTag, "[event] WARNING, stoping the thread.");
                loopThread.replaced = true;
                loopThread.quit();
            }

            startThread();
        }
    }

    /**
     * Synchronized so concurrent callers do not swap loopThread under each other during a restart.
     */
    public synchronized void record(Event event) {
        Logger2.d(logTag, "[event] record.");
        Preconditions.checkNotNull(event, "event");
        boolean status = loopThread.send(event);
        handleRecordResult(status);
    }

    /** Uploads the recorded events to uriOrPath, relative to the service's v1 URL. */
    public synchronized void requestUpload(String uriOrPath, UploadListener listener) {
        final UploadParams params = new UploadParams();
        params.path = uriOrPath;
        params.listener = listener;
        handleRecordResult(loopThread.send(2, params));
    }

    /** Writes the events held in memory to the database. */
    public synchronized void requestFlush() {
        handleRecordResult(loopThread.send(3, null));
    }

    /** Deletes every recorded event not yet uploaded. */
    public synchronized void requestClear() {
        handleRecordResult(loopThread.send(4, null));
    }

    /** called in thread */
    private void enqueue(Event event) {
        Preconditions.requireNotNull(event, "event");
        buffer.add(event);
    }

    /** called in thread */
    private void upload(String uriOrPath, UploadListener listener) {

        boolean status = false;
        boolean abortFailed = false;
        int tried = 1;
        while (true) {

            boolean networkAppropriate = true;

            boolean isNetworkConnected = false;

            // check connection
            if (CoreFlags.wifiOnly) {
                Logger2.d(logTag, "[event] check WIFI connection.");
                isNetworkConnected = NetworkUtils.isWifiConnected(context);
            } else {
                Logger2.d(logTag, "[event] check Mobile/WIFI connection.");
                isNetworkConnected = NetworkUtils.isConnected(context);
            }
            Logger2.d(logTag, "[event] network connection => " + isNetworkConnected);

            networkAppropriate = isNetworkConnected;

            // check IP traffic, the wifi may be not good for IP traffic
            if (isNetworkConnected) {
                boolean hasIpTraffic = NetworkUtils.hasIpTraffic(context);
                Logger2.d(logTag, "[event] IP traffic => " + hasIpTraffic);

                if (!hasIpTraffic) {
                    networkAppropriate = false;
                }
            }

            // Without a usable network (Wi-Fi only when CoreFlags.wifiOnly), nothing is peeked and
            // the data stays buffered.
            if (!networkAppropriate) {
                Logger2.d(logTag, "[event] network not appropriate, abort.");
                break;
            }

            // peek the data and see if there are more data in the buffer
            JSONArray rows = buffer.peek();
            // An empty peek is the only path that reports success.
            if (rows.length() <= 0) {
                Logger2.d(logTag, "[event] no more data to upload, finish.");
                status = true;
                break;
            }

            lastUploadAttemptTime = System.currentTimeMillis();
            final boolean uploadSuccess = Uploader.upload(uriOrPath, rows);
            if (uploadSuccess) {
                Logger2.d(logTag, "[event] upload success.");
                lastUploadSuccessTime = System.currentTimeMillis();
                // Deleting right after success keeps the next peek from returning the same batch.
                buffer.deletePeekRows();
                tried = 1;
                continue;
            }

            // upload failed, retry
            if (!uploadSuccess && tried >= 2 /** retry times */) {
                Logger2.d(logTag, String.format("[event] upload failed, failed > %d times, stop.", 2));
                abortFailed = true;
                break;
            }

            Logger2.d(logTag, String.format("[event] upload failed, retry (#tried=%d)", tried));
            tried++;
        }

        // callback
        if (listener != null) {
            if ((status && !abortFailed))
                listener.onSuccess();
            else
                listener.onFailure();
        }
    }

    /** called in thread */
    private void flush() {
        buffer.flush();
    }

    /** called in thread */
    private void clear() {
        buffer.clear();
    }

    /** The thread buffer */
    private static class EventBuffer {

        /**
         * Events wait in memory until the room left in the last database row is used up or they
         * get too old. They are then written as one row, either a new row or appended to the last
         * one.
         */
        private final EventDatabase database;
        private final List<Event> events;

        private final int maxEventsPerRow;
        private final int maxRowsPerPeek;
        private final long maxBufferTimeMillis;

        /**
         * Number of events in the last database row, or 0 when the next flush must insert a new
         * row.
         */
        private int lastRowCount;
        private long lastFlushTimeMillis;
        /** Whether the last peek() added the events in memory, which deletePeekRows() then clears. */
        private boolean memoryPeeked;

        public EventBuffer(
                Context context,
                String name,
                int maxEventsPerDatabaseRow,
                int maxDatabaseRowCountPerPeek,
                long maxMemoryBufferTimeInMillis) {
            database = new EventDatabase(context, name);
            events = new ArrayList<Event>();

            maxEventsPerRow = maxEventsPerDatabaseRow;
            maxRowsPerPeek = maxDatabaseRowCountPerPeek;
            maxBufferTimeMillis = maxMemoryBufferTimeInMillis;

            lastRowCount = queryLastRowCount();
            lastFlushTimeMillis = System.currentTimeMillis();
        }

        /**
         * A full row is reported as 0, so the next flush inserts instead of overfilling it.
         */
        private int queryLastRowCount() {
            int lastRowCount = database.getEventCountOfLastRow();

            // we need to create a new row when it's already full
            if (lastRowCount >= maxEventsPerRow) {
                Logger2.d(logTag, "[event] getEventCountOfLastRow(): adjust to 0 to force insert row.");
                return 0;
            }

            return lastRowCount;
        }

        /**************** For Writing **********************/

        public void add(Event event) {
            // enqueue to internal buffer.
            events.add(event);

            // Room left in the last row. With 40 of 100 used, a flush happens when memory reaches
            // 60 events.
            final int nextRowMaxCount = maxEventsPerRow - lastRowCount;
            boolean isFlushSuccessful;

            // check the event count in buffer
            if (events.size() >= nextRowMaxCount) {
                Logger2.d(logTag, String.format("[event] buffer.enqueue(): count=%d (%d), flush.",
                        events.size(),
                        nextRowMaxCount));

                // NOTE: it will update the 'lastRowCount'
                isFlushSuccessful = flush();

                // update (drop) accordingly
                if (!isFlushSuccessful) {
                    // On a failed write only the newest nextRowMaxCount events are kept, and the
                    // oldest are dropped first.
                    Logger2.d(logTag, "[event] buffer.enqueue(): flush failed, adjust buffer size.");
                    while (events.size() > nextRowMaxCount) {
                        events.remove(0);
                        Logger2.d(logTag, String.format("[event] buffer.enqueue(): make space, drop first row. (%d/%d)",
                                events.size(), nextRowMaxCount));
                    }
                }

                return;
            } else {
                // check the last flush time

                final long timeDiffInMillis = System.currentTimeMillis() - lastFlushTimeMillis;
                // The flush result is ignored here; on failure the events just stay in memory.
                if (maxBufferTimeMillis < timeDiffInMillis) {
                    Logger2.d(logTag, String.format("[event] buffer.enqueue(): count=%d, time=%ds (%ds), flush.",
                            events.size(),
                            timeDiffInMillis / 1000, maxBufferTimeMillis / 1000));

                    flush();
                } else {
                    // else enqueue & take no action
                    Logger2.d(logTag, String.format("[event] buffer.enqueue(): count=%d (%d) time=%ds (%ds)",
                            events.size(),
                            nextRowMaxCount,
                            timeDiffInMillis / 1000,
                            maxBufferTimeMillis / 1000));
                }
            }
        } // end of enqueue

        /**
         * Returns true only when the database reports an inserted row id or at least one updated
         * row. With no buffered events it reports false. Events are kept in memory on failure.
         */
        public boolean flush() {
            // a last-row count of 0 means a new row has to be inserted,
            // otherwise the last row is updated.
            lastRowCount = queryLastRowCount();

            int countFlushedRows = events.size();

            if (lastRowCount == 0) {
                // need insert brand new row
                long rowId = database.insert(events);
                Logger2.d(logTag, String.format("[event] buffer.flushToDatabase(): inserted rowId=%d", rowId));
                if (rowId < 0) {
                    countFlushedRows = 0;
                }
            } else {
                // append to the last row
                long countUpdatedRows = database.appendToLastRow(events);
                Logger2.d(logTag, String.format("[event] buffer.flushToDatabase(): updated #rows=%d.", countUpdatedRows));
                if (countUpdatedRows <= 0) {
                    countFlushedRows = 0;
                }
            }

            // record last flush time
            lastFlushTimeMillis = System.currentTimeMillis();

            // get the new last-row status
            lastRowCount = queryLastRowCount();

            Logger2.d(logTag, String.format("[event] buffer.flushToDatabase(): flushed %d rows.(flushTime=%d, lastRow=%d)",
                    countFlushedRows,
                    lastFlushTimeMillis,
                    lastRowCount));

            // clear the in-memory buffer if needed
            boolean isFlushSuccessful = true;
            if (countFlushedRows > 0) {
                Logger2.d(logTag, "[event] buffer.flushToDatabase(): successful, clearing buffered data.");
                events.clear();
            } else {
                Logger2.d(logTag, "[event] buffer.flushToDatabase(): failed, keeping buffered data.");
                isFlushSuccessful = false;
            }

            return isFlushSuccessful;
        } // end of flush

        /**************** For Reading **********************/

        public JSONArray peek() {
            // Returns up to maxRowsPerPeek database rows, possibly followed by in-memory events.
            // Events whose JSON fails to build are skipped.
            final JSONArray result = database.getFirstRowsJsonArray(maxRowsPerPeek);
            final int countDbRows = result.length();
            int countMemRows = 0;

            // check if buffer in memory has enough row
            memoryPeeked = result.length() < maxEventsPerRow * maxRowsPerPeek;
            if (memoryPeeked) {
                // append buffered log to JSON
                countMemRows = events.size();
                for (Event event : events) {
                    try {
                        result.put(event.toJson());
                    } catch (JSONException e) {
                        Logger2.d(logTag, "[event] buffer.peek(): error in serializing raw data to JSON.");
                    }
                }
            }

            Logger2.d(logTag, String.format("[rawdata] buffer.peek(): #rows=%d (db=%d mem=%d).",
                    result.length(), countDbRows, countMemRows));
            return result;
        }

        /**
         * This method is supposed to be called right after a successful
         * upload of the peeked data, it pairs with peek().
         */
        public void deletePeekRows() {
            // Must follow a successful upload of peek() data. If peek() added the in-memory
            // events, they are cleared as well.
            final int countDbRows = database.deleteFirstRows(maxRowsPerPeek);
            int countMemRows = 0;
            lastRowCount = queryLastRowCount(); // necessary

            if (memoryPeeked) {
                // clear buffered messages
                countMemRows = events.size();
                events.clear();
            }

            Logger2.d(logTag, String.format("[event] buffer.deletePeekRows(): #rows=%d (db=%d mem=%d).",
                    countDbRows + countMemRows, countDbRows, countMemRows));
        }

        // Events database maintenance
        public void clear() {
            Logger2.d(logTag, "[event] buffer.clear(): clear all buffered data.");
            database.deleteAll();
            events.clear();
            lastRowCount = queryLastRowCount(); // necessary
            lastFlushTimeMillis = System.currentTimeMillis();
            database.reset();
        }

        /**
         * Called when the loop thread ends. All data is dropped before the database closes.
         */
        public void close() {
            Logger2.d(logTag, "[event] buffer.close(): clear and close db.");

            // clear buffered data, close database.
            clear();
            database.close();
        }
    } // end of EventBuffer
}
