// Stand-in for the web calendar's upload server (the code's own URL in SrvcWebCal.serverUrl),
// which can't be had: an HTTP server on 127.0.0.1 and a free port taking SrvcWebCal's multipart
// POST. It decrypts the query's tokens (crypto.TokenCipher), answers 403 unless cosd and cop are
// its account and the MD5 of its password, and keeps each uploaded script by its file's basename
// per account, answering 200. Point the app at it with the system property webcal.server.url =
// getUrl().
// Start: java -cp <classes> localserver.WebCalServer <account> <password>
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import crypto.TokenCipher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class WebCalServer {
    private final HttpServer server;
    private final String account;
    private final String passwordMd5;
    private final Map<String, Map<String, byte[]>> scripts = new HashMap<>();

    public WebCalServer(String account, String password) throws Exception {
        this.account = account;
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) md5.append(String.format("%02x", b & 0xff));
        passwordMd5 = md5.toString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/bin/cengine.php";
    }

    public void stop() {
        server.stop(0);
    }

    /** The script of that name the account uploaded last, or null. */
    public synchronized byte[] getScript(String account, String name) {
        return scripts.containsKey(account) ? scripts.get(account).get(name) : null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        try {
            Map<String, String> tokens = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                tokens.put(pair.substring(0, eq), decrypt(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")));
            }
            if (!account.equals(tokens.get("cosd")) || !passwordMd5.equals(tokens.get("cop"))) status = 403;
            else {
                // One part: --boundary, its headers with filename="<path>", a blank line, the bytes, CRLF--boundary--
                String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
                String text = new String(body, StandardCharsets.ISO_8859_1);
                int nameAt = text.indexOf("filename=\"") + 10;
                String path = text.substring(nameAt, text.indexOf('"', nameAt));
                int start = text.indexOf("\r\n\r\n", nameAt) + 4;
                int end = text.indexOf("\r\n" + boundary, start);
                scripts.computeIfAbsent(account, a -> new HashMap<>())
                        .put(path.substring(path.lastIndexOf('/') + 1), Arrays.copyOfRange(body, start, end));
                status = 200;
            }
        } catch (Exception e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** TokenCipher's token back to its text, less the "<ms> " ahead of the value. */
    private static String decrypt(String token) throws Exception {
        byte[] bytes = Base64.getUrlDecoder().decode(token);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, TokenCipher.secretKey(), new IvParameterSpec(bytes, 0, 16));
        String text = new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
        return text.substring(text.indexOf(' ') + 1);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("-Dwebcal.server.url=" + new WebCalServer(args[0], args[1]).getUrl());
    }
}
