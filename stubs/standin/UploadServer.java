/*
 * Stand-in for the web server that receives the applet's uploads: a plain HTTP/1.0 server on
 * localhost that stores what it receives in a folder given at its start, and serves it back.
 * - multipart POST: it reads Content-Length bytes, and unless they hold the closing delimiter it
 *   answers 400; each file is stored under its filename (a relative path); the reply lists the
 *   stored files as links, with their sizes, and the text fields received.
 * - the resumable protocol of ChunkedUploader (GET/POST on the url) and of ResumableUploader (PUT on the script
 *   and on each file's path), with the params fname, offset and hash: cmd=0 gives the session
 *   hash, cmd=1 the bytes held of a file (nothing for a file it has not had), cmd=2 lists the
 *   session's files, cmd=3 pauses it; a request without cmd writes its body into the file at the
 *   offset.
 * - GET without cmd serves a stored file.
 * A chunk or PUT body cut short keeps the bytes that came, so a stopped upload resumes. Given a
 * keystore, it serves TLS, for https urls.
 *
 * java -cp ... standin.UploadServer PORT FOLDER [KEYSTORE PASSWORD]
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadServer implements Runnable
{
    private static final String BYTES = "ISO-8859-1";
    private final ServerSocket server;
    private final File root;
    private final String scheme;
    /** session hash to the names of the files written in that session */
    private final Map<String, Set<String>> sessions = new HashMap<String, Set<String>>();
    private final Random random = new Random();

    public UploadServer(int port, File root, File keystore, String password) throws Exception
    {
        this.root = root;
        ServerSocketFactory factory = ServerSocketFactory.getDefault();
        if (keystore != null)
        {
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            keys.load(new FileInputStream(keystore), password.toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            factory = tls.getServerSocketFactory();
        }
        scheme = keystore == null ? "http" : "https";
        server = factory.createServerSocket();
        // a receive window as small as across a network, so a stopped upload leaves data unsent
        server.setReceiveBufferSize(65536);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        Thread acceptor = new Thread(this, "upload server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception
    {
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), new File(args[1]),
            args.length > 3 ? new File(args[2]) : null, args.length > 3 ? args[3] : null);
        System.out.println("Upload server at " + server.scheme + "://localhost:" + server.getPort() + "/ storing into " + args[1]);
        Thread.sleep(Long.MAX_VALUE);
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public void close() throws IOException
    {
        server.close();
    }

    public void run()
    {
        while (!server.isClosed())
        {
            try
            {
                final Socket socket = server.accept();
                Thread handler = new Thread()
                {
                    public void run() { handle(socket); }
                };
                handler.setDaemon(true);
                handler.start();
            }
            catch (IOException e) {}
        }
    }

    private void handle(Socket socket)
    {
        try
        {
            socket.setSoTimeout(5000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in))
                headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
            String target = request[1];
            int q = target.indexOf('?');
            String path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), "UTF-8").substring(1);
            Map<String, String> query = new HashMap<String, String>();
            if (q >= 0)
                for (String pair : target.substring(q + 1).split("&"))
                    if (pair.indexOf('=') > 0)
                        query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            String name = query.containsKey("fname") ? query.get("fname") : path;
            String host = headers.get("host");
            String contentType = headers.get("content-type");
            String status = "200 OK", type = "text/html; charset=UTF-8";
            byte[] body;
            if (query.containsKey("cmd"))
                body = command(query.get("cmd"), name, query.get("hash"), host).getBytes("UTF-8");
            else if (request[0].equals("GET"))
            {
                File file = new File(root, path);
                if (file.isFile())
                {
                    body = Files.readAllBytes(file.toPath());
                    type = "application/octet-stream";
                }
                else
                {
                    status = "404 Not Found";
                    body = "Not found".getBytes();
                }
            }
            else if (contentType != null && contentType.startsWith("multipart/form-data"))
            {
                body = multipart(in, contentType.substring(contentType.indexOf("boundary=") + 9), Long.parseLong(headers.get("content-length")), host).getBytes("UTF-8");
                if (body.length == 0)
                {
                    status = "400 Bad Request";
                    body = "No closing delimiter within Content-Length".getBytes();
                }
            }
            else
            {
                String length = headers.get("content-length");
                String offset = query.get("offset");
                store(in, name, offset == null ? 0 : Long.parseLong(offset), length == null ? Long.MAX_VALUE : Long.parseLong(length), query.get("hash"));
                body = "OK".getBytes();
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
            out.write(body);
            out.flush();
            socket.shutdownOutput();
            while (in.read() != -1) {}
        }
        catch (Exception e) {}
        finally
        {
            try { socket.close(); } catch (IOException e) {}
        }
    }

    private synchronized String command(String cmd, String name, String hash, String host) throws IOException
    {
        Set<String> files = hash == null ? null : sessions.get(hash);
        if (cmd.equals("0"))
        {
            if (files != null) return hash;
            hash = "0" + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "1";
            sessions.put(hash, new TreeSet<String>());
            return hash;
        }
        if (cmd.equals("1"))
            return files != null && files.contains(name) ? String.valueOf(new File(root, name).length()) : "";
        if (cmd.equals("2"))
            return listing(files == null ? new TreeSet<String>() : files, host, new HashMap<String, String>());
        if (cmd.equals("3"))
            return "<html><body>Upload paused. Send the same files again to resume.</body></html>";
        return "Unknown command " + cmd;
    }

    /** writes the body into the file at offset, keeping whatever came of a body cut short */
    private void store(InputStream in, String name, long offset, long length, String hash) throws IOException
    {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        try
        {
            out.setLength(offset);
            out.seek(offset);
            byte[] buffer = new byte[8192];
            int n;
            while (length > 0 && (n = in.read(buffer, 0, (int)Math.min(buffer.length, length))) != -1)
            {
                out.write(buffer, 0, n);
                length -= n;
            }
        }
        catch (IOException cutShort) {}
        finally
        {
            out.close();
            synchronized (this)
            {
                if (hash != null && sessions.containsKey(hash)) sessions.get(hash).add(name);
            }
        }
    }

    /**
     * Reads the Content-Length bytes of the body, stores each file part and lists what came. A body
     * without the closing delimiter stores nothing and gives "".
     */
    private String multipart(InputStream in, String boundary, long length, String host) throws IOException
    {
        String delimiter = "--" + boundary;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try
        {
            while (length > 0 && (n = in.read(buffer, 0, (int)Math.min(buffer.length, length))) != -1)
            {
                data.write(buffer, 0, n);
                length -= n;
            }
        }
        catch (IOException cutShort) {}
        String body = data.toString(BYTES);
        if (!body.contains(delimiter + "--")) return "";
        Collection<String> stored = new TreeSet<String>();
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String[] parts = body.split(Pattern.quote(delimiter));
        for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++)
        {
            int headEnd = parts[i].indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = new String(parts[i].substring(0, headEnd).getBytes(BYTES), "UTF-8");
            String content = parts[i].substring(headEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String filename = attribute(head, "filename");
            if (filename != null)
            {
                File file = new File(root, filename);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), content.getBytes(BYTES));
                stored.add(filename);
            }
            else
                fields.put(attribute(head, "name"), new String(content.getBytes(BYTES), "UTF-8"));
        }
        return listing(stored, host, fields);
    }

    private static String attribute(String head, String key)
    {
        Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private String listing(Collection<String> names, String host, Map<String, String> fields) throws IOException
    {
        StringBuilder html = new StringBuilder("<html><body><p>Stored files:</p><ul>");
        for (String name : names)
            html.append("<li><a href=\"").append(scheme).append("://").append(host).append('/')
                .append(URLEncoder.encode(name, "UTF-8").replace("%2F", "/").replace("+", "%20"))
                .append("\">").append(name).append("</a> ").append(new File(root, name).length()).append(" bytes</li>");
        html.append("</ul>");
        for (Map.Entry<String, String> field : fields.entrySet())
            html.append("<p>").append(field.getKey()).append(": ").append(field.getValue()).append("</p>");
        return html.append("</body></html>").toString();
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') line.write(c);
        return c == -1 && line.size() == 0 ? null : line.toString("UTF-8").trim();
    }
}
