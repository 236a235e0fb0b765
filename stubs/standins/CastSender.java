/*
 * Stand-in for a cast sender: connects to the receiver's cast port 9010, sends the PIN line, then
 * streams cast.h264 (H.264 Annex B, 320x240, 2 s) over about two seconds, and cast.aac (ADTS AAC)
 * on port 9011. It prints what the receiver sends back and when the receiver closes a connection.
 * Without stall it closes both connections at the end (the cast stops); with stall it keeps them
 * open and silent until close() (the cast times out).
 *   java stubs/standins/CastSender.java PIN [host] [stall]
 */
package standins;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CastSender {
    private static final String MEDIA_DIR = "stubs/standins";
    private final Socket video;
    private Socket audio;
    private final Thread sending;
    public volatile boolean closedByReceiver = false;

    private CastSender(String pin, String host, boolean stall) throws Exception {
        video = new Socket(host, 9010);
        video.getOutputStream().write((pin + "\n").getBytes(StandardCharsets.US_ASCII));
        System.out.println("CastSender: sent PIN " + pin);
        print(video, "video", this);
        sending = new Thread(() -> {
            try {
                audio = new Socket(host, 9011);
                print(audio, "audio", null);
                Thread audioSending = new Thread(() -> send(audio, "cast.aac"));
                audioSending.start();
                send(video, "cast.h264");
                audioSending.join();
                if (!stall)
                    close();
            } catch (Exception e) {
                System.out.println("CastSender: " + e);
            }
        });
        sending.start();
    }

    public static CastSender start(String pin, String host, boolean stall) throws Exception {
        return new CastSender(pin, host, stall);
    }

    /** Sends a media file in 1 KB pieces spread over two seconds. */
    private static void send(Socket socket, String file) {
        try {
            byte[] data = Files.readAllBytes(Paths.get(MEDIA_DIR, file));
            OutputStream out = socket.getOutputStream();
            for (int i = 0; i < data.length; i += 1024) {
                out.write(data, i, Math.min(1024, data.length - i));
                out.flush();
                Thread.sleep(2000L * 1024 / data.length);
            }
            System.out.println("CastSender: sent " + file + " (" + data.length + " bytes)");
        } catch (Exception e) {
            System.out.println("CastSender: sending " + file + " stopped: " + e);
        }
    }

    private static void print(Socket socket, String name, CastSender sender) {
        new Thread(() -> {
            try {
                InputStream in = socket.getInputStream();
                int b;
                while ((b = in.read()) != -1)
                    System.out.println("CastSender: " + name + " received byte " + b);
                System.out.println("CastSender: receiver closed the " + name + " connection");
                if (sender != null)
                    sender.closedByReceiver = true;
            } catch (Exception e) {
                System.out.println("CastSender: " + name + " connection ended: " + e.getMessage());
            }
        }).start();
    }

    public void close() throws Exception {
        video.close();
        if (audio != null)
            audio.close();
    }

    public static void main(String[] args) throws Exception {
        CastSender sender = start(args[0], args.length > 1 ? args[1] : "127.0.0.1",
                args.length > 2 && args[2].equals("stall"));
        sender.sending.join();
    }
}
