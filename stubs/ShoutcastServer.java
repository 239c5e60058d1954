/*
 * STAND-IN, not part of the app: a small Shoutcast-style stream server for this machine, standing
 * in for the outside stream servers that the screens' live-stream entries name.
 *
 *   java stubs/ShoutcastServer.java [port] [audio-file]
 *
 * Listens on 127.0.0.1 (port 8000, audio file src/main/assets/tone.wav by default).
 * - GET /7.html  the status page, one line computed from the server's own state:
 *                currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 *                (streamstatus 1 while there is a file to stream; song title = the file's name
 *                without extension; bitrate from the WAV header or the first MP3 frame).
 * - GET anything else  the stream: the audio file, sent over and over at its bitrate, for as long
 *                as the listener stays connected. 503 when MAX_LISTENERS are connected, 404 when
 *                there is no file (the server then reports itself offline).
 * Prints "listening on http://127.0.0.1:PORT/" once it accepts connections.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShoutcastServer {

    static final int MAX_LISTENERS = 32;

    final byte[] audio;
    final String title;
    final String contentType;
    final int bitrate;
    /** The address of each connected listener, one entry per connection. */
    final List<InetAddress> listeners = new ArrayList<>();
    int peakListeners;

    ShoutcastServer(File file) throws IOException {
        audio = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        title = audio == null ? "" : dot > 0 ? name.substring(0, dot) : name;
        contentType = name.toLowerCase().endsWith(".wav") ? "audio/wav" : "audio/mpeg";
        bitrate = audio == null ? 0 : bitrateOf(audio);
    }

    /** kbit/s from a WAV header's byte rate or the first MPEG-1 Layer III frame header; 128 otherwise. */
    static int bitrateOf(byte[] data) {
        if (data.length > 32 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(data, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            int byteRate = (data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16 | (data[31] & 0xff) << 24;
            return byteRate * 8 / 1000;
        }
        int[] layer3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        for (int i = 0; i + 2 < data.length; i++) {
            // frame sync, MPEG-1, Layer III
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xfe) == 0xfa) {
                int index = (data[i + 2] & 0xf0) >> 4;
                if (index > 0 && index < layer3.length) {
                    return layer3[index];
                }
            }
        }
        return 128;
    }

    synchronized String statusLine() {
        Set<InetAddress> unique = new HashSet<>(listeners);
        return listeners.size() + "," + (audio != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                + "," + unique.size() + "," + bitrate + "," + title;
    }

    synchronized boolean join(InetAddress address) {
        if (audio == null || listeners.size() >= MAX_LISTENERS) {
            return false;
        }
        listeners.add(address);
        peakListeners = Math.max(peakListeners, listeners.size());
        return true;
    }

    synchronized void leave(InetAddress address) {
        listeners.remove(address);
    }

    void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String requestLine = readHead(in);
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                byte[] body = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + statusLine()
                        + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
                return;
            }
            InetAddress address = socket.getInetAddress();
            if (!join(address)) {
                String status = audio == null ? "404 Not Found" : "503 Server Full";
                out.write(("HTTP/1.0 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            try {
                // Answers with an HTTP/1.0 status line and never inserts ICY metadata blocks, even
                // when a request asks for them with an Icy-MetaData header. A SHOUTcast v1 server
                // answers with "ICY 200 OK" and, for such requests, sends icy-metaint and
                // interleaves title metadata into the audio.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nicy-name: " + title + "\r\nicy-br: "
                        + bitrate + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                // a tenth of a second of audio at a time, paced at the bitrate
                int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
                for (int offset = 0; ; offset = (offset + chunk) % audio.length) {
                    out.write(audio, offset, Math.min(chunk, audio.length - offset));
                    out.flush();
                    Thread.sleep(100);
                }
            } finally {
                leave(address);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }

    /** Reads the request head and returns its first line. */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n") || text.endsWith("\n\n")) {
                break;
            }
        }
        String text = head.toString(StandardCharsets.ISO_8859_1);
        int end = text.indexOf('\n');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File file = new File(args.length > 1 ? args[1] : "src/main/assets/tone.wav");
        ShoutcastServer server = new ShoutcastServer(file);
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        System.out.println("listening on http://127.0.0.1:" + serverSocket.getLocalPort() + "/ streaming "
                + (server.audio != null ? file.getPath() + " at " + server.bitrate + " kbit/s" : "nothing (offline)"));
        System.out.flush();
        while (true) {
            Socket socket = serverSocket.accept();
            new Thread(() -> server.serve(socket)).start();
        }
    }
}
