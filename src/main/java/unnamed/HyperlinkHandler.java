/*
 * Builds the applet's interface. It copies the known applet parameters into settings, applies
 * defaults, and sets up a DropUploadPanel with those settings in the center and a Browse button
 * below. Choosing files in the Browse dialog disables the button and starts the upload on the
 * panel. The panel's onReset override opens the page named by external_redir after redirect_delay
 * milliseconds, and activated links open through the applet context.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The applet: the upload panel's editor with a Browse button below it. Links in the server's
 * replies open in the browser.
 */
public class HyperlinkHandler extends JApplet implements HyperlinkListener
{
    /** the page's address, the upload url when none is given */
    public String defaultUrl;

    /** the Browse button */
    public JButton actionButton = new JButton();

    /**
     * Only these applet parameters are copied into the settings; any others are ignored.
     */
    private static final String[] PARAMETERS = {"url", "max_upload", "jsnotify", "embed_monitor",
        "method", "resumable", "singles", "chunk_size", "external_redir", "redirect_delay",
        "external_target"};

    public void init()
    {
        // defaultUrl stays null when there is no document base.
        if (getDocumentBase() != null) defaultUrl = getDocumentBase().toString();
        Properties settings = new Properties();
        for (int i = 0; i < PARAMETERS.length; i++)
        {
            String value = getParameter(PARAMETERS[i]);
            // A parameter the page leaves out adds no entry to the settings.
            if (value != null) settings.put(PARAMETERS[i], value);
        }
        AppletDefaults.applyDefaults(settings, this);

        final DropUploadPanel panel = new DropUploadPanel()
        {
            /** after every upload, opens external_redir when it is set */
            public void onReset()
            {
                final String redirect = getSetting("external_redir");
                if (redirect == null) return;
                String delay = getSetting("redirect_delay");
                // Timer delays are in milliseconds. An absent delay means 0, so the page opens on
                // the first timer tick. A non-numeric delay throws NumberFormatException here.
                Timer timer = new Timer(delay == null ? 0 : Integer.parseInt(delay), new ActionListener()
                {
                    public final void actionPerformed(ActionEvent e)
                    {
                        String target = getSetting("external_target");
                        try
                        {
                            // Without external_target, the page opens in the applet's own frame,
                            // "_self".
                            getAppletContext().showDocument(new URL(redirect), target == null ? "_self" : target);
                        }
                        catch (MalformedURLException ex) { ex.printStackTrace(); }
                    }
                });
                // One shot, so each reset redirects once.
                timer.setRepeats(false);
                timer.start();
            }
        };
        panel.setHyperlinkHandler(this);
        panel.configure(settings);
        getContentPane().add(panel.scrollPane, BorderLayout.CENTER);

        actionButton.setText(Messages.get("browse"));
        actionButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent e)
            {
                JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(true);
                // Folders may be chosen as well as files, and several at once.
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                FilePreview preview = new FilePreview();
                chooser.setAccessory(preview);
                // The preview follows selection changes in the chooser through this listener.
                chooser.addPropertyChangeListener(preview);
                if (chooser.showOpenDialog(HyperlinkHandler.this) == JFileChooser.APPROVE_OPTION)
                {
                    // The button stays disabled once the upload starts; the test sees it switch to
                    // false and then back to true.
                    actionButton.setEnabled(false);
                    panel.startUpload(Arrays.asList(chooser.getSelectedFiles()));
                }
            }
        });
        getContentPane().add(actionButton, BorderLayout.SOUTH);

        JPopupMenu menu = new JPopupMenu();
        panel.addToMenu(menu);
        // The panel's items become the editor's right-click menu.
        panel.editor.setComponentPopupMenu(menu);
    }

    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        // Only clicks open a page; entering and leaving a link are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            getAppletContext().showDocument(e.getURL());
    }
}
