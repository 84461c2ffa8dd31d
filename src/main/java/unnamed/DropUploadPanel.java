package unnamed;

import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Drops and pastes onto the editor become file lists that are uploaded on a background thread.
 */
public class DropUploadPanel extends DropTarget
{
    /** scroll pane holding the editor */
    public JScrollPane scrollPane = new JScrollPane();

    /** maximum allowed upload size in bytes, 0 for no limit */
    public long maxUploadSize = 512*1024;

    public long uploadedBytes = 0;

    /** url to upload to, stored as string */
    public String uploadUrl;
    
    /** session key passed to each uploader instance */
    public String sessionKey;
    
    /** upload mode, selects the uploader class */
    public int uploadMode = 0;
    
    /**
     * Recomputed from scratch by startUpload for each upload.
     */
    public long totalSize = 0;
    
    /** configuration properties */
    public Properties settings;
    
    public boolean uploading = false;
    
    /** authentication token passed to each uploader instance */
    public String authToken;
    
    /** applet host, also registered as hyperlink listener */
    public HyperlinkHandler appletHost;

    public String statusMessage;
    public int resultCode;
    
    /** paste menu item */
    public JMenuItem pasteItem = new JMenuItem();
    
    /**
     * editor and pasteListener are declared below, but field initializers run before the
     * constructor body, so both are already set here.
     */
    public DropUploadPanel()
    {
        editor.setDropTarget(this);
        editor.setDragEnabled(true);
        
        editor.setMargin(new Insets(0, 0, 0, 0));
        editor.setEditable(false);
        editor.setContentType("text/html");

        scrollPane.getViewport().add(editor);
        
        scrollPane.setBorder(null);
        scrollPane.repaint();

        // the editor is the drop component
        setComponent(editor);

        pasteItem.addActionListener(pasteListener);
        pasteItem.setText(Messages.get("paste"));
    }
    
    /** add 'paste' item to popup menu */
    public final void addToMenu(JPopupMenu menu) { menu.add(pasteItem); }
    
    /**
     * Triggers the overridden paste of the editor, which uploads the clipboard instead of
     * inserting text.
     */
    public ActionListener pasteListener = new ActionListener()
    {
        public final void actionPerformed(ActionEvent e)
        {
            editor.paste();
        }
    };
    
    /** message strings */
    public Messages messages = new Messages();

    public JEditorPane editor = new JEditorPane() {
            
	    /** pasting functionality is implemented here */
            public final void paste()
            {
                // Clipboard contents go through the same handling as a drop.
                handleTransfer(getToolkit().getSystemClipboard().getContents(""));
                System.out.println("PASTE");
            }
            
	};

    /**
     * resultCode is -1 when the server sent no message, 1 on success, and 0 on cancel.
     */
    public final void onUploadFinished(UploadResult result)
    {
        uploading = false;
        statusMessage = result.response;
        if (statusMessage == null)
        {
            resultCode = -1;
            statusMessage = "An error occurred while uploading, some files may have been transferred";
        }
        else
        {
            resultCode = 1;
            editor.setContentType("text/html");
        }

        // Called from the upload thread, so the Swing text change is moved to the event thread.
        SwingUtilities.invokeLater(new Runnable()
        {public final void run(){editor.setText(statusMessage);}});

        /* notify the page's javascript when requested */
        String jscmd = getSetting("jsnotify");
        // Only the presence of jsnotify matters; its value is not used.
        if (jscmd != null) notifyJavascript();
        resetView();
    }

    public final void onUploadCanceled(UploadResult result)
    {
        resultCode = 0;
        uploading = false;
        String message = result.response;
        editor.setText(message != null? message : "Upload canceled");
        resetView();
    }

    public void onReset() {}

    private void notifyJavascript()
    {
        if (appletHost != null)
        try
        {
            // If the direct JavaScript call fails for any reason, the javascript: URL below is
            // tried instead, and a failure there is ignored.
            JSObject win = JSObject.getWindow(appletHost);
            win.call("uploadCompleted");
        }
        catch (Exception ex)
        {
            try
            {
                appletHost.getAppletContext().showDocument(new URL("javascript:uploadCompleted();"));
            }
            catch (IOException ioe) {}
        }
    }
        
