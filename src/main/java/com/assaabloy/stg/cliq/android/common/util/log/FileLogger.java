/*
 * Collects entries of DEBUG level or above from any thread in a queue and writes them to a
 * ring-buffer log file on a dedicated looper thread. prepare opens the file and starts that
 * thread, whose Handler is the only way work gets scheduled. Until the Handler exists, entries
 * stay queued and are flushed by the first write task posted afterwards. Mailing the file is
 * posted to the same Handler, so it runs in order with the writes.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.Validate;

public class FileLogger implements Logger.Listener {
    private static final LoggerData.Level LOGGING_LEVEL = LoggerData.Level.DEBUG;

    private static FileLogger instance = new FileLogger();

    private final Logger logger = new Logger(this, "FileLogger");
    private final AtomicBoolean needsPreparation = new AtomicBoolean(true);

    private final Queue<LoggerData> loggerDataQueue;
    private volatile Handler handler;
    private HandlerThread handlerThread;
    private LogFile logFile;
    private LogToFileRunnable logToFileRunnable;

    FileLogger(Queue<LoggerData> loggerDataQueue) {
        this.loggerDataQueue = loggerDataQueue;
    }

    private FileLogger() {
        // A concurrent queue, because any thread may add entries while the looper thread drains
        // them.
        this(new ConcurrentLinkedQueue<>());
    }

    public static FileLogger getInstance() {
        return instance;
    }

    public void prepare(String logName) {
        Validate.notNull(logName);

        // The flag is cleared before the file is opened, so only the first call attempts
        // preparation, whatever its name or outcome.
        if (needsPreparation.getAndSet(false)) {
            logger.debug("Preparing FileLogger");

            prepareLogFile(logName);

            logToFileRunnable = new LogToFileRunnable();
            prepareHandler();
        }
    }

    public void mailLogFile(Activity activity) {
        Validate.notNull(activity);

        handlerPostIfReady(new MailLogRunnable(activity, logFile));
    }

    @Override
    public void log(LoggerData loggerData) {
        Validate.notNull(loggerData);

        if (loggerData.isAtLeastLevel(LOGGING_LEVEL)) {
            // The entry is queued before the post, so the task always finds it. One run drains the
            // whole queue, so later runs that find it empty do nothing.
            loggerDataQueue.add(loggerData);
            handlerPostIfReady(logToFileRunnable);
        }
    }

    class LogToFileRunnable implements Runnable {
        @Override
        public void run() {
            try {
                LoggerData loggerData;
                while ((loggerData = loggerDataQueue.poll()) != null) {
                    logFile.writeLog(String.format("%s%n", LoggerDataFormatter.format(loggerData)));
                }
            } catch (IOException e) {
                throw new LoggerException("Unable to write log to file.", e);
            }
        }
    }

    private void prepareLogFile(String logName) {
        try {
            logFile = new LogFile(logName);
        } catch (IOException e) {
            throw new LoggerException(String.format("Could not create LogFile instance with path %s.", logName), e);
        }
    }

    private void prepareHandler() {
        handlerThread = new HandlerThread();
        handlerThread.start();
    }

    private void handlerPostIfReady(Runnable runnable) {
        // The volatile field is read once, so the null check and the post use the same Handler.
        Handler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.post(runnable);
        }
    }

    class HandlerThread extends Thread {
        private final AtomicBoolean donePreparing = new AtomicBoolean(false);

        @Override
        public void run() {
            // Looper.prepare must run before new Handler(), which binds to this thread's looper.
            // loop then blocks, running posted tasks one at a time.
            Looper.prepare();
            handler = new Handler();
            donePreparing.set(true);
            Looper.loop();
        }
    }
}
