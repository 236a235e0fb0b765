package com.galletor.webviewtest;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Copies one input stream into a pipe that can be reconnected; while nothing is connected, the
 * input is still read and dropped so the source keeps flowing.
 */
class InputStreamForwarder {
    private InputStream source;
    private PipedOutputStream sourceThrough;
    private PipedInputStream sink = null; // We can't create it from parent PipedOutputStream, because that might change
    private StreamForwarder forwardingTask;
    private volatile boolean isConnected = false;
    private volatile boolean inputBroken = false;

    private static final String TAG = "TEOSLOGGING";

    InputStreamForwarder(InputStream source) {
        this.source = source;
        this.sourceThrough = new PipedOutputStream();
        // sink is intentionally not yet connected, wait until we have an output
    }

    boolean canConnect() {
        return !isConnected && !inputBroken;
    }

    long lastTimeDataReceived = -1;

    /**
     * Throws if a sink is already attached or the input has ended. Each call builds a new pipe, so
     * a sink returned earlier is no longer fed.
     */
    InputStream connect() throws IOException{
        if(!canConnect()) {
            throw new IOException();
        }
        this.sourceThrough = new PipedOutputStream(); // (Re)create the source through stream for connection
        this.sink = new PipedInputStream();

        this.sourceThrough.connect(sink); // Connect the one that will finally be returned to the next one
        // Set once the pipe is connected, so a live forwarder switches from dropping to writing on
        // its next loop.
        isConnected = true; // Enable flag so that forwarding of data is started or continued

        // A thread ends only when the input ends or fails or is interrupted; reconnecting to a live thread
        // reuses it and keeps the source read position.
        if(forwardingTask == null || !forwardingTask.isAlive()) { // Start task if it has never been started or stopped
            forwardingTask = new StreamForwarder();
            forwardingTask.start();
        }

        return sink;
    }

    private class StreamForwarder extends Thread{
        @Override
        public void run() {
            Log.d(TAG, "InputStreamForwarder starting");
            boolean broken = false;
            try {
                final byte[] buffer = new byte[4 * 1024];
                int read;
                // Reads block, so the interrupt is only noticed between reads.
                while (!Thread.interrupted()) {
                    if (isConnected) {
                        if(broken) {
                            broken = false;
                            Log.d(TAG, "InputStreamForwarder output reconnected, continuing to forward");
                        }
                        read = source.read(buffer, 0, buffer.length);
                        try {
                            if (read > 0) {
                                // Stored as elapsedRealtime milliseconds; it is also updated while
                                // dropping, so it tracks input activity rather than delivery.
                                lastTimeDataReceived = SystemClock.elapsedRealtime();
                                sourceThrough.write(buffer, 0, read);
                            } else if (read == -1) {
                                inputBroken = true;
                                sourceThrough.close();
                                sink.close();
                                break;
                            }
                        } catch (IOException e) {
                            isConnected = false;
                            sourceThrough.close();
                            sink.close();
                            broken = true;
                            Log.d(TAG, "InputStreamForwarder output broken, starting to drop");
                        } catch (IndexOutOfBoundsException e) {
                            isConnected = false;
                            sourceThrough.close();
                            sink.close();
                            broken = true;
                            Log.d(TAG, "InputStreamForwarder output broken, starting to drop (IndexOutOfBoundsException)");
                        }
                    } else {
                        // No output connected: drop incoming data. skip gives 0 at the end of the input.
                        if (source.skip(1024) == 0 && source.read() == -1) {
                            inputBroken = true;
                            break;
                        }
                        lastTimeDataReceived = SystemClock.elapsedRealtime();
                    }
                }
            } catch (IOException e) {
                inputBroken = true;
                try {
                    // Close all streams for cleanliness
                    sourceThrough.close();
                    sink.close();
                } catch (Exception ignored) {}
                Log.d(TAG, "InputStreamForwarder input broken (IOException)");
            }
        }
    }
}