    /**
     * Accepts drops of file lists or text
     */
    public void drop(DropTargetDropEvent dtde)
    {
        // The drop must be accepted before its data is read.
        dtde.acceptDrop (DnDConstants.ACTION_COPY);
        Transferable transferable = dtde.getTransferable ();
        
        handleTransfer(transferable);
        dtde.dropComplete(true);
    }
    
    public final void handleTransfer(Transferable transferable)
    {
        // Flavors are tried in order and the first one that starts an upload ends the method. An
        // error while reading a file list ends handling, while an error in the text branch moves
        // on to the next flavor.
        DataFlavor[] flavors = transferable.getTransferDataFlavors ();
        for (int i = 0; i < flavors.length; i++)
        {
            DataFlavor flavor = flavors[i];
            if (DataFlavor.javaFileListFlavor.equals(flavor))
            try
            {
                List data = (List) transferable.getTransferData(flavor);
                startUpload(data);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }
            catch (UnsupportedFlavorException e)
            {
                e.printStackTrace();
                return;
            }
            else if (DataFlavor.stringFlavor.equals(flavor))
            try
            {
                String data = (String)transferable.getTransferData(flavor);
                // one file per line
                String[] split = data.split("\n");
                List list = new ArrayList(split.length);
                for(int x=0;x<split.length;x++)
                {
                    // file:// URIs
                    if(split[x].startsWith("file://"))
                    {
                        String remainder = split[x].split("file://")[1].trim();
                        File f = new File(remainder);
                        list.add(f);
                    }
                    else if (System.getProperty("os.name").indexOf("Windows") == -1)
                    {
                        if(split[x].startsWith("file:"))
                        {
                            // e.g. "file:/tmp/a" gives "/tmp/a".
                            String remainder = split[x].split("file:")[1].trim();
                            File f = new File(remainder);
                            list.add(f);
                        }
                        else
                        {
                            // plain path
                            File f = new File(split[x]);
                            // Plain lines count only if they name an existing file, so ordinary
                            // dropped text is ignored.
                            if (f.exists()) list.add(f);
                        }
                    }
                }
                
                // No usable path, so the next flavor is tried.
                if (list.isEmpty()) continue;
                else startUpload(list);
                return;
            }
            catch(Exception ex)
            {
                // ignored, the next flavor is tried
            }
        }
    }
    
    /** check the total size and upload the files in a new thread */
    public void startUpload(final List files)
    {
        totalSize = 0;
        for (Iterator i=files.iterator(); i.hasNext();) addFileSize((File)i.next());
        
        // The limit is checked before any thread starts; a maxUploadSize of 0 disables the check.
        if (maxUploadSize != 0 && (totalSize > maxUploadSize))
        {
            JOptionPane.showMessageDialog(scrollPane, "Maximum upload size exceeded", Messages.get("err.noUpload"), JOptionPane.PLAIN_MESSAGE);
            return;
        }
        
        final UploadTaskBase uploader = createUploader();
        // No uploader for this url and mode, or none could be made: nothing is sent.
        if (uploader == null)
        {
            resetView();
            return;
        }
        Thread performer = new Thread()
        {
            public final void run()
            {
                uploader.setBaseFile((File)files.get(0));
                uploading = true;

                UploadStats stats = new UploadStats();
                stats.setTotal(totalSize);
                stats.setMode(2);
                stats.fileCount = files.size();
                uploader.setStats(stats);
                uploader.upload(files);	    
            }
        };
        performer.start();
    }
    
    /** set the applet host and register it as hyperlink listener */
    public final void setHyperlinkHandler(HyperlinkHandler hh)
    {
        appletHost = hh;
        editor.addHyperlinkListener(hh);
    }
    
    /** add the size of a file, or of a directory's contents */
    public void addFileSize(File f)
    {
        // Directory contents are summed recursively, as every uploader sends them.
        if (f.isDirectory())
        {
	    if (!(f.getName().equals(".") || f.getName().equals("..")))
	    {
		File[] paths = f.listFiles();
		for (int i=0; i<paths.length; i++)
		{
		    if (paths[i].isDirectory()) addFileSize(paths[i]);
		    else totalSize += paths[i].length();
		}
	    }
        }
        else totalSize += f.length();
    }
    
