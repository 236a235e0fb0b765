/*
 * Keeps an in-memory list of cast events mirrored in castlog.txt in the app's files directory, one
 * "seconds ip type" line per event. The constructor loads the existing file, append writes a new
 * line and then adds it to the list, and getEvents can filter by time. The context is held weakly;
 * if it has been collected, file reads and writes are skipped but the list still works.
 */
package com.galletor.webviewtest;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class CastLogger {
    private static final String CAST_LOG_FILENAME = "castlog.txt";

    /**
     * Held weakly so the logger does not keep an activity alive.
     */
    private WeakReference<Context> contextRef;
    private List<CastLogEntry> events;

    public List<CastLogEntry> getEvents() {
        return events;
    }

    List<CastLogEntry> getEvents(Date startDate, Date endDate) {
        List<CastLogEntry> filteredEntries = new ArrayList<>();

        for (CastLogEntry entry : events) {
            // Dates are converted from milliseconds to whole seconds by truncation, and both ends
            // are inclusive. Example: a start of 1500 ms becomes 1 s, so an entry at second 1 is
            // included.
            if ((entry.unixDate >= startDate.getTime() / 1000) && (entry.unixDate <= endDate.getTime() / 1000))
                filteredEntries.add(entry);
        }

        return filteredEntries;
    }

    CastLogger(Context ctx) {
        contextRef = new WeakReference<>(ctx);

        events = new ArrayList<>();

        try {
            // A missing file throws here. Entries parsed before any I/O failure are kept.
            readEventsFromFile();
        }
        catch (IOException ignored) {
            // Missing or unreadable log file: start with the events read so far.
        }
    }

    void append(String castIp, CastLogEntry.CastEventType eventType) throws IOException {
        long unixDate = System.currentTimeMillis() / 1000L;

        CastLogEntry newEntry = new CastLogEntry(unixDate, castIp, eventType);
        Log.d("TEOSCONNECT", String.format("CAST EVENT: %d %s %s",
                newEntry.unixDate,
                newEntry.clientIpAddress,
                newEntry.type.name()));

        // The file is written first, so if writing throws, the entry is not added to memory
        // either.
        appendEventToFile(newEntry);

        events.add(newEntry);
    }

    private void appendEventToFile(CastLogEntry entry) throws IOException {
        Context ctx = contextRef.get();

        if (ctx != null) {
            File logFile = new File(ctx.getFilesDir(), CAST_LOG_FILENAME);

            // Opened in append mode, so earlier lines are kept.
            FileOutputStream fos = new FileOutputStream(logFile, true);
            try {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));

                // Locale.ROOT keeps the digits ASCII, so Long.parseLong can read them back in
                // readEventsFromFile.
                writer.write(String.format(Locale.ROOT, "%d %s %s\n",
                        entry.unixDate,
                        entry.clientIpAddress,
                        entry.type.name()));

                // The BufferedWriter must be flushed before the stream is closed, or its buffered line
                // would be lost.
                writer.flush();
                fos.flush();
            } finally {
                // Closed even when writing fails.
                fos.close();
            }
        }
    }

    private void readEventsFromFile() throws IOException {
        Context ctx = contextRef.get();

        if (ctx != null) {
            FileInputStream fis = null;

            try {
                File logFile = new File(ctx.getFilesDir(), CAST_LOG_FILENAME);

                fis = new FileInputStream(logFile);

                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                String line;
                while ((line = reader.readLine()) != null) {
                    try {
                        // Fields are split on single spaces, which matches the format
                        // appendEventToFile writes.
                        long unixDate = Long.parseLong(line.split(" ")[0], 10);
                        String clientIpAddress = line.split(" ")[1];
                        CastLogEntry.CastEventType type = CastLogEntry.CastEventType.Unknown;

                        // Names other than the three below leave the type as Unknown, including a
                        // stored "Unknown".
                        switch (line.split(" ")[2]) {
                            case "Started":
                                type = CastLogEntry.CastEventType.Started;
                                break;
                            case "Stopped":
                                type = CastLogEntry.CastEventType.Stopped;
                                break;
                            case "TimedOut":
                                type = CastLogEntry.CastEventType.TimedOut;
                                break;
                        }

                        events.add(new CastLogEntry(unixDate, clientIpAddress, type));
                    }
                    catch (NumberFormatException | IndexOutOfBoundsException e) {
                        // Skip lines with a malformed timestamp or missing fields.
                        e.printStackTrace();
                    }
                }
            }
            finally {
                // The stream is closed even when reading fails partway.
                if (fis != null) {
                    fis.close();
                }
            }
        }
    }
}
