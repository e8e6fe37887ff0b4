package app.util2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pridedex.voicerecorder.model.Record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.license.RecordManager;

/**
 * Wi-Fi transfer: a small web server on port 8800 that lists the recordings and serves them for
 * download to a browser on the same network. Every page asks for the PIN that the sheet shows;
 * a wrong PIN gets the PIN form and nothing else.
 * Pages: "/?pin=…" the list, "/download?pin=…&file=<name>" a recording, "/shutdown?pin=…" ends
 * the transfer.
 */
public class HttpServer {
    public static final int PORT = 8800;

    public interface ServerListener {
        void onShutdown();

        void onDataRequest();

        void onDownload(String filename);
    }

    private final Context context;
    private final ServerListener listener;
    private final String pin;
    private volatile ServerSocket serverSocket;
    private volatile boolean stopped;

    public HttpServer(Context context, ServerListener listener, String pin) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.pin = pin;
    }

    public static String generatePin() {
        return String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000));
    }

    /**
     * Listens on a background thread until stop(); a port that can't be opened leaves it
     * stopped.
     */
    public void start() {
        new Thread(this::acceptLoop, "HttpServer").start();
    }

    public void stop() {
        stopped = true;
        ServerSocket socket = serverSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PORT));
            serverSocket = socket;
            while (!stopped) {
                Socket client = socket.accept();
                new Thread(() -> serve(client), "HttpServer-client").start();
            }
        } catch (IOException ignored) {
            // Closed by stop(), or the port is taken.
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            String[] parts = line == null ? new String[0] : line.split(" ");
            if (parts.length < 2) return;
            Uri request = Uri.parse(parts[1]);
            OutputStream out = socket.getOutputStream();
            String given = request.getQueryParameter("pin");
            if (!pin.equals(given)) {
                sendPage(out, given == null ? "200 OK" : "403 Forbidden", "<form><p>PIN <input name=\"pin\" autofocus>"
                        + " <button>OK</button></p></form>");
                return;
            }
            String path = request.getPath() == null ? "/" : request.getPath();
            if (path.equals("/download")) {
                sendRecording(out, request.getQueryParameter("file"));
            } else if (path.equals("/shutdown")) {
                sendPage(out, "200 OK", "<p>Disconnected.</p>");
                stop();
                listener.onShutdown();
            } else {
                listener.onDataRequest();
                sendPage(out, "200 OK", listPage());
            }
        } catch (IOException ignored) {
            // The browser went away.
        }
    }

    private List<File> recordings() {
        List<File> files = new ArrayList<>();
        for (Object record : new ArrayList<>(RecordManager.getInstance(context).getRecords())) {
            File file = new File(((Record) record).getPath());
            if (file.isFile()) files.add(file);
        }
        return files;
    }

    private String listPage() {
        StringBuilder page = new StringBuilder("<h1>Recordings</h1><ul>");
        for (File file : recordings()) {
            String link = new Uri.Builder().path("/download").appendQueryParameter("pin", pin)
                    .appendQueryParameter("file", file.getName()).build().toString();
            page.append("<li><a href=\"").append(TextUtils.htmlEncode(link)).append("\">")
                    .append(TextUtils.htmlEncode(file.getName())).append("</a></li>");
        }
        String shutdown = "/shutdown?pin=" + Uri.encode(pin);
        return page.append("</ul><p><a href=\"").append(shutdown).append("\">Disconnect</a></p>").toString();
    }

    /**
     * Only a file of the recordings list is served, looked up by its name.
     */
    private void sendRecording(OutputStream out, String name) throws IOException {
        for (File file : recordings()) {
            if (!file.getName().equals(name)) continue;
            listener.onDownload(name);
            String header = "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n"
                    + "Content-Length: " + file.length() + "\r\n"
                    + "Content-Disposition: attachment; filename=\"" + name.replace("\"", "") + "\"\r\n\r\n";
            out.write(header.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return;
        }
        sendPage(out, "404 Not Found", "<p>No such recording.</p>");
    }

    private static void sendPage(OutputStream out, String status, String body) throws IOException {
        byte[] html = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Voice Recorder</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + html.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(html);
    }
}
