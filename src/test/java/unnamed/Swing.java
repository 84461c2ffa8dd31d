package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

import standin.AppletHost;

/** Finds what the program shows on screen, as a user would look for it. */
final class Swing
{
    static <T extends Component> T find(Container root, Class<T> type)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c)) return type.cast(c);
            if (c instanceof Container)
            {
                T found = find((Container)c, type);
                if (found != null) return found;
            }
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
                if (w instanceof JDialog && w.isShowing())
                {
                    JOptionPane pane = find(((JDialog)w).getContentPane(), JOptionPane.class);
                    if (pane == null) continue;
                    w.dispose();
                    return String.valueOf(pane.getMessage());
                }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    static void closeAll()
    {
        for (Window w : Window.getWindows()) w.dispose();
    }
}
