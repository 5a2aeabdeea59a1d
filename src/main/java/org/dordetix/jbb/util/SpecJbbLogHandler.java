package org.dordetix.jbb.util;

import java.io.PrintWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Log handler writing each loggable record to a writer and flushing it at once; safe for
 * concurrent loggers.
 */
public class SpecJbbLogHandler extends Handler {

    private final PrintWriter writer;

    public SpecJbbLogHandler(PrintWriter writer) {
        this.writer = writer;
        // SimpleFormatter by default; setFormatter can replace it.
        setFormatter(new SimpleFormatter());
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // A Handler must check level and filter itself in publish.
        if (!isLoggable(record)) {
            return;
        }
        writer.print(getFormatter().format(record));
        // Flushed per record, so output appears at once and is not held in a buffer on an abrupt
        // exit.
        writer.flush();
    }

    @Override
    public synchronized void flush() {
        writer.flush();
    }

    /**
     * Only flushes: the writer usually wraps System.err, which must stay open for output during
     * shutdown.
     */
    @Override
    public void close() {
        flush();
    }
}
