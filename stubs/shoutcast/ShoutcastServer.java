/*
 * Stand-in for a Shoutcast (v1) stream server, for development and tests only: no such server is
 * served here. It streams one audio file's bytes, looped and paced at its bitrate, with the icy
 * headers to every stream request, and answers the status page /7.html from its real count of
 * open stream connections. Port, file, name, bitrate, max listeners and song are its settings:
 * constructor arguments, or the system properties shoutcast.port, shoutcast.file, shoutcast.name,
 * shoutcast.bitrate, shoutcast.max and shoutcast.song (see fromSystemProperties and main).
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ShoutcastServer implements Closeable
{
    private static final int CHUNKS_PER_SECOND = 10;

    private final ServerSocket serverSocket;
    private final byte[] audio;
    private final String name;
    private final int bitrate;
    private final int maxListeners;
    private volatile String song;
    /** Addresses of the open stream connections, one entry per connection. */
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    /**
     * Listens on port (0 for any free port) at once; call start() to serve.
     */
    public ShoutcastServer(int port, File audioFile, String name, int bitrate, int maxListeners,
                           String song) throws IOException
    {
        this.audio = Files.readAllBytes(audioFile.toPath());
        if (audio.length == 0) {
            throw new IOException("Empty audio file " + audioFile);
        }
        this.name = name;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.song = song;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static ShoutcastServer fromSystemProperties() throws IOException
    {
        return new ShoutcastServer(
                Integer.getInteger("shoutcast.port", 8000),
                new File(System.getProperty("shoutcast.file", "stream.mp3")),
                System.getProperty("shoutcast.name", "Stand-in stream"),
                Integer.getInteger("shoutcast.bitrate", 128),
                Integer.getInteger("shoutcast.max", 32),
                System.getProperty("shoutcast.song", ""));
    }

    public static void main(String[] args) throws IOException
    {
        ShoutcastServer server = fromSystemProperties();

        System.out.println("Serving on http://127.0.0.1:" + server.getPort() + "/");
        server.acceptLoop();
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public void setSong(String song)
    {
        this.song = song;
    }

    public synchronized int getCurrentListeners()
    {
        return listeners.size();
    }

    public ShoutcastServer start()
    {
        Thread acceptor = new Thread(this::acceptLoop, "shoutcast-accept");

        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    @Override
    public void close() throws IOException
    {
        serverSocket.close();
    }

    private void acceptLoop()
    {
        while (! serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "shoutcast-client");

                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // Closed: the loop ends.
            }
        }
    }

    private void serve(Socket socket)
    {
        try (Socket client = socket) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            String line;

            // Request headers are read and thrown away, so a client's Icy-MetaData: 1 header is
            // ignored and no icy-metaint song-title blocks are ever mixed into the audio. A real
            // Shoutcast v1 server honors that header and inserts them.
            while ((line = reader.readLine()) != null  &&  line.length() > 0) {
                // The headers are not needed.
            }
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1].split("\\?")[0] : "/";
            OutputStream out = client.getOutputStream();

            if ("/7.html".equals(path)) {
                writeStatus(out);
            } else {
                stream(client, out);
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private void writeStatus(OutputStream out) throws IOException
    {
        int current;
        int peak;
        int unique;

        synchronized (this) {
            current = listeners.size();
            peak = peakListeners;
            unique = new HashSet<>(listeners).size();
        }
        // The second field of the status line is fixed at 1. A real server puts its
        // source-connected status there.
        String body = "<html><body>" + current + ",1," + peak + "," + maxListeners + "," + unique
                + "," + bitrate + "," + song + "</body></html>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private void stream(Socket client, OutputStream out) throws IOException
    {
        InetAddress address = client.getInetAddress();

        synchronized (this) {
            if (listeners.size() >= maxListeners) {
                out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // Stream replies start with the status line HTTP/1.0 200 OK. A real Shoutcast v1
            // server answers stream requests with ICY 200 OK instead.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + name
                    + "\r\nicy-br: " + bitrate + "\r\nicy-pub: 0\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            int chunk = Math.max(1, bitrate * 1000 / 8 / CHUNKS_PER_SECOND);
            int offset = 0;

            while (! serverSocket.isClosed()) {
                for (int sent = 0; sent < chunk; ) {
                    int count = Math.min(chunk - sent, audio.length - offset);

                    out.write(audio, offset, count);
                    sent += count;
                    offset = (offset + count) % audio.length;
                }
                out.flush();
                Thread.sleep(1000 / CHUNKS_PER_SECOND);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }
}
