/*
 * Black-box tests for the Main server. Each test writes port.txt, and optionally data.txt, into a
 * fresh temp folder, launches Main there as a child JVM and waits for its start banner in the log.
 * It then talks to Main over TCP on localhost. ask opens a new connection per request, sends the
 * lines joined by newlines and returns only the first reply line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Каждый тест запускает настоящий Main отдельным процессом во временной папке со свободным портом
class MainTest {
    @TempDir
    Path dir;
    private int port;
    private Process server;

    private void start(String... users) throws Exception {
        // Only the first start in a test writes these files, so a start after stop reuses the same
        // port and the existing data.txt, as the restart test needs.
        if (!Files.exists(dir.resolve("port.txt"))) {
            // Без пользователей data.txt не создается: сервер запускается и без него
            if (users.length > 0) {
                Files.write(dir.resolve("data.txt"), List.of(users));
            }
            // Port 0 lets the OS pick a free port, and the socket is closed again so that Main can
            // bind it.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            Files.writeString(dir.resolve("port.txt"), port + "\n");
        }
        // Main runs on the same JVM and classpath as the test runner.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Main")
                .directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("server.log").toFile()).start();
        // Polls the log every 10 ms, and fails with the log contents if the process dies before
        // printing the banner, instead of looping forever.
        while (!output().contains("Server started. Waiting for connections...")) {
            assertTrue(server.isAlive(), "server did not start: " + output());
            Thread.sleep(10);
        }
    }

    private String output() throws Exception {
        return Files.readString(dir.resolve("server.log"));
    }

    @AfterEach
    void stop() throws Exception {
        // Runs after every test, and is also called directly in the restart test, where this hook
        // later stops the second process.
        server.destroy();
        server.waitFor();
    }

    private Socket connect() throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // With a five-second read timeout, a missing reply fails the test instead of hanging it.
        socket.setSoTimeout(5000);
        return socket;
    }

    private String ask(String... lines) throws Exception {
        try (Socket socket = connect()) {
            // Autoflush makes println send all lines plus a final newline at once.
            new PrintWriter(socket.getOutputStream(), true).println(String.join("\n", lines));
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    @Test
    void looksUpKnownHwidsOnly() throws Exception {
        // The hw3 record has only three fields, so it is expected to answer "0", like an unknown
        // hwid.
        start("hw1:alice:pw1:vip:admin", "hw2:bob:pw2:none:user", "hw3:broken:line");
        assertEquals("1:alice:pw1:vip:admin", ask("hw1"));
        assertEquals("1:bob:pw2:none:user", ask("hw2"));
        assertEquals("0", ask("unknown"));
        assertEquals("0", ask("hw3"));
    }

    @Test
    void addedUserIsStoredAndKeptAfterRestart() throws Exception {
        start();
        assertEquals("User added successfully.", ask("ADD_USER", "hw9", "carol", "pw9", "tag9", "mod"));
        assertEquals("1:carol:pw9:tag9:mod", ask("hw9"));
        assertEquals(List.of("hw9:carol:pw9:tag9:mod"), Files.readAllLines(dir.resolve("data.txt")));
        assertEquals("User not added: ':' is not allowed.", ask("ADD_USER", "hw:8", "dave", "pw8", "tag8", "user"));
        // An empty last field is accepted and comes back as a trailing colon.
        assertEquals("User added successfully.", ask("ADD_USER", "hw7", "erin", "pw7", "tag7", ""));
        List<Callable<String>> adds = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            String hwid = "many" + i;
            adds.add(() -> ask("ADD_USER", hwid, "user", "pw", "tag", "role"));
        }
        for (Future<String> answer : Executors.newFixedThreadPool(20).invokeAll(adds)) {
            assertEquals("User added successfully.", answer.get());
        }
        // Carol and erin plus 40 concurrent adds give 42 lines, so no write was lost and the
        // rejected hw:8 was never stored.
        assertEquals(42, Files.readAllLines(dir.resolve("data.txt")).size());
        stop();
        start();
        assertEquals("1:carol:pw9:tag9:mod", ask("hw9"));
        assertEquals("1:erin:pw7:tag7:", ask("hw7"));
        assertEquals("1:user:pw:tag:role", ask("many39"));
    }

    @Test
    void broadcastReachesEveryConnectedClient() throws Exception {
        start();
        try (Socket first = connect(); Socket second = connect()) {
            // Waits until the log shows both idle clients before broadcasting.
            while (output().lines().filter(l -> l.startsWith("Client connected")).count() < 2) {
                Thread.sleep(10);
            }
            Thread.sleep(200);
            assertEquals("IRC: 127.0.0.1 > hello all", ask("BROADCAST", "hello all"));
            assertEquals("IRC: 127.0.0.1 > again", ask("BROADCAST", "again"));
            for (Socket idle : List.of(first, second)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(idle.getInputStream()));
                // Each idle client must receive both broadcasts in order, with the same text the
                // sender got back.
                assertEquals("IRC: 127.0.0.1 > hello all", reader.readLine());
                assertEquals("IRC: 127.0.0.1 > again", reader.readLine());
            }
        }
    }
}
