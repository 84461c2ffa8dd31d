/*
 * Stand-in for the web browser that hosts the applet. It loads the applet class named first on
 * its command line, hands it name=value arguments as parameters and a URL argument as document
 * base and code base, runs init() and start() and shows it in a window. The applet context opens
 * no pages: showDocument prints the URL and target.
 *
 * java --limit-modules java.se -cp ... standin.AppletHost unnamed.HyperlinkHandler
 *      http://transfer.example/ url=http://localhost:8080/upload
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

public class AppletHost implements AppletStub, AppletContext
{
    private final Map<String, String> parameters = new HashMap<String, String>();
    private URL base;
    private Applet applet;

    public static void main(String[] args) throws Exception
    {
        start(args);
    }

    /** Loads, starts and shows the applet as main does, and returns it. */
    public static Applet start(String... args) throws Exception
    {
        AppletHost host = new AppletHost();
        for (int i = 1; i < args.length; i++)
        {
            int eq = args[i].indexOf('=');
            if (eq > 0 && args[i].substring(0, eq).matches("\\w+"))
                host.parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            else
                host.base = new URL(args[i]);
        }
        host.applet = (Applet)Class.forName(args[0]).newInstance();
        host.applet.setStub(host);
        host.applet.init();
        host.applet.start();
        JFrame window = new JFrame(args[0]);
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.getContentPane().add(host.applet);
        window.setSize(500, 360);
        window.setVisible(true);
        return host.applet;
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return parameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}

    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return java.awt.Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }

    public void showDocument(URL url) { showDocument(url, "_self"); }

    public void showDocument(URL url, String target)
    {
        System.out.println("showDocument: " + url + " " + target);
    }

    public void showStatus(String status) { System.out.println("status: " + status); }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
