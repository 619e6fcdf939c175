/*
 * Runs one server process per test class. start launches a single-file Java program with the test
 * JVM's own java binary and polls port 8080 until it accepts a connection; stop kills the process
 * and waits for it to exit. Tests also call stop and start mid-test to cause network failures.
 */
package com.mobile.androidapprecharge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.net.Socket;
import java.util.function.BooleanSupplier;

/** The tests' base: starts the recharge server stand-in as a child process, and waits on the main looper for answers. */
public abstract class StandIn {
    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RechargeServer.java")
                .inheritIO().start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket("localhost", 8080)) {
                return;
            } catch (Exception notYet) {
                // Fails early if the process has already exited, instead of waiting the full 60
                // seconds.
                if (!server.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the recharge server stand-in did not start");
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.destroy();
        server.waitFor();
    }

    static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer in time");
            }
            Thread.sleep(20);
            // Runs the tasks that worker threads posted to the main looper, such as
            // HttpRequestTask callbacks, so the condition can become true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
