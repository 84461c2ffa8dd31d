/*
 * Shows a thumbnail of the file picked in a file chooser or a file table, and a placeholder image
 * otherwise. Both event paths first reset to the placeholder; loadPreview then replaces it only
 * when the chosen file decodes as an image, and paintComponent draws whatever icon is current. The
 * table path needs sourceComponent set to a JTable whose model is a FileTableModel.
 */
package unnamed;

import com.radinks.sftp.FileTableModel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;

public final class FilePreview extends javax.swing.JComponent
    implements PropertyChangeListener, javax.swing.event.ListSelectionListener
{
    public javax.swing.ImageIcon nopreviewIcon;
    public javax.swing.ImageIcon currentIcon = null;
    public File selectedFile = null;
    public Dimension previewSize = new Dimension(120, 120);
	/**
	 * The owner must set this for valueChanged to do anything, and only a JTable is acted on.
	 */
	public Object sourceComponent = null;

    public FilePreview()
    {
        setPreferredSize(previewSize);
        nopreviewIcon = new javax.swing.ImageIcon(getClass().getResource("/images/nopreview.gif"));
        currentIcon = nopreviewIcon;
    }

    public final void propertyChange(PropertyChangeEvent event)
    {
        String property = event.getPropertyName();
        if(JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(property))
            selectedFile = null;
        else
        if(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(property))
            selectedFile = (File)event.getNewValue();
        // Any other property leaves selectedFile as it was but still resets the icon and reloads
        // the preview. Loading is skipped while the component is hidden.
        currentIcon = nopreviewIcon;
        if(isShowing())
            loadPreview(selectedFile);
        repaint();
    }
    
    private void loadPreview(File file)
    {
        javax.swing.ImageIcon imageicon;
        // A height above zero means the file decoded as an image; otherwise currentIcon stays as
        // the caller set it. Images wider than 110 pixels are scaled to 110 wide with the height
        // kept in ratio, so 440x220 becomes 110x55.
        if(file != null && (imageicon=new javax.swing.ImageIcon(file.getPath())).getIconHeight() > 0)
            if(imageicon.getIconWidth() > previewSize.width - 10)
                currentIcon = new javax.swing.ImageIcon(imageicon.getImage().getScaledInstance(previewSize.width - 10, -1, java.awt.Image.SCALE_DEFAULT));
            else
                currentIcon = imageicon;
    }

    public final void paintComponent(Graphics g)
    {
        if(currentIcon != null)
        {
            int x = getWidth()/2 - currentIcon.getIconWidth()/2;
            int y = getHeight()/2 - currentIcon.getIconHeight()/2;
            // The icon is centred but kept at least 5 pixels from the left edge and never above
            // the top. A 110-wide icon in the default 120-wide box gives x = 60 - 55 = 5.
            if(y < 0)
                y = 0;
            if(x < 5)
                x = 5;
            currentIcon.paintIcon(this, g, x, y);
        }
    }

    public final void valueChanged(javax.swing.event.ListSelectionEvent e)
    {
        if(sourceComponent instanceof javax.swing.JTable)
        {
            javax.swing.JTable table = (javax.swing.JTable)sourceComponent;
            // As for the file chooser, the placeholder stays unless the new cell is an image.
            currentIcon = nopreviewIcon;
            int rows[] = table.getSelectedRows();
            if(rows!=null && rows.length == 1 && isShowing())
            {
                FileTableModel model = (FileTableModel)table.getModel();
                // View type 1 lays files out in a grid of cells
                if(model.getViewType() == 1)
                {
                    int columns[] = table.getSelectedColumns();
                    if(columns != null && columns.length == 1)
                        loadPreview((File)model.getElementAt(rows[0]*model.getColumnCount()+columns[0]));
                    else
                        currentIcon = nopreviewIcon;
                } else
                {
                    loadPreview((File)model.getElementAt(rows[0]));                
                }
            } else
            {
                currentIcon = nopreviewIcon;
            }
            repaint();
        }
    }

}
