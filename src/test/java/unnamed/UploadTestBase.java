package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import standin.AppletHost;

/** Files to send, a folder the server stores into, and what the program shows on screen. */
public abstract class UploadTestBase
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Timeout limit = Timeout.seconds(120);
    File source, stored;
    final Semaphore done = new Semaphore(0);

    @Before
    public void makeFolders() throws IOException
    {
        source = tmp.newFolder("source");
        stored = tmp.newFolder("stored");
        System.setProperty("user.home", tmp.newFolder("home").getPath());
    }

    @After
    public void closeWindows()
    {
        for (Window w : Window.getWindows()) w.dispose();
    }

    static File file(File dir, String name, int size) throws IOException
    {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(f.toPath(), data);
        return f;
    }

    /** a panel as the applet makes it, its onReset hook telling when an upload has ended */
    DropUploadPanel panel(String url, int mode, String... settings)
    {
        DropUploadPanel panel = new DropUploadPanel()
        {
            public void onReset() { done.release(); }
        };
        panel.uploadMode = mode;
        Properties properties = new Properties();
        properties.put("url", url);
        properties.put("max_upload", "100000");
        for (int i = 0; i < settings.length; i += 2) properties.put(settings[i], settings[i + 1]);
        panel.configure(properties);
        return panel;
    }

    void upload(DropUploadPanel panel, File... files) throws Exception
    {
        panel.startUpload(Arrays.asList(files));
        awaitEnd();
    }

    void awaitEnd() throws Exception
    {
        assertTrue("upload ended", done.tryAcquire(60, TimeUnit.SECONDS));
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    }

    void assertStored(String name, File dir) throws IOException
    {
        assertArrayEquals(name, Files.readAllBytes(new File(source, name).toPath()), Files.readAllBytes(new File(dir, name).toPath()));
    }

    static <T extends Component> T find(Container root, Class<T> type)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c)) return type.cast(c);
            T found = c instanceof Container ? find((Container)c, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** the upload panel of an applet started through the browser stand-in */
    static DropUploadPanel startApplet(String... args) throws Exception
    {
        String[] all = new String[args.length + 1];
        all[0] = "unnamed.HyperlinkHandler";
        System.arraycopy(args, 0, all, 1, args.length);
        HyperlinkHandler applet = (HyperlinkHandler)AppletHost.start(all);
        return (DropUploadPanel)find(applet.getContentPane(), JEditorPane.class).getDropTarget();
    }

    /** waits for a message dialog, closes it and returns its message */
    static String closeDialog() throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            for (Window w : Window.getWindows())
            {
                JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w, JOptionPane.class) : null;
                if (pane == null) continue;
                w.dispose();
                return String.valueOf(pane.getMessage());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }
}
