/*
 * Stand-in for the e-signature server, which cannot be had here. JDK only; binds to localhost.
 * It serves POST /api/sign/pdf the way utils/SignerUtils calls it: multipart/form-data with the
 * fields file, nik, passphrase and tampilan, behind HTTP basic authentication. It answers 401 on
 * wrong credentials, 400 with {"error": "..."} for an unknown NIK, a wrong passphrase or a file
 * that is not a PDF, and otherwise 200 with the uploaded PDF and a signature line appended: a PDF
 * comment holding the NIK, the time and a SHA256withRSA signature of the uploaded bytes, made
 * with a key pair generated at start.
 *
 * Start: java stubs/EsignServer.java PORT USER PASSWORD NIK:PASSPHRASE [NIK:PASSPHRASE...]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EsignServer {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        String authorization = "Basic " + Base64.getEncoder()
                .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        Map<String, String> signers = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] signer = args[i].split(":", 2);
            signers.put(signer[0], signer[1]);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey key = generator.generateKeyPair().getPrivate();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api/sign/pdf", exchange -> {
            try {
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    error(exchange, 401, "Unauthorized");
                    return;
                }
                Map<String, String> fields = parts(exchange);
                String nik = fields.get("nik");
                String file = fields.getOrDefault("file", "");
                if (!signers.containsKey(nik)) {
                    error(exchange, 400, "NIK not registered: " + nik);
                } else if (!signers.get(nik).equals(fields.get("passphrase"))) {
                    error(exchange, 400, "Wrong passphrase for NIK " + nik);
                } else if (!file.startsWith("%PDF-")) {
                    error(exchange, 400, "File is not a PDF");
                } else {
                    byte[] pdf = file.getBytes(StandardCharsets.ISO_8859_1);
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initSign(key);
                    signature.update(pdf);
                    String line = "\n% esign nik=" + nik + " time=" + Instant.now()
                            + " sig=" + Base64.getEncoder().encodeToString(signature.sign()) + "\n";
                    send(exchange, 200, "application/pdf", (file + line).getBytes(StandardCharsets.ISO_8859_1));
                    System.out.println("Signed " + pdf.length + " bytes for NIK " + nik);
                }
            } catch (Exception e) {
                error(exchange, 500, String.valueOf(e.getMessage()));
            }
        });
        server.start();
        System.out.println("E-sign stand-in listening on http://localhost:" + args[0]);
    }

    /** Reads the multipart/form-data body into name -> content, byte for byte (ISO-8859-1). */
    private static Map<String, String> parts(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split(Pattern.quote("\r\n--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find()) {
                fields.put(name.group(1), part.substring(headersEnd + 4));
            }
        }
        return fields;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        String json = "{\"error\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
