/*
 * Starts and stops every stand-in of stubs/ in this JVM: the HTTPS sites of Web (Customer API,
 * Screen API, provider API and streams, TMDB, terms, TV QR login, update manifest, artwork) on
 * 127.0.0.1:443 (standins.address) and the DLNA renderer of DlnaRenderer. Tests call start() and stop() (both
 * idempotent); main starts them and waits until the process is stopped.
 *
 * Settings (system properties): standins.data (default stubs/standins.json), standins.keystore
 * (default target/standins.p12, password standins.keystore.password, default "changeit"; made with
 * keytool when missing, with every host of standins.hosts, default stubs/hosts, as SAN),
 * standins.https.port (443; binding it needs root or CAP_NET_BIND_SERVICE) and
 * zalrevan.ssdp.address (set here to 127.0.0.1:1900 when absent). When javax.net.ssl.trustStore
 * or jdk.net.hosts.file are absent (a plain `java stubs.Standins`), they are set to the keystore
 * and the hosts file, so that the renderer can open stream URLs on the stand-in.
 *
 * Robolectric loads this class once per sandbox, so the property standins.running marks the
 * stand-ins as started for the whole JVM: start() in another sandbox does nothing, and
 * approveTvLogin there goes through the QR site's approve call over HTTPS.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Standins {
    private static final String RUNNING = "standins.running";
    private static Web web;
    private static DlnaRenderer renderer;
    static Customer customer;
    private static Catalog catalog;
    private static JsonObject data;

    private Standins() { }

    /** Starts every stand-in once; later calls do nothing until stop(). */
    public static synchronized void start() {
        if (web != null || Boolean.getBoolean(RUNNING)) return;
        try {
            System.setProperty("java.awt.headless", "true");
            String keystore = System.getProperty("standins.keystore", "target/standins.p12");
            char[] password = System.getProperty("standins.keystore.password", "changeit").toCharArray();
            String hosts = System.getProperty("standins.hosts", "stubs/hosts");
            if (!new File(keystore).exists()) makeKeystore(keystore, new String(password), hosts);
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                System.setProperty("javax.net.ssl.trustStore", keystore);
                System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
            }
            if (System.getProperty("jdk.net.hosts.file") == null) System.setProperty("jdk.net.hosts.file", hosts);
            JsonObject data = JsonParser.parseString(Files.readString(Path.of(System.getProperty("standins.data", "stubs/standins.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
            customer = new Customer(data);
            Catalog catalog = new Catalog(data, customer);
            Standins.catalog = catalog;
            Standins.data = data;
            Web started = new Web(Integer.getInteger("standins.https.port", 443), keystore, password, customer, catalog);
            started.start();
            renderer = new DlnaRenderer("TV da Sala (stand-in)");
            if (System.getProperty(DlnaRenderer.PROPERTY) == null) System.setProperty(DlnaRenderer.PROPERTY, renderer.ssdpAddress());
            renderer.start();
            web = started;
            System.setProperty(RUNNING, "true");
            System.out.println("[standins] prontos: HTTPS em " + System.getProperty("standins.address", "127.0.0.1") + ":" + Integer.getInteger("standins.https.port", 443));
        } catch (Exception error) {
            stop();
            throw new IllegalStateException("Stand-ins did not start: " + error, error);
        }
    }

    /** Stops every stand-in; safe to call when nothing runs. */
    public static synchronized void stop() {
        if (web != null) {
            web.stop();
            System.clearProperty(RUNNING);
        }
        if (renderer != null) renderer.stop();
        web = null;
        renderer = null;
        customer = null;
        catalog = null;
        data = null;
    }

    /**
     * Approves the TV's pending QR login as the phone would after scanning it, for the account with
     * this e-mail or phone. code null approves the newest pending QR. Returns the approved code, or
     * null when no pending QR or no account matched.
     */
    public static String approveTvLogin(String code, String identifier) {
        Customer current = customer;
        if (current != null) return current.approvePairing(code, identifier);
        if (!Boolean.getBoolean(RUNNING)) return null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://app.service.example/acesso-tv/api/tv-login/approve").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            JsonObject body = new JsonObject();
            body.addProperty("code", code);
            body.addProperty("identifier", identifier);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("code").getAsString();
            }
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Changes the running stand-ins' data (stubs/standins.json as loaded), as an operator would
     * change the servers' catalogue: the Screen API reads sections and item fields from it on each
     * call, and titles added to or removed from the movies, series and live lists are indexed
     * again. Does nothing when the stand-ins run in another sandbox.
     */
    public static void editData(java.util.function.Consumer<JsonObject> edit) {
        JsonObject current = data;
        if (current == null) return;
        synchronized (current) { edit.accept(current); }
        catalog.reindex();
    }

    /** The keys of the list the Screen API keeps for this provider line (favourites sync), in its order. */
    public static List<String> favorites(String lineUser, String linePassword) {
        Catalog current = catalog;
        return current == null ? List.of() : current.favoriteKeys(lineUser, linePassword);
    }

    /**
     * Whether the TV's QR pairing with this code still waits on the QR site (false once approved,
     * cancelled or expired). Reads this sandbox's stand-ins: fails when they run in another one.
     */
    public static boolean tvLoginPending(String code) {
        return current().pairingPending(code);
    }

    private static Customer current() {
        Customer current = customer;
        if (current == null) throw new IllegalStateException("stand-ins not started in this sandbox");
        return current;
    }

    /** The JVM-wide property behind offline(), read by Web on every request (so it works from any sandbox). */
    static final String OFFLINE = "standins.offline";

    /** true: every stand-in host drops its connections unanswered, as when the network fails; false: they answer again. */
    public static void offline(boolean offline) {
        if (offline) System.setProperty(OFFLINE, "true"); else System.clearProperty(OFFLINE);
    }

    /**
     * Publishes a new release on the update site as its maker would (apk null withdraws it): tv.json
     * then offers versionCode / versionName with the size and SHA-256 of apk, served at its apkUrl.
     * Goes over HTTPS, so it works from any sandbox.
     */
    public static void publishUpdate(int versionCode, String versionName, byte[] apk) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://updates.example/zalrevan-updates/publish?versionCode="
            + versionCode + "&versionName=" + java.net.URLEncoder.encode(String.valueOf(versionName), StandardCharsets.UTF_8)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(apk == null ? new byte[0] : java.util.Base64.getEncoder().encode(apk));
        if (connection.getResponseCode() != 200) throw new IllegalStateException("publish: HTTP " + connection.getResponseCode());
    }

    /** The last verification or recovery code sent to this e-mail or phone (also printed in the log). */
    public static String lastCode(String identifier) {
        Customer current = customer;
        return current == null ? null : current.lastCode(identifier);
    }

    /**
     * Runs the JDK's keytool: a self-signed RSA certificate for CN=standins, valid 365 days, whose
     * SAN holds every host name of the hosts file and the IP 127.0.0.1.
     */
    private static void makeKeystore(String keystore, String password, String hostsFile) throws Exception {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(hostsFile))) {
            String[] fields = line.replaceFirst("#.*", "").trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) names.add("dns:" + fields[i]);
        }
        names.add("ip:127.0.0.1");
        File target = new File(keystore);
        if (target.getParentFile() != null) target.getParentFile().mkdirs();
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-keystore", keystore, "-storetype", "PKCS12", "-storepass", password, "-alias", "standins", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "365", "-dname", "CN=standins", "-ext", "SAN=" + String.join(",", names)).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(Standins::stop));
        Thread.currentThread().join();
    }
}
