/*
 * Stand-in for the licence SOAP service (ConnectLicenseService.asmx) that always refuses: it reads
 * the operation of each SOAP 1.1 request (SOAPAction header, else the body's operation element),
 * prints it with its parameters, and answers false (CheckLicense_v3, CheckIfHasLicense and
 * AssignLicense all take that as a refusal).
 *   java stubs/standins/LicenceService.java [port]   (default 9031)
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceService {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final HttpServer server;
    /** Number of calls answered, for a reader of the log. */
    private int calls;

    private LicenceService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ConnectLicenseService.asmx", this::handle);
        server.start();
        System.out.println("LicenceService: listening on http://127.0.0.1:" + port + "/ConnectLicenseService.asmx");
    }

    public static LicenceService start(int port) throws IOException {
        return new LicenceService(port);
    }

    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String op = operation(ex.getRequestHeaders().getFirst("SOAPAction"), body);
        StringBuilder params = new StringBuilder();
        Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body);
        while (m.find())
            params.append(' ').append(m.group(1)).append('=').append(m.group(2));
        calls++;
        System.out.println("LicenceService: call " + calls + ": " + op + params);

        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><"
                + op + "Response xmlns=\"http://tempuri.org/\"><" + op + "Result>false</" + op + "Result></" + op + "Response>"
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The SOAPAction's last path part, else the first element inside the SOAP Body. */
    static String operation(String soapAction, String body) {
        if (soapAction != null && !soapAction.replace("\"", "").isEmpty()) {
            String a = soapAction.replace("\"", "");
            return a.substring(a.lastIndexOf('/') + 1);
        }
        Matcher m = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9031);
    }
}
