/*
 * A small progress window with stop and hide buttons, a thumbnail of the file being sent, and
 * labels for its name, the total size and the bytes sent. The constructor sizes the frame before
 * building the layout because the panel widths are derived from frameWidth. Uploaders call
 * showUploadingFile for each file, setTotal once the body size is known, and updateTransferred as
 * bytes go out.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ProgressFrame extends UploadFrameBase
{
	/**
	 * The thumbnail box; its width of 57 is also the width images are scaled to.
	 */
	public Dimension iconSize = new Dimension(57, 57);
	private JPanel buttonPanel = new JPanel();
	private GridBagLayout rootLayout  = new GridBagLayout();
	private JPanel previewPanel = new JPanel();
	private JLabel previewLabel = new JLabel();
	private GridBagLayout infoLayout = new GridBagLayout();
	private JLabel totalLabel = new JLabel();
	private JLabel transferredLabel = new JLabel();
	private JPanel infoPanel = new JPanel();

	public ProgressFrame()
    {
    
		// Text in any language other than English gets 10 extra pixels of width.
		frameWidth = (Messages.getLanguage().equals("en")) ? 300 : 310;
	    frameHeight = 151;
        this.frame.setSize(this.frameWidth, this.frameHeight);
		this.buildLayout();
     
    }

	public final void showUploadingFile(File file, String page)
    {
    
		fileCount += 1L;
		// The name is passed to shorten with a limit of 31.
		fileLabel.setText(Messages.get("upload") + " " + shorten(file.getName(), 31));
        ImageIcon imageicon = loadIcon(file.getAbsolutePath());
        // A width of -1 means the image failed to load, so the file is treated as having no
        // thumbnail.
        if(imageicon == null || imageicon.getIconWidth() == -1)
        {
        	if(previewLabel.getComponentCount() > 0)
	            previewLabel.removeAll();
        } else
        {	
			previewLabel.setIcon(imageicon);
        }
    
    }

	public final boolean updateTransferred(long totalBytesSent)
    {
    
        super.updateTransferred(totalBytesSent);
		transferredLabel.setText(formatSize(transferred) + " " + Messages.get("transferred"));
        // Returns the keepGoing flag so senders can check it on every update.
        return keepGoing;
    
    }

    private void buildLayout()
    {
    
		contentPane.setLayout(rootLayout);
		// Widths follow frameWidth: the buttons are 5 pixels and the content 12 pixels narrower
		// than the frame.
		buttonPanel.setMinimumSize(new Dimension(frameWidth - 5, 37));
		buttonPanel.setPreferredSize(new Dimension(frameWidth - 5, 37));
		contentPane.setMinimumSize(new Dimension(frameWidth - 12, 97));
		contentPane.setPreferredSize(new Dimension(frameWidth - 12, 97));
        previewLabel.setMinimumSize(iconSize);
        previewLabel.setPreferredSize(iconSize);
        previewLabel.setIconTextGap(0);
		fileLabel.setPreferredSize(new Dimension(200, 17));
		fileLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
		totalLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
		transferredLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        infoPanel.setLayout(infoLayout);
		infoPanel.setMinimumSize(new Dimension(220, 60));
		infoPanel.setPreferredSize(new Dimension(220, 60));
		previewPanel.setMinimumSize(new Dimension(288, 70));
		previewPanel.setPreferredSize(new Dimension(288, 70));
		// Buttons go in row 1 and the preview in row 0.
		contentPane.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel.add(stopButton, null);
		buttonPanel.add(hideButton, null);
		contentPane.add(previewPanel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The info panel stacks the name, total and transferred labels in rows 0 to 2, with 3
		// pixels below each.
		infoPanel.add(fileLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
		infoPanel.add(totalLabel, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
		infoPanel.add(transferredLabel, new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
		previewPanel.add(previewLabel, null);
		// The preview panel uses JPanel's default flow layout, so the thumbnail sits to the left
		// of the info panel.
		previewPanel.add(infoPanel, null);
	    frame.getContentPane().add(contentPane);
    
    }

	public final void setTotal(long total)
    {
    
        // MultipartFormBase replaces the earlier total with the full body length, so from then on
        // the label shows that figure instead of the file bytes alone.
        this.total = total;
		totalLabel.setText(formatSize(total) + " " + Messages.get("total") + " ");
    
    }

	private ImageIcon loadIcon(String filePath)
    {
    
		Image image = null;
	    java.awt.Toolkit toolkit = frame.getToolkit();
		if((image = toolkit.createImage(filePath)) != null)
		{
			// A height of -1 keeps the aspect ratio while scaling to 57 pixels wide.
			image = image.getScaledInstance(iconSize.width, -1, Image.SCALE_DEFAULT);
			return new ImageIcon(image);
		}
		return null;
    
    }

}
