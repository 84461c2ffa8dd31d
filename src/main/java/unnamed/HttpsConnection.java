/*
 * Runs the same HTTP requests over TLS by wrapping the connected socket in an SSL socket from the
 * default factory.
 */
package unnamed;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/** HttpConnection over TLS, with the default socket factory. */
public class HttpsConnection extends HttpConnection
{
    public HttpsConnection(String url) throws MalformedURLException
    {
        super(url);
    }

    protected Socket layer(Socket plain, String host, int port) throws IOException
    {
        // true makes closing the TLS socket also close the plain socket under it.
        return ((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(plain, host, port, true);
    }
}
