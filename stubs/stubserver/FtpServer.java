// Stand-in for the file server from which a channel's viewers fetch a file that its transmitter
// offers (ChatServer.Session.offerFile), for local runs and tests: a small passive-mode FTP server
// on 127.0.0.1 that serves files kept in memory (USER, PASS, TYPE, SIZE, PASV, REST, RETR, QUIT).
// A lossy link can be played: the first transfer of each file breaks off after some bytes.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FtpServer {
    private final ServerSocket control;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> sentOnce = new HashSet<>();
    private volatile int breakAfter = -1;

    private FtpServer(ServerSocket control) {
        this.control = control;
    }

    public static FtpServer start() throws IOException {
        final FtpServer server = new FtpServer(new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "FtpServer");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int port() {
        return control.getLocalPort();
    }

    public void put(String path, byte[] data) {
        files.put(path, data);
    }

    /** The first transfer of each file stops after this many bytes (-1: none does). */
    public void breakFirstTransferAfter(int bytes) {
        breakAfter = bytes;
    }

    public void stop() throws IOException {
        control.close();
    }

    private void acceptLoop() {
        while (!control.isClosed()) {
            try {
                final Socket socket = control.accept();
                Thread session = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "FtpSession");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        ServerSocket passive = null;
        long offset = 0;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            reply(out, "220 ready");
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split(" ", 2);
                String cmd = parts[0].toUpperCase(Locale.ROOT);
                String arg = parts.length > 1 ? parts[1] : "";
                if (cmd.equals("USER")) {
                    reply(out, "331 password please");
                } else if (cmd.equals("PASS")) {
                    reply(out, "230 logged in");
                } else if (cmd.equals("TYPE")) {
                    reply(out, "200 type set");
                } else if (cmd.equals("SIZE")) {
                    byte[] data = files.get(arg);
                    reply(out, data == null ? "550 no such file" : "213 " + data.length);
                } else if (cmd.equals("PASV")) {
                    passive = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                    int p = passive.getLocalPort();
                    reply(out, "227 Entering Passive Mode (127,0,0,1," + (p / 256) + "," + (p % 256) + ")");
                } else if (cmd.equals("REST")) {
                    offset = Long.parseLong(arg.trim());
                    reply(out, "350 restarting at " + offset);
                } else if (cmd.equals("RETR")) {
                    byte[] data = files.get(arg);
                    if (data == null || passive == null) {
                        reply(out, data == null ? "550 no such file" : "425 use PASV first");
                        continue;
                    }
                    reply(out, "150 sending");
                    boolean complete = send(passive, data, (int) Math.min(offset, data.length), firstTransfer(arg));
                    passive.close();
                    passive = null;
                    offset = 0;
                    reply(out, complete ? "226 done" : "426 connection broken, transfer aborted");
                } else if (cmd.equals("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else {
                    reply(out, "502 not implemented");
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (passive != null) {
                try {
                    passive.close();
                } catch (IOException e) {
                    // closing
                }
            }
        }
    }

    private synchronized boolean firstTransfer(String path) {
        return sentOnce.add(path);
    }

    /** Sends data from offset on the data connection; false when it broke off early. */
    private boolean send(ServerSocket passive, byte[] data, int offset, boolean first) throws IOException {
        int end = data.length;
        if (first && breakAfter >= 0) {
            end = Math.min(end, offset + breakAfter);
        }
        try (Socket dataSocket = passive.accept(); OutputStream out = dataSocket.getOutputStream()) {
            out.write(data, offset, end - offset);
        }
        return end == data.length;
    }

    private static void reply(Writer out, String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }
}
