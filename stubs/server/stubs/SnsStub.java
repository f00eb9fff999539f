/*
 * Stand-in for Amazon SNS and Cognito Identity (not reachable here): a small HTTPS server on this
 * machine that the real AWS SDK reaches through its regions override file. It keeps real state:
 * platform endpoints with their attributes, topics and subscriptions. Its certificate is made with
 * keytool at start and trusted by this JVM's HttpsURLConnection.
 */
package stubs;

import com.amazonaws.regions.RegionUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SnsStub {
    private final HttpsServer mServer;
    private final String mRegion;
    private final String mAccount;
    /** endpoint ARN -> attributes (Token, Enabled, ...) */
    public final Map<String, Map<String, String>> endpoints = new LinkedHashMap<>();
    /** topic ARN -> subscription ARN -> endpoint ARN */
    public final Map<String, Map<String, String>> topics = new LinkedHashMap<>();
    /** the SNS requests served, as "Action EndpointArn" */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public SnsStub(String region, String account) throws Exception {
        mRegion = region;
        mAccount = account;
        File dir = Files.createTempDirectory("sns-stub").toFile();
        File keystore = new File(dir, "localhost.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        String host = "localhost:" + mServer.getAddress().getPort();
        File regions = new File(dir, "regions.xml");
        Files.write(regions.toPath(), ("<XML><Regions><Region><Name>" + region + "</Name>"
                + endpoint("sns", host) + endpoint("cognito-identity", host)
                + "</Region></Regions></XML>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
        RegionUtils.init();
    }

    private static String endpoint(String service, String host) {
        return "<Endpoint><ServiceName>" + service + "</ServiceName><Http>false</Http><Https>true</Https><Hostname>"
                + host + "</Hostname></Endpoint>";
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        if (target != null) {
            cognito(ex, target);
            return;
        }
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String action = f.getOrDefault("Action", "");
        requests.add(action + " " + f.get("EndpointArn"));
        switch (action) {
            case "CreatePlatformEndpoint": {
                String app = f.get("PlatformApplicationArn");
                String token = f.get("Token");
                for (Map.Entry<String, Map<String, String>> e : endpoints.entrySet()) {
                    if (e.getKey().startsWith(app.replace(":app/", ":endpoint/") + "/") && token.equals(e.getValue().get("Token"))) {
                        if (!"true".equals(e.getValue().get("Enabled"))) {
                            error(ex, 400, "InvalidParameter", "Invalid parameter: Token Reason: Endpoint " + e.getKey()
                                    + " already exists with the same Token, but different attributes.");
                            return;
                        }
                        result(ex, action, "<EndpointArn>" + e.getKey() + "</EndpointArn>");
                        return;
                    }
                }
                String arn = app.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
                Map<String, String> attrs = new HashMap<>();
                attrs.put("Token", token);
                attrs.put("Enabled", "true");
                endpoints.put(arn, attrs);
                result(ex, action, "<EndpointArn>" + arn + "</EndpointArn>");
                return;
            }
            case "GetEndpointAttributes":
            case "SetEndpointAttributes": {
                Map<String, String> attrs = endpoints.get(f.get("EndpointArn"));
                if (attrs == null) {
                    error(ex, 404, "NotFound", "Endpoint does not exist");
                    return;
                }
                if (action.equals("SetEndpointAttributes")) {
                    for (int i = 1; f.containsKey("Attributes.entry." + i + ".key"); i++) {
                        attrs.put(f.get("Attributes.entry." + i + ".key"), f.get("Attributes.entry." + i + ".value"));
                    }
                    result(ex, action, "");
                    return;
                }
                StringBuilder xml = new StringBuilder("<Attributes>");
                for (Map.Entry<String, String> a : attrs.entrySet()) {
                    xml.append("<entry><key>").append(a.getKey()).append("</key><value>").append(a.getValue()).append("</value></entry>");
                }
                result(ex, action, xml.append("</Attributes>").toString());
                return;
            }
            case "CreateTopic": {
                String arn = "arn:aws:sns:" + mRegion + ":" + mAccount + ":" + f.get("Name");
                topics.putIfAbsent(arn, new LinkedHashMap<>());
                result(ex, action, "<TopicArn>" + arn + "</TopicArn>");
                return;
            }
            case "Subscribe": {
                Map<String, String> subs = topics.get(f.get("TopicArn"));
                if (subs == null || !endpoints.containsKey(f.get("Endpoint"))) {
                    error(ex, 404, "NotFound", "Topic or endpoint does not exist");
                    return;
                }
                String arn = f.get("TopicArn") + ":" + UUID.randomUUID();
                subs.put(arn, f.get("Endpoint"));
                result(ex, action, "<SubscriptionArn>" + arn + "</SubscriptionArn>");
                return;
            }
            case "Unsubscribe": {
                for (Map<String, String> subs : topics.values()) {
                    if (subs.remove(f.get("SubscriptionArn")) != null) {
                        result(ex, action, "");
                        return;
                    }
                }
                error(ex, 404, "NotFound", "Subscription does not exist");
                return;
            }
            default:
                error(ex, 400, "InvalidAction", "Unknown action " + action);
        }
    }

    private void cognito(HttpExchange ex, String target) throws IOException {
        String id = mRegion + ":" + UUID.nameUUIDFromBytes(mAccount.getBytes(StandardCharsets.UTF_8));
        String json = target.endsWith(".GetId") ? "{\"IdentityId\":\"" + id + "\"}"
                : "{\"Credentials\":{\"AccessKeyId\":\"AKID" + UUID.randomUUID().toString().substring(0, 8)
                + "\",\"SecretKey\":\"" + UUID.randomUUID() + "\",\"SessionToken\":\"" + UUID.randomUUID()
                + "\",\"Expiration\":" + (System.currentTimeMillis() / 1000 + 3600) + "},\"IdentityId\":\"" + id + "\"}";
        send(ex, 200, "application/x-amz-json-1.1", json);
    }

    private void result(HttpExchange ex, String action, String inner) throws IOException {
        send(ex, 200, "text/xml", "<" + action + "Response><" + action + "Result>" + inner + "</" + action
                + "Result><ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></"
                + action + "Response>");
    }

    private void error(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
                + message + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
