package tv.ip.my.controller;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives a file that a transmitter offers in the channel: it fetches it by FTP (passive, binary)
 * from the server and port the session announced, into the Downloads folder. A data connection
 * that breaks early leaves a gap; the listener hears the missing byte range, and once the sender
 * says it reached the end of the file (verifyPendingPackets) the rest is fetched again from where
 * it stopped. All callbacks come on the transfer's own thread.
 */
public class FileTransferController {
    private static final String TAG = "FTPLOG";
    private static final int TIMEOUT_MS = 15000;
    private static final Pattern PASV_REPLY = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

    public interface FileTransferListener {
        /** progress: 0..100; isRecovery: the missing part is being fetched again. */
        void onProgress(int progress, boolean isRecovery, String filename);

        /** Bytes rangeFrom..rangeTo did not arrive over the data port. */
        void onPacketRangeLost(int rangeFrom, int rangeTo, int dataPort);

        void onFinish(boolean status, File file);
    }

    private final FileTransferListener listener;
    private String serverIp;
    private int ftpPort;
    private String ftpUsername;
    private String filePath;
    private File file;
    private volatile long size = -1;
    private volatile long received;
    private volatile boolean running;
    private volatile boolean finished;
    private Socket controlSocket;
    private Socket dataSocket;

    public FileTransferController(FileTransferListener listener) {
        this.listener = listener;
    }

    public void start(int mediaId, String serverIp, String username, String filePath, boolean overwrite,
                      String ftpUsername, int ftpPort) {
        this.serverIp = serverIp;
        this.ftpPort = ftpPort;
        this.ftpUsername = ftpUsername;
        this.filePath = filePath;
        this.file = targetFile(filePath.substring(filePath.lastIndexOf('/') + 1), overwrite);
        fetch(false);
    }

    /** The sender reached the end of the file: fetch whatever is still missing. */
    public synchronized void verifyPendingPackets() {
        if (!running && !finished && (size < 0 || received < size)) {
            fetch(true);
        }
    }

    /** Stops the transfer; the listener hears nothing more. */
    public synchronized void finish() {
        finished = true;
        close(dataSocket);
        close(controlSocket);
    }

    private static File targetFile(String name, boolean overwrite) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File target = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; !overwrite && target.exists(); i++) {
            target = new File(dir, base + " (" + i + ")" + ext);
        }
        return target;
    }

    private synchronized void fetch(final boolean recovery) {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(recovery);
            }
        }, "FileTransfer").start();
    }

    private void download(boolean recovery) {
        int dataPort = 0;
        long from = received;
        try {
            controlSocket = new Socket();
            controlSocket.connect(new InetSocketAddress(serverIp, ftpPort), TIMEOUT_MS);
            controlSocket.setSoTimeout(TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(controlSocket.getInputStream(), "UTF-8"));
            Writer out = new OutputStreamWriter(controlSocket.getOutputStream(), "UTF-8");
            expect(in, 2);
            if (command(in, out, "USER " + ftpUsername) == 3) {
                expectReply(command(in, out, "PASS guest"), 2);
            }
            expectReply(command(in, out, "TYPE I"), 2);
            String[] reply = new String[1];
            if (command(in, out, "SIZE " + filePath, reply) == 2) {
                size = Long.parseLong(reply[0].substring(4).trim());
            }
            expectReply(command(in, out, "PASV", reply), 2);
            Matcher m = PASV_REPLY.matcher(reply[0]);
            if (!m.find()) {
                throw new IOException("PASV: " + reply[0]);
            }
            dataPort = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
            if (from > 0) {
                expectReply(command(in, out, "REST " + from), 3);
            }
            dataSocket = new Socket();
            dataSocket.connect(new InetSocketAddress(serverIp, dataPort), TIMEOUT_MS);
            dataSocket.setSoTimeout(TIMEOUT_MS);
            expectReply(command(in, out, "RETR " + filePath), 1);
            try (InputStream data = dataSocket.getInputStream();
                 OutputStream fileOut = new FileOutputStream(file, from > 0)) {
                byte[] buffer = new byte[16384];
                int lastProgress = -1;
                int n;
                while ((n = data.read(buffer)) > 0) {
                    fileOut.write(buffer, 0, n);
                    received += n;
                    int progress = size > 0 ? (int) (received * 100 / size) : 0;
                    if (progress != lastProgress && !finished) {
                        lastProgress = progress;
                        listener.onProgress(progress, recovery, file.getName());
                    }
                }
            }
            close(dataSocket);
            expect(in, 2);
            command(in, out, "QUIT");
            close(controlSocket);
            running = false;
            if (!finished && (size < 0 || received >= size)) {
                finished = true;
                listener.onFinish(true, file);
            } else if (!finished) {
                listener.onPacketRangeLost((int) received, (int) (size - 1), dataPort);
            }
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "download: " + e.getMessage());
            close(dataSocket);
            close(controlSocket);
            running = false;
            if (finished) {
                return;
            }
            if (received > from && size > 0) {
                // Part of the file came: the rest is asked for again when the sender ends.
                listener.onPacketRangeLost((int) received, (int) (size - 1), dataPort);
            } else {
                finished = true;
                listener.onFinish(false, file);
            }
        }
    }

    private static int command(BufferedReader in, Writer out, String line) throws IOException {
        return command(in, out, line, new String[1]);
    }

    /** Sends a command line and answers the first digit of the reply; reply[0] gets its last line. */
    private static int command(BufferedReader in, Writer out, String line, String[] reply) throws IOException {
        out.write(line + "\r\n");
        out.flush();
        return read(in, reply);
    }

    private static void expect(BufferedReader in, int digit) throws IOException {
        expectReply(read(in, new String[1]), digit);
    }

    private static void expectReply(int code, int digit) throws IOException {
        if (code != digit) {
            throw new IOException("FTP reply " + code + "xx");
        }
    }

    /** Reads one reply, skipping the lines of a multi-line one ("123-..." up to "123 ..."). */
    private static int read(BufferedReader in, String[] reply) throws IOException {
        String line = in.readLine();
        if (line == null || line.length() < 3) {
            throw new IOException("FTP connection closed");
        }
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " ";
            while (!(line = in.readLine()).startsWith(end)) {
                // inside a multi-line reply
            }
        }
        reply[0] = line;
        return line.charAt(0) - '0';
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