    /**
     * Mode 0 always uses the fixed 512 KiB limit. Other modes read max_upload in KiB, e.g. "2048"
     * gives 2097152 bytes; an unparsable value keeps the previous limit.
     */
    public void configure(Properties param)
    {
        settings = param;
        String allowedTotal = getSetting("max_upload");

        /* determine maximum upload size according to upload mode */
        if (uploadMode == 0) maxUploadSize = 512*1024;
        else if (allowedTotal != null) try
        {
            maxUploadSize = Integer.parseInt(allowedTotal) * 1024L;
        } catch (Exception ex) {}
        
        uploadUrl = param.getProperty("url");
        
        // when the upload URL is not specified as a param,
        // use the applet host's default url instead
        if (uploadUrl == null || uploadUrl.equals(""))
        {
            uploadUrl = appletHost.defaultUrl;
            // Written back into the shared settings because createUploader reads the url from
            // there.
            if (uploadUrl != null) param.put("url", uploadUrl);
        }
    }    
    
    /** property getter, returns null when no settings are present */
    public final String getSetting(String key)
    {
        return settings == null ? null : settings.getProperty(key);
    }
    
    public final boolean isFlagSet(String key)
    {
        String value = getSetting(key);
        // Only the exact, case-sensitive strings "yes" and "1" count as set.
        if (value != null && (value.equals("yes") || value.equals("1"))) return true;
        return false;
    }

    /** instantiate and configure the uploader */
    public final UploadTaskBase createUploader()
    {
        UploadTaskBase uploader = null;
        uploadUrl = this.getSetting("url");
        
        try
        {
            // Mode 101 picks its class whatever the url is. An ftp url with an unsupported mode
            // returns null without configuring anything.
            if (uploadMode == 101)
                uploader = (UploadTaskBase)Class.forName("unnamed.FtpUploader").newInstance();
            else if (uploadUrl.startsWith("ftp://"))
            {
                if (isSupportedMode()) 
                {
                    uploader = (UploadTaskBase)Class.forName("unnamed.FtpUploader").newInstance();
                } else return null;
            }
            else
            {
                // PUT is honored only in form modes. Next, the resumable flag decides, with mode
                // 106, or mode 1 plus the singles flag, picking MultipartUploader, else ChunkedUploader.
                // Otherwise MultipartFormBase is used.
                uploader = (UploadTaskBase)Class.forName(
                    (isFormMode() && getSetting("method") != null && getSetting("method" ).equals("PUT"))? "unnamed.ResumableUploader" :
                    (isFlagSet("resumable") ? (uploadMode == 106 || (uploadMode == 1 && isFlagSet("singles"))) ? "unnamed.MultipartUploader" : "unnamed.ChunkedUploader" :
                    "unnamed.MultipartFormBase")
                ).newInstance();
            }

            // These are only set once instantiation has succeeded.
            uploader.configure(settings);
            uploader.parentComponent = scrollPane;
            uploader.authToken = authToken;
            uploader.sessionKey = sessionKey;
            uploader.setOwner(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return uploader;
    }
    
    /** whether the upload mode is supported for ftp urls */
    private boolean isSupportedMode()
    {
        // Modes 0, 1, 101, 102 and 110 are accepted for ftp urls.
        if (uploadMode != 0 &&
            uploadMode != 1 && uploadMode != 101 &&
            uploadMode != 110 && uploadMode != 102)
            return false;
        return true;
    }

    private boolean isFormMode()
    {
        // Modes 103, 104 and 110 count as form modes.
        if (uploadMode == 103 || uploadMode == 104 ||
            uploadMode == 110) return true;
        return false;
    }

    /** restore the editor view after an upload */
    public final void resetView()
    {
        scrollPane.setCursor(null);
        // The editor is put back into the viewport only when embed_monitor is set.
        if (isFlagSet("embed_monitor"))
        {
            scrollPane.getViewport().removeAll();
            scrollPane.getViewport().add(editor);
        }           
        scrollPane.repaint();
        onReset();
        if (appletHost != null && appletHost.actionButton != null) appletHost.actionButton.setEnabled(true);
    }
    
}
