/*
 * Speaks HTTP/1.0 over a raw socket for the uploaders, one request per socket. Callers keep a
 * fixed order: open, startRequest, any addHeader calls, finishHeaders, then write the body to
 * outputStream and call readResponse, which flushes and parses the reply. Header lines collect in
 * a buffer, so nothing reaches the wire until finishHeaders. The next open closes the old socket.
 * The layer hook lets a subclass wrap the connected socket.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;

/**
 * One HTTP/1.0 request at a time over a plain socket. The callers write the header lines and the
 * body themselves; open() starts a new request on a new socket.
 */
public class HttpConnection
{
    public URL requestUrl;
    /**
     * The verb for the request line; callers set it before startRequest.
     */
    public String method = "POST";
    /**
     * When set, the plain socket connects through this proxy.
     */
    public Proxy proxy;
    public String cookie;
    public String authorization;
    /**
     * A buffered stream over the current socket, replaced by every open.
     */
    public OutputStream outputStream;
    private Socket socket;
    /**
     * Header lines waiting for the current request; open clears them.
     */
    private StringBuffer headers = new StringBuffer();
    /**
     * Keeps finishHeaders from writing the header block twice.
     */
    private boolean headersSent;

    public HttpConnection(String url) throws MalformedURLException
    {
        requestUrl = new URL(url);
    }

    /** the socket to talk over; HttpsConnection layers TLS on it */
    protected Socket layer(Socket plain, String host, int port) throws IOException
    {
        return plain;
    }

    public final void open() throws IOException
    {
        // Closing first means the object never holds two sockets, so the previous reply must be
        // read before calling this.
        close();
        String host = requestUrl.getHost();
        // A url without a port gets the scheme default, for example 80 for http and 443 for https.
        int port = requestUrl.getPort() == -1 ? requestUrl.getDefaultPort() : requestUrl.getPort();
        Socket plain = proxy == null ? new Socket() : new Socket(proxy);
        plain.connect(new InetSocketAddress(host, port));
        socket = layer(plain, host, port);
        outputStream = new BufferedOutputStream(socket.getOutputStream());
        headers.setLength(0);
        headersSent = false;
    }

    public final void startRequest()
    {
        // Uses the path plus query. A url with neither gets "/".
        String target = requestUrl.getFile().equals("") ? "/" : requestUrl.getFile();
        addHeader(method + " " + target + " HTTP/1.0");
        // The Host line repeats an explicit port, for example "Host: example.org:8080".
        addHeader("Host: " + requestUrl.getHost() + (requestUrl.getPort() == -1 ? "" : ":" + requestUrl.getPort()));
        if (cookie != null) addHeader("Cookie: " + cookie);
        if (authorization != null) addHeader("Authorization: " + authorization);
    }

    public final void addHeader(String line)
    {
        headers.append(line).append("\r\n");
    }

    /** sends the headers and the blank line, once a request */
    public final void finishHeaders() throws IOException
    {
        if (headersSent) return;
        headersSent = true;
        // The extra CRLF is the blank line that ends the header block. The text is sent as UTF-8.
        outputStream.write(headers.append("\r\n").toString().getBytes("UTF-8"));
    }

    public final void finishRequest() throws IOException
    {
        outputStream.flush();
    }

    /** The response body; an IOException when the status is not 2xx. */
    public final Object readResponse() throws IOException
    {
        finishRequest();
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String status = readLine(in);
        // For example, "HTTP/1.1 201 Created" passes, while "HTTP/1.0 404 Not Found" throws with
        // that status line.
        if (status == null || !status.matches("HTTP/\\S+ 2\\d\\d.*"))
            throw new IOException("Server response: " + status);
        long length = -1;
        // Reads header lines up to the blank line and keeps only Content-Length. The 15 is the
        // length of "content-length:".
        for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in))
            if (line.toLowerCase().startsWith("content-length:"))
                length = Long.parseLong(line.substring(15).trim());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int c;
        while (body.size() != length && (c = in.read()) != -1) body.write(c);
        return body.toString("UTF-8");
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') line.write(c);
        // Returns null only at end of stream with nothing read, which also ends the header loop.
        if (c == -1 && line.size() == 0) return null;
        return line.toString("UTF-8").trim();
    }

    public final void close() throws IOException
    {
        if (socket != null) socket.close();
        socket = null;
    }
}
