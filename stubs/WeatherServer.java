// Weather stand-in for the app's Open-Meteo request: https://api.open-meteo.com/v1/forecast on port 443
// of the given address, answering Weather.kt's query with the same JSON shape, values computed from the
// request's coordinates and today's date at that longitude. Start: java stubs/WeatherServer.java [addr] [tlsDir]
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.*;
import java.util.*;
import javax.net.ssl.*;

public class WeatherServer {
    static final int[] CODES = {0, 1, 2, 3, 45, 61, 71, 95};

    public static void main(String[] a) throws Exception {
        start(a.length > 0 ? a[0] : "127.0.0.2", a.length > 1 ? a[1] : "target/stubs");
        System.out.println("weather stand-in ready");
    }

    public static HttpsServer start(String addr, String tlsDir) throws Exception {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(addr, 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls(tlsDir)));
        s.createContext("/v1/forecast", WeatherServer::answer);
        s.start();
        return s;
    }

    /** Daily maximum for a place and date: colder poleward and in its winter. */
    public static double max(double lat, double lon, LocalDate d) {
        double season = Math.cos(2 * Math.PI * (d.getDayOfYear() - 196) / 365.0) * Math.signum(lat);
        return round1(34 - 0.5 * Math.abs(lat) + 12 * season + 2 * Math.sin(lon + d.getDayOfMonth()));
    }

    public static double min(double lat, double lon, LocalDate d) { return round1(max(lat, lon, d) - 9 - Math.abs(lat) % 4); }

    public static int code(double lat, double lon, LocalDate d) {
        return CODES[new Random(Objects.hash(lat, lon, d.toEpochDay())).nextInt(CODES.length)];
    }

    static double round1(double v) { return Math.round(v * 10) / 10.0; }

    static void answer(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        String body; int status = 200;
        try {
            double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException("coordinates out of range");
            // Any count of forecast_days is accepted here, and a negative one gives empty daily
            // arrays, whereas Open-Meteo answers 400 outside 0 to 16.
            int days = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
            // timezone=auto: the place's own time, here its longitude in whole hours
            ZoneOffset zone = ZoneOffset.ofHours("auto".equals(q.get("timezone")) ? (int) Math.round(lon / 15) : 0);
            // A timezone other than auto, such as a named zone, is read as UTC here, while
            // Open-Meteo applies the named zone.
            LocalDateTime now = LocalDateTime.now(zone);
            LocalDate today = now.toLocalDate();
            double hi = max(lat, lon, today), lo = min(lat, lon, today);
            double temp = round1(lo + (hi - lo) * Math.sin(Math.PI * Math.max(0, now.getHour() - 5) / 19.0));
            StringBuilder t = new StringBuilder(), c = new StringBuilder(), mx = new StringBuilder(), mn = new StringBuilder();
            for (int i = 0; i < days; i++) {
                LocalDate d = today.plusDays(i);
                String sep = i == 0 ? "" : ",";
                t.append(sep).append('"').append(d).append('"');
                c.append(sep).append(code(lat, lon, d));
                mx.append(sep).append(max(lat, lon, d));
                mn.append(sep).append(min(lat, lon, d));
            }
            // The body always holds these same current and daily fields whatever the request
            // lists, and lacks the timezone name, elevation and unit blocks Open-Meteo sends.
            body = String.format(Locale.US, "{\"latitude\":%s,\"longitude\":%s,\"utc_offset_seconds\":%d,"
                + "\"current\":{\"time\":\"%s\",\"interval\":900,\"temperature_2m\":%s,\"weather_code\":%d,\"is_day\":%d},"
                + "\"daily\":{\"time\":[%s],\"weather_code\":[%s],\"temperature_2m_max\":[%s],\"temperature_2m_min\":[%s]}}",
                lat, lon, zone.getTotalSeconds(), now.withSecond(0).withNano(0), temp, code(lat, lon, today),
                now.getHour() >= 6 && now.getHour() < 18 ? 1 : 0, t, c, mx, mn);
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":true,\"reason\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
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
