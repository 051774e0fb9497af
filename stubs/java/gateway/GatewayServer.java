package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud gateway that the app's tasks talk to, which can't be had here: a small
 * HTTPS server on the loopback address answering /auth, /plc, /plc-services, /check and /demo from
 * an account/PLC data file (stubs/gateway/accounts.json). It keeps the tokens it issued, the demo
 * accounts it made and, per device, when that device last loaded its services; the data file is
 * read again whenever it changes on disk.
 *
 * Start: GatewayServer <port> <data file>; the key store comes from -Dgateway.keystore and
 * -Dgateway.password (made by the build with keytool: target/gateway.p12, changeit).
 */
public class GatewayServer {

    private final File mDataFile;
    private long mDataModified = -1;
    private long mDataChangedAt;
    private JSONObject mData;
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mDemoPasswords = new ConcurrentHashMap<>();
    private final Map<String, Long> mDeviceLoads = new ConcurrentHashMap<>();

    public GatewayServer(int port, File dataFile) throws Exception {
        mDataFile = dataFile;
        readData();
        char[] password = System.getProperty("gateway.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("gateway.keystore", "target/gateway.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new GatewayServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Gateway stand-in on https://127.0.0.1:" + args[0] + " with " + args[1]);
    }

    /**
     * Reads the data file again when it changed on disk since the last read, and notes when.
     */
    private synchronized JSONObject readData() throws IOException, JSONException {
        long modified = mDataFile.lastModified();
        if (modified != mDataModified) {
            mData = new JSONObject(new String(Files.readAllBytes(mDataFile.toPath()), StandardCharsets.UTF_8));
            if (mDataModified != -1)
                mDataChangedAt = System.currentTimeMillis();
            mDataModified = modified;
        }
        return mData;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/auth"))
                status = auth(request, answer);
            else if (path.equals("/demo"))
                status = demo(request, answer);
            else {
                String name = mTokens.get(request.optString("token"));
                JSONArray plcs = name == null ? null : plcsOf(name);
                if (plcs == null)
                    status = 401;
                else if (path.equals("/plc"))
                    answer.put("plc", plcs);
                else if (path.equals("/plc-services"))
                    plcServices(request, plcs, "https://" + exchange.getRequestHeaders().getFirst("Host"), answer);
                else if (path.equals("/check"))
                    answer.put("message", mDataChangedAt > mDeviceLoads.getOrDefault(request.optString("deviceId"), 0L));
                else
                    status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        String text = status == 200 ? answer.toString() : "{\"message\":\"HTTP " + status + "\"}";
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The PLCs of an account of the data file or of a demo account, or null for no such account.
     */
    private JSONArray plcsOf(String name) throws IOException, JSONException {
        JSONObject data = readData();
        if (mDemoPasswords.containsKey(name))
            return data.getJSONArray("demo");
        JSONObject account = data.getJSONObject("accounts").optJSONObject(name);
        return account == null ? null : account.getJSONArray("plcs");
    }

    private int auth(JSONObject request, JSONObject answer) throws IOException, JSONException {
        String name = request.getString("username");
        String password = request.getString("password");
        JSONObject account = readData().getJSONObject("accounts").optJSONObject(name);
        String expected = account != null ? account.getString("password") : mDemoPasswords.get(name);
        if (!password.equals(expected))
            return 401;
        String token = UUID.randomUUID().toString();
        mTokens.put(token, name);
        answer.put("token", token);
        return 200;
    }

    private int demo(JSONObject request, JSONObject answer) throws JSONException {
        String email = request.getString("username");
        if (email.isEmpty())
            return 400;
        answer.put("password", mDemoPasswords.computeIfAbsent(email, e -> UUID.randomUUID().toString()));
        return 200;
    }

    /**
     * One zenlalorOnline service for each asked serial number that is the account's; the key is
     * the gateway cookie for that PLC and this token.
     */
    private void plcServices(JSONObject request, JSONArray plcs, String base, JSONObject answer) throws JSONException {
        JSONArray asked = request.getJSONArray("sn");
        JSONObject services = new JSONObject();
        for (int i = 0; i < plcs.length(); i++) {
            String sn = plcs.getJSONObject(i).getString("sn");
            for (int j = 0; j < asked.length(); j++) {
                if (sn.equals(asked.getString(j))) {
                    JSONObject online = new JSONObject()
                            .put("url", base + "/online/" + sn)
                            .put("key", UUID.nameUUIDFromBytes((request.getString("token") + sn).getBytes(StandardCharsets.UTF_8)).toString());
                    services.put(sn, new JSONObject().put("services", new JSONObject().put("zenlalorOnline", online)));
                }
            }
        }
        answer.put("plc", services);
        mDeviceLoads.put(request.optString("deviceId"), System.currentTimeMillis());
    }
}
