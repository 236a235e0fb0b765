/*
 * Holds one cast log record: time in Unix seconds, client IP and event type. Unknown marks
 * unrecognised names read back from the log.
 */
package com.galletor.webviewtest;

public class CastLogEntry {
    public enum CastEventType {
        Started,
        Stopped,
        TimedOut,
        Unknown
    }

    long unixDate;
    String clientIpAddress;
    CastEventType type;

    CastLogEntry(long unixDate, String clientIpAddress, CastEventType type) {
        this.unixDate = unixDate;
        this.clientIpAddress = clientIpAddress;
        this.type = type;
    }
}
