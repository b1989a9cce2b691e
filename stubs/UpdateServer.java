// Update-server stand-in for Updater.kt: https://drive.clock-updates.example/update/ on port 443 of the
// given address, serving aod.json (version_code, version_name, apk, notes) and the APK it names from a
// folder. Start: java stubs/UpdateServer.java FOLDER [addr] [tlsDir]
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class UpdateServer {
    public static void main(String[] a) throws Exception {
        start(a[0], a.length > 1 ? a[1] : "127.0.0.3", a.length > 2 ? a[2] : "target/stubs");
        System.out.println("update stand-in ready, serving " + a[0]);
    }

    public static HttpsServer start(String folder, String addr, String tlsDir) throws Exception {
        Path root = Paths.get(folder).toAbsolutePath().normalize();
        HttpsServer s = HttpsServer.create(new InetSocketAddress(addr, 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls(tlsDir)));
        s.createContext("/update/", x -> {
            // the query (?t= cache-buster, ?v= version) is ignored; only plain file names in the folder
            String name = x.getRequestURI().getPath().substring("/update/".length());
            Path f = root.resolve(name).normalize();
            boolean ok = !name.isEmpty() && f.getParent().equals(root) && Files.isRegularFile(f);
            x.getResponseHeaders().set("Content-Type", !ok ? "text/plain"
                : name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
            x.sendResponseHeaders(ok ? 200 : 404, ok ? Files.size(f) : -1);
            if (ok) try (OutputStream o = x.getResponseBody()) { Files.copy(f, o); }
            x.close();
        });
        s.start();
        return s;
    }

    /** One self-signed certificate for both stand-in hosts, made by keytool on first start, and a trust store holding it. */
    static SSLContext tls(String dir) throws Exception {
        File key = new File(dir, "stub-tls.p12"), trust = new File(dir, "stub-trust.p12");
        char[] pw = "changeit".toCharArray();
        if (!key.isFile()) {
            key.getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", key.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in", "-ext", "SAN=dns:api.open-meteo.com,dns:drive.clock-updates.example")
                .inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(key)) { ks.load(in, pw); }
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, pw);
        ts.setCertificateEntry("stub", ks.getCertificate("stub"));
        try (OutputStream out = new FileOutputStream(trust)) { ts.store(out, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
