/*
 * Stand-in for the pairing dongle. Pairing side: listens on 127.0.0.1:9005 for the app's messages
 * (4 leading bytes, 4-byte big-endian length = payload + 4, 4 command bytes, payload): the init
 * message, then the credentials message 0x00A90001 "SSID##passphrase", which it parses, prints and
 * keeps. Firmware side (when given the app's host): its firmware is an image whose first line is
 * "FW <version>"; it connects to the app's firmware port 9006 and reports that line, then either
 * takes a new image (0x00A90002), "reboots" and reconnects reporting the version of the image it now
 * runs, or gets none and keeps its firmware.
 *   java stubs/standins/DongleDevice.java [firmwareVersion [appHost]]
 */
package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DongleDevice {
    public static final int PAIRING_PORT = 9005;
    public static final int FIRMWARE_PORT = 9006;

    private final ServerSocket pairing;
    private final Thread pairingThread;
    private final String appHost;
    private volatile boolean closed;
    public volatile String ssid, passphrase;
    public volatile byte[] firmware;

    private DongleDevice(int firmwareVersion, String appHost) throws IOException {
        this.firmware = ("FW " + firmwareVersion + "\n").getBytes(StandardCharsets.US_ASCII);
        this.appHost = appHost;
        pairing = new ServerSocket(PAIRING_PORT, 5, InetAddress.getLoopbackAddress());
        pairingThread = new Thread(this::servePairing, "dongle-pairing");
        pairingThread.start();
        if (appHost != null)
            new Thread(this::updateFirmware, "dongle-firmware").start();
        System.out.println("Dongle: firmware " + version() + ", pairing on " + pairing.getLocalSocketAddress());
    }

    public static DongleDevice start(int firmwareVersion, String appHost) throws IOException {
        return new DongleDevice(firmwareVersion, appHost);
    }

    /** The first line of the running firmware, e.g. "FW 12". */
    public String version() {
        String image = new String(firmware, StandardCharsets.US_ASCII);
        return image.split("\n", 2)[0];
    }

    private void servePairing() {
        while (!closed) {
            try (Socket s = pairing.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[][] msg;
                while ((msg = readMessage(in)) != null) {
                    int cmd = ByteBuffer.wrap(msg[0]).getInt();
                    if (cmd == 0x00A90001) {
                        String[] parts = new String(msg[1], StandardCharsets.UTF_8).split("##", 2);
                        ssid = parts[0];
                        passphrase = parts.length > 1 ? parts[1] : null;
                        System.out.println("Dongle: credentials SSID=" + ssid + " passphrase=" + passphrase);
                    } else {
                        System.out.printf("Dongle: message %08X, %d payload bytes%n", cmd, msg[1].length);
                    }
                }
            } catch (IOException e) {
                if (!closed) System.out.println("Dongle: pairing " + e);
            }
        }
    }

    /** Reads one message: {command bytes, payload}; null at the end of the stream. */
    private static byte[][] readMessage(DataInputStream in) throws IOException {
        byte[] head = new byte[8];
        int n = in.read(head);
        if (n <= 0) return null;
        in.readFully(head, n, 8 - n);
        int length = ByteBuffer.wrap(head, 4, 4).getInt();
        byte[] body = new byte[length];
        in.readFully(body);
        byte[] cmd = Arrays.copyOf(body, 4);
        return new byte[][] { cmd, Arrays.copyOfRange(body, 4, length) };
    }

    private void updateFirmware() {
        try {
            byte[][] msg = reportVersion();
            if (msg != null && ByteBuffer.wrap(msg[0]).getInt() == 0x00A90002) {
                System.out.println("Dongle: got firmware image, " + msg[1].length + " bytes; rebooting");
                firmware = msg[1];
                Thread.sleep(500);
                reportVersion();
            } else {
                System.out.println("Dongle: no firmware sent; keeping " + version());
            }
        } catch (Exception e) {
            if (!closed) System.out.println("Dongle: firmware " + e);
        }
    }

    /** Connects to the app (retrying while it is not yet listening), reports the version, reads the answer. */
    private byte[][] reportVersion() throws IOException, InterruptedException {
        for (int tries = 0; ; tries++) {
            try (Socket s = new Socket(appHost, FIRMWARE_PORT)) {
                OutputStream out = s.getOutputStream();
                out.write((version() + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                System.out.println("Dongle: reported " + version() + " to " + appHost + ":" + FIRMWARE_PORT);
                return readMessage(new DataInputStream(s.getInputStream()));
            } catch (ConnectException e) {
                if (closed || tries >= 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Closes the pairing port; returns once it is released. */
    public void close() throws IOException, InterruptedException {
        closed = true;
        pairing.close();
        pairingThread.join();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 12, args.length > 1 ? args[1] : null);
        Thread.currentThread().join();
    }
}
