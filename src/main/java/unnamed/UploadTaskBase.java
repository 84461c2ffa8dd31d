/*
 * Holds what every uploader shares: the settings from configure, the progress frame, the bytesSent
 * and resumeOffset counters, and the link to the owning DropUploadPanel. Subclasses implement
 * upload and writeParts. writeFile and copy stream one file into a given output while advancing
 * the counters, and a 250 ms timer pushes bytesSent to the frame. reportResult, reportError and
 * finish end an upload, telling the owner whether it finished or was canceled.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URLConnection;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Timer;

/**
 * Common state of every uploader: the settings, the progress window, the byte counters and the
 * report of the result to the owning panel.
 */
public abstract class UploadTaskBase
{
    public Component parentComponent;
    public String authToken;
    public String sessionKey;
    public UploadFrameBase frame;
    public String serverUrl;
    public String parentDir;
    public Properties params;
    public Proxy proxy = null;
    public String extraHeader = null;
    public StringBuffer preamble = new StringBuffer();
    public boolean encodeNames = false;
    /**
     * A multipart boundary made once per uploader: a run of dashes followed by a random long in
     * hex.
     */
    public String boundary = "---------------------------" + Long.toHexString(new Random().nextLong());
    /**
     * CRLF in the platform's default charset; writeString ends every line with it.
     */
    public byte[] crlf = "\r\n".getBytes();
    public FileNameMap contentTypes = URLConnection.getFileNameMap();
    /**
     * Bytes sent in this upload, read by the timer and by finish.
     */
    public long bytesSent = 0;
    /**
     * The position in the current file of the next byte; copy advances it.
     */
    public long resumeOffset = 0;
    public boolean uploaded = false;
    public DropUploadPanel owner;

    /** refreshes the progress window while the upload runs */
    public Timer uploadThread = new Timer(250, new ActionListener()
    {
        public final void actionPerformed(ActionEvent e)
        {
            frame.updateTransferred(bytesSent);
        }
    });

    public abstract void upload(List files);

    public abstract void writeParts(Object[] parts, OutputStream out);

    public final void configure(Properties properties)
    {
        params = properties;
        // applyProperties can be overridden; the base version only takes the url.
        applyProperties(properties);
    }

    public void applyProperties(Properties properties)
    {
        setUrl(properties.getProperty("url"));
    }

    public void setUrl(String url)
    {
        serverUrl = url;
    }

    public final void configure(HttpConnection connection)
    {
        // Either value may be null, and then startRequest adds no Cookie or Authorization line.
        connection.cookie = sessionKey;
        connection.authorization = authToken;
    }

    public final void setOwner(DropUploadPanel panel)
    {
        owner = panel;
    }

    public final void setBaseFile(File file)
    {
        // For example, /home/u/docs/a.txt gives parentDir /home/u/docs, and the names sent are
        // relative to it.
        parentDir = file.getAbsoluteFile().getParent();
    }

    /** Opens the progress monitor, as a window or, with embed_monitor, in the editor's place. */
    public final void setStats(UploadStats stats)
    {
        // A new ProgressFrame for each upload, so keepGoing starts out true every time.
        frame = new ProgressFrame();
        frame.setTotal(stats.total);
        if (owner.isFlagSet("embed_monitor"))
        {
            // The embedded monitor replaces the editor inside the viewport, so parentComponent
            // must be that JScrollPane.
            JViewport viewport = ((JScrollPane)parentComponent).getViewport();
            viewport.removeAll();
            viewport.add(frame.contentPane);
        }
        else
        {
            frame.frame.setLocationRelativeTo(parentComponent);
            frame.frame.setVisible(true);
        }
    }

    /** The path below parentDir with '/' separators, e.g. docs/a.txt. */
    public String relativePath(File file)
    {
        String path = file.getAbsolutePath();
        // For example, parentDir /home/u and /home/u/docs/a.txt give docs/a.txt. A file outside
        // parentDir keeps only its name.
        if (path.startsWith(parentDir + File.separator))
            path = path.substring(parentDir.length() + 1);
        else
            path = file.getName();
        return path.replace(File.separatorChar, '/');
    }

    public final void writeString(OutputStream out, String text) throws IOException
    {
        out.write(text.getBytes());
        out.write(crlf);
    }

    /** Copies until the end of the stream or until the user stops the upload. */
    public final void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[2048];
        int len;
        // keepGoing is checked before each read, so a Stop ends the copy within one buffer.
        while (frame.keepGoing && (len = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, len);
            bytesSent += len;
            resumeOffset += len;
        }
    }

    public void writeFile(File file, OutputStream out) throws IOException
    {
        // A folder that reaches writeFile goes back to writeParts with the same output.
        if (file.isDirectory())
        {
            writeParts(file.listFiles(), out);
            return;
        }
        frame.showUploadingFile(file, "");
        FileInputStream in = new FileInputStream(file);
        try
        {
            copy(in, out);
        }
        finally
        {
            // Closed even when the copy throws.
            in.close();
        }
    }

    public final void reportResult(UploadResult result)
    {
        // keepGoing tells finished from canceled, so callers must report before anything clears
        // it.
        if (frame.keepGoing) owner.onUploadFinished(result);
        else owner.onUploadCanceled(result);
    }

    public final void reportResultAndClose(UploadResult result)
    {
        // Disposes the window first, then reports.
        frame.frame.dispose();
        reportResult(result);
    }

    public final void reportError(Exception e)
    {
        JOptionPane.showMessageDialog(parentComponent, e.toString(), Messages.get("err.noUpload"), JOptionPane.ERROR_MESSAGE);
    }

    public final void reportSocketError(SocketException e)
    {
        // Socket errors get the same dialog as every other error.
        reportError(e);
    }

    /** Stops the refresh and shows the final count; the window stays until the user hides it. */
    public final void finish()
    {
        uploadThread.stop();
        // One last update, so the window shows the final count.
        frame.updateTransferred(bytesSent);
    }
}
