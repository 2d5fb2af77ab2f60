/*
 * connect opens a socket, writes the request with the request properties as headers, then reads
 * the status line and the headers into a map. It leaves the buffered stream positioned at the
 * body, which getInputStream returns. getHeaderField answers from that map, and
 * HttpURLConnection's helpers such as getContentType and getHeaderFieldInt read through it.
 * disconnect may come from another thread to end a blocking read.
 */
package com.melverex.aacdecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP GET over a plain socket for live streams. Unlike HttpURLConnection it accepts the SHOUTcast
 * status line "ICY 200 OK" as well as "HTTP/1.x 200". It sends uaString as the User-Agent and asks
 * HTTP/1.0, so the body is never chunked. Any status other than 200 fails connect().
 */
public class IcyURLConnection extends HttpURLConnection {
    /**
     * User-Agent sent by every connection.
     */
    public static String uaString = "";

    /**
     * Volatile because disconnect runs on a thread other than the one that connects.
     */
    private volatile Socket socket;
    private InputStream inputStream;
    /**
     * Keys are lower-cased with Locale.US; for a repeated header name the last value wins.
     */
    private final Map<String, String> headers = new HashMap<String, String>();

    public IcyURLConnection(URL url) {
        super(url);
    }

    @Override
    public synchronized void connect() throws IOException {
        if (connected) {
            return;
        }
        // getDefaultPort gives 80 for an http URL without a port.
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        socket = new Socket(url.getHost(), port);
        StringBuilder request = new StringBuilder("GET ").append(url.getFile().isEmpty() ? "/" : url.getFile())
                .append(" HTTP/1.0\r\nHost: ").append(url.getHost()).append(':').append(port)
                .append("\r\nUser-Agent: ").append(uaString).append("\r\n");
        // Request properties become headers, e.g. the Icy-MetaData: 1 that AACPlayer sets.
        for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
            for (String value : property.getValue()) {
                request.append(property.getKey()).append(": ").append(value).append("\r\n");
            }
        }
        OutputStream out = socket.getOutputStream();
        out.write(request.append("\r\n").toString().getBytes("ISO-8859-1"));
        out.flush();
        inputStream = new BufferedInputStream(socket.getInputStream());
        String status = readLine();
        // "ICY 200 OK" splits into ICY, 200 and OK; the limit of 3 keeps any spaces inside the
        // message.
        String[] parts = status.split(" ", 3);
        // readLine returns "" at end of stream as well as on the blank line, so the header loop
        // ends in both cases.
        for (String line = readLine(); !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        // Set before the status is checked, so a later connect() returns at once even after a
        // rejected status.
        connected = true;
        try {
            responseCode = Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            throw new IOException("Bad status line: " + status);
        }
        responseMessage = parts.length > 2 ? parts[2] : "";
        if (responseCode != HTTP_OK) {
            throw new IOException("Server returned " + status);
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = inputStream.read(); c != -1 && c != '\n'; c = inputStream.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        // ISO-8859-1 maps each byte to exactly one char.
        return line.toString("ISO-8859-1");
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Connects on first use; after that, connect returns at once.
        connect();
        return inputStream;
    }

    @Override
    public String getHeaderField(String name) {
        return name == null ? null : headers.get(name.toLowerCase(Locale.US));
    }

    /**
     * Closes the socket, which also ends a read blocked on another thread.
     */
    @Override
    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}
