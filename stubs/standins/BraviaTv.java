/*
 * Stand-in for a Sony Bravia TV: its simple IP control (24-byte messages "*S" + C/E + command + 16-char
 * payload + "\n" on a TCP port, default 20060) with power, volume, mute, input and the last IRCC code as
 * state, and POST /sony/system getSystemInformation on an HTTP port (default 80). Prints each command.
 *   java stubs/standins/BraviaTv.java [controlPort] [httpPort]
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class BraviaTv {
    static final String ERROR = "FFFFFFFFFFFFFFFF";
    static final String MODEL = "KD-55X85J BRAVIA", SERIAL = "4012345";

    public volatile boolean power = true, muted = false;
    public volatile int volume = 10, inputType = 1, inputPort = 1;
    public volatile String lastIrcc = "";

    private final ServerSocket control;
    private final HttpServer http;

    private BraviaTv(int controlPort, int httpPort) throws IOException {
        control = new ServerSocket();
        control.setReuseAddress(true);
        control.bind(new InetSocketAddress("127.0.0.1", controlPort));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/sony/system", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("BraviaTv: " + exchange.getRequestMethod() + " /sony/system " + body.replaceAll("\\s+", ""));
            boolean info = exchange.getRequestMethod().equals("POST") && body.contains("\"getSystemInformation\"");
            byte[] answer = (info ? "{\"result\":[{\"product\":\"TV\",\"model\":\"" + MODEL + "\",\"serial\":\"" + SERIAL + "\"}],\"id\":33}"
                    : "{\"error\":[12,\"getSystemInformation only\"],\"id\":33}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        http.start();
        Thread accept = new Thread(this::serve, "BraviaTv");
        accept.setDaemon(true);
        accept.start();
    }

    public static BraviaTv start(int controlPort, int httpPort) throws IOException {
        return new BraviaTv(controlPort, httpPort);
    }

    public void close() {
        try {
            control.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
    }

    private void serve() {
        while (!control.isClosed()) {
            try (Socket socket = control.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] message = new byte[24];
                while (in.readNBytes(message, 0, 24) == 24) {
                    String command = new String(message, StandardCharsets.US_ASCII);
                    System.out.println("BraviaTv: " + command.trim());
                    out.write(answer(command).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } catch (IOException e) {
                if (!control.isClosed())
                    System.out.println("BraviaTv: " + e);
            }
        }
    }

    /** Answers "*SA" + the command + a 16-char payload + "\n": the value asked for, zeros for a done control, or all F. */
    synchronized String answer(String message) {
        String name = message.substring(3, 7), payload = message.substring(7, 23);
        String result = ERROR;
        if (!message.startsWith("*S") || message.charAt(23) != '\n') {
            name = "####";
        } else if (message.charAt(2) == 'E') {
            switch (name) {
                case "POWR": result = String.format("%016d", power ? 1 : 0); break;
                case "VOLU": result = String.format("%016d", volume); break;
                case "AMUT": result = String.format("%016d", muted ? 1 : 0); break;
                case "INPT": result = String.format("%08d%08d", inputType, inputPort); break;
            }
        } else if (message.charAt(2) == 'C' && payload.matches("\\d{16}")) {
            result = "0000000000000000";
            switch (name) {
                case "POWR": power = payload.endsWith("1"); break;
                case "VOLU": volume = Math.min(100, Integer.parseInt(payload.substring(8))); break;
                case "INPT":
                    inputType = Integer.parseInt(payload.substring(0, 8));
                    inputPort = Integer.parseInt(payload.substring(8));
                    break;
                case "IRCC":
                    lastIrcc = payload;
                    int code = Integer.parseInt(payload);
                    if (code == 30) volume = Math.min(100, volume + 1);
                    if (code == 31) volume = Math.max(0, volume - 1);
                    if (code == 32) muted = !muted;
                    break;
                default: result = ERROR;
            }
        }
        return "*SA" + name + result + "\n";
    }

    public static void main(String[] args) throws IOException {
        int controlPort = args.length > 0 ? Integer.parseInt(args[0]) : 20060;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        start(controlPort, httpPort);
        System.out.println("BraviaTv: simple IP control on 127.0.0.1:" + controlPort + ", /sony/system on 127.0.0.1:" + httpPort);
    }
}
