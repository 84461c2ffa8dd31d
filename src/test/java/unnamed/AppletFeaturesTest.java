/*
 * Exercises the applet end to end against a local UploadServer that writes into the stored folder.
 * The tests cover pasting files and paths, the Browse dialog with its preview, opening a link from
 * the reply, the jsnotify call, the delayed redirect, and the preview of a selected FileTableModel
 * cell. Each test captures System.out, because the showDocument and JavaScript calls appear as
 * printed lines, and restores it afterwards. The helpers poll the editor text or the printed text
 * with a time limit instead of joining the upload.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.radinks.sftp.FileTableModel;

import standin.UploadServer;

public class AppletFeaturesTest extends UploadTestBase
{
    UploadServer server;
    /**
     * Everything printed during a test, searched by awaitPrinted.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The real console, put back after each test.
     */
    final PrintStream console = System.out;
    File text, image;

    @Before
    public void startServer() throws Exception
    {
        // Created with port 0; the tests read the actual port from getPort.
        server = new UploadServer(0, stored, null, null);
        // Autoflush is on, so every printed line is visible to awaitPrinted at once.
        System.setOut(new PrintStream(printed, true));
        // notes.txt is the file without a preview, and photo.png is a real 200 by 100 PNG.
        text = file(source, "notes.txt", 500);
        image = new File(source, "photo.png");
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", image);
    }

    @After
    public void stopServer() throws Exception
    {
        // Restored before the server closes, whether or not the test passed.
        System.setOut(console);
        server.close();
    }

    DropUploadPanel applet(String codeBase, String... parameters) throws Exception
    {
        List<String> args = new ArrayList<String>(Arrays.asList(parameters));
        // The codebase goes after the given parameters, followed by the url of the local server.
        args.add(codeBase);
        args.add("url=http://localhost:" + server.getPort() + "/");
        return startApplet(args.toArray(new String[0]));
    }

    static void awaitReply(DropUploadPanel panel, String part) throws Exception
    {
        // Polls every 50 ms for up to 600 tries, that is 30 seconds. On failure the assert message
        // is the editor text.
        for (int i = 0; i < 600 && !panel.editor.getText().contains(part); i++) Thread.sleep(50);
        assertTrue(panel.editor.getText(), panel.editor.getText().contains(part));
    }

    void awaitPrinted(String line) throws Exception
    {
        // Up to 300 tries of 50 ms, that is 15 seconds.
        for (int i = 0; i < 300 && !printed.toString().contains(line); i++) Thread.sleep(50);
        assertTrue(printed.toString(), printed.toString().contains(line));
    }

    void paste(DropUploadPanel panel, Transferable contents)
    {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, null);
        // doClick(0) fires the Paste item without a visible press delay.
        panel.pasteItem.doClick(0);
    }

    @Test
    public void pasteUploadsFilesAndPathsButNotOtherText() throws Exception
    {
        DropUploadPanel panel = applet("http://transfer.example/");
        // The Paste item must be the first entry in the editor's popup menu.
        assertSame(panel.pasteItem, panel.editor.getComponentPopupMenu().getComponent(0));
        // -1 marks that no upload started, and pasting plain text must leave it unchanged.
        panel.totalSize = -1;
        paste(panel, new StringSelection("just some words"));
        assertEquals(-1, panel.totalSize);

        // A file list on the clipboard uploads those files.
        paste(panel, new Transferable()
        {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return true; }
            public Object getTransferData(DataFlavor flavor) { return Arrays.asList(text); }
        });
        awaitReply(panel, "notes.txt");
        assertStored("notes.txt", stored);

        // Deleted so the next check shows that notes.txt was sent again.
        new File(stored, "notes.txt").delete();
        paste(panel, new StringSelection("file://" + text.getPath() + "\n" + image.getPath()));
        awaitReply(panel, "photo.png");
        assertStored("notes.txt", stored);
        assertStored("photo.png", stored);
    }

    @Test
    public void browseShowsPreviewsAndUploadsTheChosenFiles() throws Exception
    {
        DropUploadPanel panel = applet("http://transfer.example/");
        final HyperlinkHandler applet = panel.appletHost;
        final List<Object> enabled = new ArrayList<Object>();
        applet.actionButton.addPropertyChangeListener("enabled", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e) { enabled.add(e.getNewValue()); }
        });
        // Clicked later on the event thread, because the chooser dialog blocks until it closes.
        SwingUtilities.invokeLater(new Runnable() { public void run() { applet.actionButton.doClick(0); } });
        JFileChooser chooser = null;
        // Busy-waits until a showing window holds the chooser.
        while (chooser == null)
            for (Window w : Window.getWindows())
                if (w.isShowing() && find(w, JFileChooser.class) != null) chooser = find(w, JFileChooser.class);
        final JFileChooser shown = chooser;
        final FilePreview preview = (FilePreview)chooser.getAccessory();
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { shown.setSelectedFile(image); } });
        assertNotSame(preview.nopreviewIcon, preview.currentIcon);
        // The 200-pixel-wide image previews 110 pixels wide.
        assertEquals(110, preview.currentIcon.getIconWidth());
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { shown.setSelectedFile(text); } });
        // The text file gets the no-preview icon.
        assertSame(preview.nopreviewIcon, preview.currentIcon);

        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                shown.setSelectedFiles(new File[] {text, image});
                shown.approveSelection();
            }
        });
        awaitReply(panel, "photo.png");
        assertStored("notes.txt", stored);
        assertStored("photo.png", stored);
        // The button is disabled when the upload starts and enabled again after it ends.
        assertEquals(Arrays.asList(Boolean.FALSE, Boolean.TRUE), enabled);
    }

    @Test
    public void linkInTheReplyOpensThroughTheBrowser() throws Exception
    {
        final DropUploadPanel panel = applet("http://transfer.example/");
        panel.startUpload(Arrays.asList(text));
        awaitReply(panel, "notes.txt");
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    String shown = panel.editor.getDocument().getText(0, panel.editor.getDocument().getLength());
                    // A point two characters into the file name in the reply, which is a link.
                    Rectangle link = panel.editor.modelToView(shown.indexOf("notes.txt") + 2);
                    panel.editor.dispatchEvent(new MouseEvent(panel.editor, MouseEvent.MOUSE_CLICKED, 0,
                        InputEvent.BUTTON1_MASK, link.x, link.y + link.height / 2, 1, false, MouseEvent.BUTTON1));
                }
                catch (Exception e) { throw new RuntimeException(e); }
            }
        });
        // The link opens in the applet's own frame through the applet context.
        awaitPrinted("showDocument: http://localhost:" + server.getPort() + "/notes.txt _self");
    }

    @Test
    public void jsnotifyCallsThePagesFunction() throws Exception
    {
        // jsnotify=yes makes the panel call the page's uploadCompleted function once the upload
        // ends.
        DropUploadPanel panel = applet("http://transfer.example/", "jsnotify=yes");
        panel.startUpload(Arrays.asList(text));
        awaitReply(panel, "notes.txt");
        awaitPrinted("JavaScript: uploadCompleted()");
    }

    @Test
    public void redirectAfterTheDelayOnceAnUploadEnds() throws Exception
    {
        DropUploadPanel panel = applet("http://pages.example/");
        panel.startUpload(Arrays.asList(text));
        awaitReply(panel, "notes.txt");
        long ended = System.currentTimeMillis();
        // With this codebase, the redirect goes to the store page in the top frame.
        awaitPrinted("showDocument: http://transfer.example/store/ _top");
        // The redirect must come more than 8.5 seconds after the reply appeared.
        assertTrue(System.currentTimeMillis() - ended > 8500);
    }

    @Test
    public void previewOfTheSelectedTableCell() throws Exception
    {
        final FilePreview preview = new FilePreview();
        // Grid model with 4 files in 2 columns, so cell (1, 0) maps to index 1 * 2 + 0 = 2, the
        // image.
        final JTable table = new JTable(new FileTableModel(new File[] {text, text, image, text}, 1, 2));
        // Cell selection lets changeSelection pick a single cell.
        table.setCellSelectionEnabled(true);
        preview.sourceComponent = table;
        table.getSelectionModel().addListSelectionListener(preview);
        final JFrame window = new JFrame();
        window.getContentPane().add(new JScrollPane(table));
        window.getContentPane().add(preview, "East");
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                window.pack();
                window.setVisible(true);
                table.changeSelection(1, 0, false, false);
            }
        });
        // With the image cell selected, the preview shows an image icon.
        assertNotSame(preview.nopreviewIcon, preview.currentIcon);

        // List model, one file per row, so row 1 is the image.
        table.setModel(new FileTableModel(new File[] {text, image, text}, 0, 1));
        table.setRowSelectionInterval(0, 2);
        // With three rows selected, the preview falls back to the no-preview icon.
        assertSame(preview.nopreviewIcon, preview.currentIcon);
        table.setRowSelectionInterval(1, 1);
        // Selecting only row 1 shows the image again.
        assertNotSame(preview.nopreviewIcon, preview.currentIcon);
    }
}
