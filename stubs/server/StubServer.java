/*
 * Stand-in for the SDK's servers, which can't be had here: the update check
 * (POST https://openapi.example/qomsdk/update.json), the downloads that its answer names, and the
 * statistics (GET http://stats.example/sdk/sdk.html). It listens on the loopback address, HTTPS on
 * port 443 with the key store given by -Djavax.net.ssl.keyStore, plain HTTP on port 80, both
 * answering every path. Its offer is computed once, when it starts, from the files it serves; each
 * download reads the file again. It prints what it gets.
 *
 * java -Djavax.net.ssl.keyStore=STORE -Djavax.net.ssl.keyStorePassword=PASSWORD -cp target/classes
 *     server.StubServer DIR VERSION_CODE VERSION_NAME PROMPT [FEATURE_LINE ...]
 * DIR holds pro.jar and res.zip; PROMPT is showtip for the upgrade dialog, any other word for a
 * silent upgrade.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class StubServer {

    private static final String[] FILES = {"pro.jar", "res.zip"};

    private static final String DOWNLOAD_PATH = "/qomsdk/download/";

    /**
     * The pro plug-in's version code in the client's mobileInfo.
     */
    private static final Pattern CLIENT_VERSION = Pattern.compile("\"outs\":\\[\\{[^}]*\"version_code\":\"?(\\d+)");

    public static void main(String[] args) throws Exception {
        final File dir = new File(args[0]);
        final int versionCode = Integer.parseInt(args[1]);
        final String offer = offer(dir, versionCode, args[2], args[3], args);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, dir, versionCode, offer);
            }
        };
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", handler);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", handler);
        http.start();
        print("ready: " + offer);
    }

    private static void answer(HttpExchange exchange, File dir, int versionCode, String offer) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/qomsdk/update.json")) {
            String mobileInfo = formField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "mobileInfo");
            print("update request: " + mobileInfo);
            Matcher matcher = CLIENT_VERSION.matcher(mobileInfo == null ? "" : mobileInfo);
            boolean older = matcher.find() && Integer.parseInt(matcher.group(1)) < versionCode;
            reply(exchange, 200, (older ? offer : "{\"update\":\"no\"}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(DOWNLOAD_PATH) && isServed(path.substring(DOWNLOAD_PATH.length()))) {
            String name = path.substring(DOWNLOAD_PATH.length());
            print("download: " + name);
            reply(exchange, 200, Files.readAllBytes(new File(dir, name).toPath()));
        } else if (path.equals("/sdk/sdk.html")) {
            String query = exchange.getRequestURI().getRawQuery();
            print("stats: " + (query == null ? "" : URLDecoder.decode(query, "UTF-8")));
            reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    /**
     * The update answer for an older client: version, prompt, size in KB, feature lines and the
     * address, md5 and name of each file.
     */
    private static String offer(File dir, int versionCode, String versionName, String prompt, String[] args)
            throws Exception {
        long size = 0;
        StringBuilder addresses = new StringBuilder();
        for (String name : FILES) {
            byte[] bytes = Files.readAllBytes(new File(dir, name).toPath());
            size += bytes.length;
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                md5.append(String.format("%02x", b & 0xff));
            }
            addresses.append(addresses.length() == 0 ? "" : ",").append("{\"name\":").append(quote(name))
                    .append(",\"url\":").append(quote("https://openapi.example" + DOWNLOAD_PATH + name))
                    .append(",\"md5\":").append(quote(md5.toString())).append("}");
        }
        StringBuilder feature = new StringBuilder();
        for (int i = 4; i < args.length; i++) {
            feature.append(feature.length() == 0 ? "" : ",").append(quote(args[i]));
        }
        return "{\"update\":\"yes\",\"projects\":{\"pro\":{\"update\":\"yes\",\"version_code\":" + versionCode
                + ",\"version_name\":" + quote(versionName) + ",\"prompt\":" + quote(prompt)
                + ",\"size\":" + (size + 1023) / 1024 + ",\"feature\":[" + feature
                + "],\"addresses\":[" + addresses + "]}}}";
    }

    private static boolean isServed(String name) {
        for (String file : FILES) {
            if (file.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String formField(String body, String name) throws IOException {
        for (String pair : body.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0 && pair.substring(0, index).equals(name)) {
                return URLDecoder.decode(pair.substring(index + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String quote(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
