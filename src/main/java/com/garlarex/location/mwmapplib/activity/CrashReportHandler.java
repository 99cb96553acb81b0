/*
 * Records uncaught exceptions to a stack-trace file in a given directory, then hands them on to
 * whichever default handler was installed before it. The constructor captures that previous
 * handler, so an instance must be created before it is itself made the default. Each crash appends
 * a fixed marker line, then one entry made of a timestamp, the thread name and id when a thread is
 * given, and the full stack trace.
 */
package com.garlarex.location.mwmapplib.activity;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashReportHandler implements java.lang.Thread.UncaughtExceptionHandler {

    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy_hh-mm-ss", Locale.ENGLISH);
    private String logDirectory;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportHandler(final String logDirectory) {
        this.logDirectory = logDirectory;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Opens the file in append mode so entries accumulate across crashes; any failure, including a
     * missing directory, is printed and dropped so that logging cannot stop the call to the
     * previous handler.
     */
    private void appendToFile(final String data, final String fileName) {
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(logDirectory + "/" + fileName, true));
            try {
                bufferedWriter.write(data);
                bufferedWriter.flush();
            } finally {
                bufferedWriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String currentTimestamp() {
        return DATE_FORMAT.format(new Date());
    }

    @Override
    public void uncaughtException(Thread t, Throwable throwable) {
        try {
            appendToFile("Got an uncaught exception...\n", "MWMUnCaughtException.stacktrace");
            Writer sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter);
            throwable.printStackTrace(pWriter);
            String stackText = sWriter.toString();
            pWriter.close();
            if (stackText != null) {
                String timeStamp = currentTimestamp();
                if (null != t) {
                    timeStamp += " " + t.getName() + "-" + t.getId() + " ";
                }
                timeStamp += stackText + "\n";
                appendToFile(timeStamp, "MWMUnCaughtException.stacktrace");
            }
            // Writer.close declares IOException, and it is the only call here that does, which is
            // why the catch below exists.
            sWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Calling the default exception handler, for chaining
        defaultHandler.uncaughtException(t, throwable);
    }
}
