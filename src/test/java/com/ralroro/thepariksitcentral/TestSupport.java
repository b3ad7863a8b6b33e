package com.ralroro.thepariksitcentral;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared test steps: the server stand-in, a signed-in user, and waiting for the server's answer. */
public final class TestSupport {
    /**
     * The user the server knows. The password must match its records or requests are refused.
     */
    public static final String UID = "S1001";
    public static final String PASS = "exam@123";

    private TestSupport() {
    }

    /**
     * Starts the server stand-in in a process of its own (JSSE's server side does not run inside
     * Robolectric's sandbox), unless one already answers on port 443.
     */
    public static synchronized void startServer() {
        // Later tests in the same JVM reuse the process already listening. Synchronized, so two
        // callers cannot start two servers.
        if (serverAnswers()) {
            return;
        }
        try {
            // Runs the single source file with the launcher of the current JDK, passing on the
            // keystore and data paths.
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Dstubserver.keystore=" + System.getProperty("stubserver.keystore"),
                    "-Dstubserver.data=" + System.getProperty("stubserver.data"),
                    "stubs/server/java/stubserver/StubServer.java")
                    .redirectErrorStream(true).redirectOutput(new File("target/stub-server/server.log")).start();
            // Ends the server process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls for up to 300 × 100 ms = 30 s. If it never answers, the method returns anyway
            // and later requests fail.
            for (int i = 0; i < 300 && !serverAnswers(); i++) {
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean serverAnswers() {
        // Any accepted connection counts: only the open port is checked.
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Stores the sign-in that LoginActivity stores for the stand-in's S1001. */
    public static void signIn() {
        // commit, not apply, so the values are on disk before an activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("isAppAccessible", "true").putString("uid", UID).putString("pass", PASS)
                .putString("uname", "Asha Verma").putString("registeredby", "RALRORO").putString("usertype", "student")
                .commit();
    }

    /** Grants what Home asks for through Dexter on resume (else Dexter's activity is started). */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
    }

    /**
     * FileProvider keeps the roots it resolved in a static cache, while Robolectric gives each test
     * new storage folders: a test that opens files through it starts with the cache empty.
     */
    public static void forgetFileProviderRoots() {
        try {
            // Reflection on FileProvider's private field name. This fails with an AssertionError
            // if the field is absent.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (real time passes for the network threads) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // A 20 s deadline on the monotonic clock.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Advances the looper clock by 10 ms to run due tasks. The sleep then gives network
            // threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs what the satisfying answer has queued, so its callbacks finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
