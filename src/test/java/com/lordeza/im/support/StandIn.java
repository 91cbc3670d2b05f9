/*
 * Launches the Python stub server at most once per JVM on PORT and reads back what it has
 * recorded. PORT comes from the standin.port system property and defaults to 18080. ensureStarted
 * sets the JVM truststore properties on every call, then returns early if this class already
 * started a process or if something already answers on the port. Otherwise it starts python3 with
 * the port and keys in its environment, logs to target/standin.log, and waits for the port to
 * open. state() fetches /_state as one JSON object.
 */
package com.lordeza.im.support;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.springframework.util.StreamUtils;

/** Starts stubs/standin.py once per test JVM (unless it already listens) and reads its state. */
public final class StandIn {
    public static final int PORT = Integer.parseInt(System.getProperty("standin.port", "18080"));
    public static final String URL = "http://127.0.0.1:" + PORT;
    private static Process process;

    private StandIn() {
    }

    public static synchronized void ensureStarted() {
        // The VOD SDK speaks HTTPS to the stand-in, whose certificate the truststore holds.
        System.setProperty("javax.net.ssl.trustStore", "stubs/.cert/truststore.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        if (process != null || listening()) {
            return;
        }
        try {
            ProcessBuilder pb = new ProcessBuilder("python3", "stubs/standin.py").redirectErrorStream(true)
                    .redirectOutput(new File("target/standin.log"));
            pb.environment().put("STANDIN_PORT", String.valueOf(PORT));
            // the IM applications of deploy-data.sql and seed.sql: the stand-in verifies UserSigs with their keys
            pb.environment().put("STANDIN_IM_KEYS", "1400000001=test-sdk-key-0123456789abcdef,1400000002=other-sdk-key-0123456789abcdef");
            process = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Waits for up to 100 × 100 ms = 10 s for the port to open.
            for (int i = 0; i < 100 && !listening(); i++) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in did not start", e);
        }
        // Reached when the wait ran out or the process exited early, and the log file holds its
        // output.
        if (!listening()) {
            throw new IllegalStateException("stand-in did not start, see target/standin.log");
        }
    }

    /**
     * A plain TCP connect counts as up, and any failure to connect counts as not listening.
     */
    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Everything the stand-in keeps (see stubs/standin.py). */
    public static JSONObject state() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(URL + "/_state").openConnection();
            return JSON.parseObject(StreamUtils.copyToString(c.getInputStream(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
