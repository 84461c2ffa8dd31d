/*
 * Holds the progress window and the state that uploaders read and write during a transfer: the
 * byte totals, the keepGoing cancel flag and autoClose. Subclasses supply showUploadingFile. The
 * uploaders' timer calls updateTransferred, whose return value says whether to continue.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Progress window state shared by the monitors: the window, its Stop and Hide buttons and the
 * byte counts.
 */
public abstract class UploadFrameBase
{
    public JFrame frame = new JFrame();
    public JPanel contentPane = new JPanel();
    public JLabel fileLabel = new JLabel();
    public JButton stopButton = new JButton(Messages.get("stop"));
    public JButton hideButton = new JButton(Messages.get("hide"));
    public int frameWidth;
    public int frameHeight;
    /**
     * Bytes in the whole upload, set from the stats before sending starts.
     */
    public long total;
    public long transferred;
    public long fileCount;
    /** cleared by the Stop button; the uploaders stop sending when it is */
    public boolean keepGoing = true;
    public boolean autoClose = false;

    public UploadFrameBase()
    {
        stopButton.addActionListener(new ActionListener()
        {
            // Runs on the event thread. The upload loops see the change at their next check.
            public final void actionPerformed(ActionEvent e) { keepGoing = false; }
        });
        hideButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent e) { frame.setVisible(false); }
        });
    }

    public abstract void showUploadingFile(File file, String page);

    public void setTotal(long total)
    {
        this.total = total;
    }

    public boolean updateTransferred(long totalBytesSent)
    {
        transferred = totalBytesSent;
        // Returns false once Stop has been pressed.
        return keepGoing;
    }

    /** cuts the text to at most max characters, ending in "..." when cut */
    public final String shorten(String text, int max)
    {
        // For example, "abcdefghij" with max 8 gives "abcde...", which is exactly 8 characters.
        return text.length() <= max ? text : text.substring(0, max - 3) + "...";
    }

    public final String formatSize(long bytes)
    {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        // Keeps one truncated decimal. For example, 1572864 bytes gives 1 whole MB, and 524288 *
        // 10 / 1048576 = 5, so "1.5 MB".
        return (bytes / (1024 * 1024)) + "." + (bytes % (1024 * 1024) * 10 / (1024 * 1024)) + " MB";
    }
}
