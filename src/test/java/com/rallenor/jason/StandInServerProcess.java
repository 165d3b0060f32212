/*
 * Starts the server script once per JVM, using this JVM's own java launcher, then points the HTTP
 * proxy properties at it. The static process and the synchronized start() make every later call
 * return at once. Readiness is read from the banner in the log file, and a shutdown hook ends the
 * process when the JVM exits.
 */
package com.rallenor.jason;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Test helper: runs stubs/server/StandInServer.java (the README command) on a free port and points
 * this JVM's HTTP proxy at it, as runs do with -Dhttp.proxyHost/-Dhttp.proxyPort.
 */
public class StandInServerProcess {
    static Process process;

    public static synchronized void start() throws Exception {
        if (process == null) {
            int port;
            // Port 0 picks a free port, which is released again before the child process binds it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            File log = new File("target/stand-in-server-" + port + ".log");
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java",
                    "--port", String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long end = System.currentTimeMillis() + 60000;
            // Reads the log every 100 ms for the banner text. Gives up after 60 s, or as soon as
            // the process has exited.
            while (!(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("stand-in server"))) {
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    throw new IllegalStateException("stand-in server did not start");
                }
                Thread.sleep(100);
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
    }
}
