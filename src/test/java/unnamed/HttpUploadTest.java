package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.UploadServer;

public class HttpUploadTest extends UploadTestBase
{
    UploadServer server;

    @Before
    public void startServer() throws Exception
    {
        server = new UploadServer(0, stored, null, null);
    }

    @After
    public void stopServer() throws IOException
    {
        server.close();
    }

    String url() { return "http://localhost:" + server.getPort() + "/"; }

    void assertStored(String name) throws IOException
    {
        assertStored(name, stored);
    }

    /** waits until the server holds part of the file, then presses Stop on the monitor */
    static void stopWhileSending(Container monitor, File partial) throws Exception
    {
        while (partial.length() == 0) Thread.sleep(1);
        assertTrue(label(monitor, "Uploading").contains(partial.getName()));
        find(monitor, JButton.class).doClick(0);
    }

    static String label(Container root, String part)
    {
        for (java.awt.Component c : root.getComponents())
        {
            if (c instanceof JLabel && ((JLabel)c).getText() != null && ((JLabel)c).getText().contains(part)) return ((JLabel)c).getText();
            String found = c instanceof Container ? label((Container)c, part) : "";
            if (!found.equals("")) return found;
        }
        return "";
    }

    /** proves a resume: the byte before the resume point is left as the server had it */
    void markAndResume(DropUploadPanel panel, File partial, File... files) throws Exception
    {
        long held = partial.length();
        assertTrue(held > 0 && held < new File(source, partial.getName()).length());
        RandomAccessFile raf = new RandomAccessFile(partial, "rw");
        raf.write('#');
        raf.close();
        upload(panel, files);
        assertEquals(1, panel.resultCode);
        byte[] expected = Files.readAllBytes(new File(source, partial.getName()).toPath());
        expected[0] = '#';
        assertArrayEquals(expected, Files.readAllBytes(partial.toPath()));
    }

    @Test
    public void oneMultipartPostWithFilesFolderAndTextFields() throws Exception
    {
        File a = file(source, "a.txt", 300), b = file(source, "b.bin", 100000);
        file(source, "docs/c.txt", 10);
        file(source, "docs/sub/d.bin", 5000);
        DropUploadPanel panel = panel(url() + "upload", 0);
        Hashtable<String, String> fields = new Hashtable<String, String>();
        fields.put("title", "Gr\u00fc\u00dfe aus K\u00f6ln");
        panel.settings.put("textFields", fields);
        upload(panel, a, b, new File(source, "docs"));
        for (String name : new String[] {"a.txt", "b.bin", "docs/c.txt", "docs/sub/d.bin"}) assertStored(name);
        assertEquals(1, panel.resultCode);
        String reply = panel.statusMessage;
        assertTrue(reply, reply.contains("docs/sub/d.bin") && reply.contains("title: Gr\u00fc\u00dfe aus K\u00f6ln"));
    }

    @Test
    public void resumableChunksStopAndResume() throws Exception
    {
        File small = file(source, "small.txt", 1000), big = file(source, "big.bin", 8 << 20);
        DropUploadPanel panel = panel(url() + "chunks.php", 2, "resumable", "yes", "chunk_size", "4", "embed_monitor", "yes");
        panel.startUpload(Arrays.asList(small, big));
        while (panel.scrollPane.getViewport().getView() == panel.editor) Thread.sleep(1);
        Container monitor = (Container)panel.scrollPane.getViewport().getView();
        while (!label(monitor, "transferred").matches("[1-9].*")) Thread.sleep(1);
        assertTrue(label(monitor, "total").trim().matches("[1-9].* total"));
        stopWhileSending(monitor, new File(stored, "big.bin"));
        awaitEnd();
        assertEquals(0, panel.resultCode);
        assertSame(panel.editor, panel.scrollPane.getViewport().getView());
        assertTrue(new File(System.getProperty("user.home"), ".thinupload/hash").exists());

        panel.settings.put("chunk_size", "0");
        markAndResume(panel, new File(stored, "big.bin"), small, big);
        assertStored("small.txt");
        assertTrue(panel.editor.getText().contains("big.bin"));
        assertFalse(new File(System.getProperty("user.home"), ".thinupload/hash").exists());
    }

    @Test
    public void oneRequestAFile() throws Exception
    {
        File a = file(source, "a.txt", 300);
        file(source, "docs/c.bin", 70000);
        DropUploadPanel panel = panel(url(), 106, "resumable", "yes");
        upload(panel, a, new File(source, "docs"));
        assertStored("a.txt");
        assertStored("docs/c.bin");
        assertTrue(panel.editor.getText().contains("Completed"));

        // a file the server cannot store fails alone, and the next one keeps its own name
        Files.write(new File(stored, "clash").toPath(), new byte[1]);
        file(source, "clash/e.bin", 10);
        File f = file(source, "f.txt", 20);
        panel.startUpload(Arrays.asList(new File(source, "clash"), f));
        closeDialog();
        awaitEnd();
        assertStored("f.txt");
    }

    @Test
    public void resumablePutStopAndResume() throws Exception
    {
        File small = file(source, "s", 1000), big = file(source, "big.bin", 32 << 20);
        DropUploadPanel panel = panel(url(), 103, "method", "PUT");
        panel.startUpload(Arrays.asList(small, big));
        Container window = null;
        while (window == null)
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && find(f, JButton.class) != null) window = f;
        stopWhileSending(window, new File(stored, "big.bin"));
        awaitEnd();
        assertEquals(0, panel.resultCode);
        markAndResume(panel, new File(stored, "big.bin"), small, big);
        assertStored("s");
    }

    @Test
    public void httpsThroughTls() throws Exception
    {
        File keystore = new File(tmp.getRoot(), "keys.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
        server.close();
        server = new UploadServer(0, stored, keystore, "secret1");
        File a = file(source, "a.txt", 3000);
        DropUploadPanel panel = panel("https://localhost:" + server.getPort() + "/", 0);
        upload(panel, a);
        assertStored("a.txt");
        assertTrue(panel.editor.getText().contains("https://localhost:" + server.getPort() + "/a.txt"));
    }

    @Test
    public void errorsAUserMeets() throws Exception
    {
        final DropUploadPanel panel = panel(url(), 0);
        final File big = file(source, "big.bin", 512 * 1024 + 1);
        new Thread() { public void run() { panel.startUpload(Arrays.asList(big)); } }.start();
        assertEquals("Maximum upload size exceeded", closeDialog());

        final DropUploadPanel limited = panel(url(), 2, "max_upload", "1");
        final File small = file(source, "small.bin", 1025);
        new Thread() { public void run() { limited.startUpload(Arrays.asList(small)); } }.start();
        assertEquals("Maximum upload size exceeded", closeDialog());
        assertEquals(0, stored.list().length);

        panel.startUpload(Arrays.asList(file(source, "empty1", 0), file(source, "empty2", 0)));
        assertEquals(Messages.get("err.generic2"), closeDialog());
        assertEquals(0, stored.list().length);

        ServerSocket closed = new ServerSocket(0);
        closed.close();
        DropUploadPanel unreachable = panel("http://localhost:" + closed.getLocalPort() + "/", 0);
        unreachable.startUpload(Arrays.asList(small));
        assertTrue(closeDialog().contains("Connection refused"));
        awaitEnd();
        assertEquals(-1, unreachable.resultCode);
        assertTrue(unreachable.editor.getText().contains("An error occurred while uploading"));

        // no uploader for an ftp url in this mode: nothing is sent and the view is reset
        panel("ftp://localhost:" + closed.getLocalPort() + "/", 2).startUpload(Arrays.asList(small));
        awaitEnd();
    }
}
