package be.teltadex.tetsuki;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helpers: the stand-in server (stubs/IgsServer.java) in a process of its own, and raw
 * protocol clients that log in to it in client mode and send commands, e.g. to play a game.
 */
class Igs implements Closeable {
    final Process process;
    final int port;

    /** Starts the stand-in on a free port; args are its accounts ("--user", "bob:pw:2d") etc. */
    Igs(String... args) throws IOException {
        this(0, args);
    }

    Igs(int port, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/IgsServer.java", String.valueOf(port)));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        this.port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
        Thread echo = new Thread(() -> out.lines().forEach(System.out::println));
        echo.setDaemon(true);
        echo.start();
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** A client in client mode; lines are kept until waitFor passes them. */
    class Client implements Closeable {
        final String name;
        final Socket socket;
        final OutputStream out;
        final List<String> lines = new ArrayList<>();

        Client(String name, String password) throws IOException {
            this.name = name;
            socket = new Socket("127.0.0.1", port);
            out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            Thread reader = new Thread(() -> {
                StringBuilder b = new StringBuilder();
                try {
                    for (int c; (c = in.read()) >= 0; )
                        if (c == '\n') {
                            synchronized (lines) {
                                lines.add(b.toString().trim());
                            }
                            b.setLength(0);
                        } else
                            b.append((char) c);
                } catch (IOException e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            send(name);
            send(password);
            send("toggle client true");
            waitFor("Set client to be True.");
        }

        void send(String line) throws IOException {
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        /** The first line that contains text, within about 5 s; the lines up to it are dropped. */
        String waitFor(String text) {
            for (int t = 0; t < 250; t++) {
                synchronized (lines) {
                    while (!lines.isEmpty()) {
                        String line = lines.remove(0);
                        if (line.contains(text))
                            return line;
                    }
                }
                AppTest.pump(250); // the app's lines go out only while its loopers run
            }
            throw new AssertionError("no line with " + text);
        }

        /** Sends a line and waits for the line that shows it done. */
        String send(String line, String reply) throws IOException {
            send(line);
            return waitFor(reply);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** white and black start a game with 10 minutes and 10 minutes byo-yomi; returns its number. */
    static int match(Client white, Client black, String size) throws IOException {
        white.send("match " + black.name + " W " + size + " 10 10", "Requesting match");
        black.waitFor("Use <match");
        String created = black.send("match " + white.name + " B " + size + " 10 10", "Creating match");
        white.waitFor("15 Game");
        return Integer.parseInt(created.replaceAll("\\D+", " ").trim().split(" ")[1]);
    }
}
