package ui.gui.dialogs;

import data.Annotation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.iharder.Base64;

import pipeline.Constants;

import ui.gui.AnnotationGUI;
import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.javazui.ImageManager;

import util.NativeCalls;

public class EditImageAnnotationDialog extends JDialog implements WindowListener
{
	private Annotation annotation;
	// the annotation as it was when the dialog opened, which Cancel goes back to
	private Annotation original;
	private boolean modified;
        
        private JPanel panel;
        private JLabel backgroundColourLabel;
        private JLabel backgroundLabel;
        private JButton imagePreviewButton;
        private JButton changeBGButton;
        private JButton okButton;
        private JButton cancelButton;
        private JButton helpButton;

	static final long serialVersionUID = 1L;
	
	public EditImageAnnotationDialog(Annotation _annotation)
	{
		// Modal and owned by the main frame, so showDialog blocks until the dialog is closed.
		super(PipelineFrame.getPipelineFrame(), true);
		//If annotation is empty throw a null pointer exception
		if(_annotation==null)
			throw new NullPointerException("Null Parameter passed to EditAnnotationDialog constructor");
		
		annotation = _annotation;
		original = _annotation.clone();
		modified=false;
                
		//Set the title of the dialog
		setTitle("Edit Image Annotation");
		//Generate the interface
		initComponents();
		//Add event listeners
		initListeners();
		//Set the location relative to a frame
		setLocationRelativeTo(PipelineFrame.getPipelineFrame());
	}
	
	//Initialises the dialog
	private void initComponents()
	{
		//Create a Panel
		panel = new JPanel();		
                getContentPane().add(panel);
                
                //Initialise buttons
		okButton = ComponentFactory.button("OK");
		cancelButton = ComponentFactory.button("Cancel");
		helpButton = ComponentFactory.button("Help");
		
		backgroundColourLabel = ComponentFactory.label("Background Color");
		// A single space gives the swatch label a non-zero height.
		backgroundLabel = ComponentFactory.label(" ");
		backgroundLabel.setBackground(AnnotationGUI.convertColor(annotation.getBackground()));
		// JLabel is not opaque by default and would not paint its background, so the swatch would
		// not show.
		backgroundLabel.setOpaque(true);
		changeBGButton = ComponentFactory.button("Change");
		
		//Set the layout
		panel.setLayout(new BorderLayout());
		
                //Sets up the image preview panel
                imagePreviewButton = new JButton();
                // Only the macOS Aqua look and feel reads this property; other look and feels
                // ignore it.
                imagePreviewButton.putClientProperty("JButton.buttonType", "gradient"); 
                panel.add(imagePreviewButton, BorderLayout.CENTER);
                drawImage();
                                
                //Display the contents
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.PAGE_AXIS));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 15, 5));
		buttonPanel.add(helpButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);
                optionsPanel.add(buttonPanel);
                panel.add(optionsPanel, BorderLayout.PAGE_END);
		
		//Additional Components
		//Edit Panel
		JPanel editImagePanel = new JPanel();
		GridBagLayout gridLayout = new GridBagLayout(); //Use a grid layout to align components
		editImagePanel.setLayout(gridLayout); //Add grid layout to panel
		GridBagConstraints c = new GridBagConstraints(); //Set up layout constraints
		c.fill = GridBagConstraints.NONE; //Do not stretch components
		c.insets = new Insets(5,5,5,5); //Insets on edges
		c.weightx = 1.0;
		
		//Column 1 - Labels
		c.gridx=0;
		c.gridy=2;
		editImagePanel.add(backgroundColourLabel, c);
		
		//Column 2 - Colour swatch label
		c.fill = GridBagConstraints.HORIZONTAL; //Stretch the swatch horizontally
		c.gridx=1;
		editImagePanel.add(backgroundLabel, c);
		
		//Column 3 - Button
		c.fill = GridBagConstraints.NONE; //Reset back to intial
		c.gridx=2;
		editImagePanel.add(changeBGButton, c);
		
		optionsPanel.add(editImagePanel);
                buttonPanel.add(helpButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);
                optionsPanel.add(buttonPanel);
                panel.add(optionsPanel, BorderLayout.PAGE_END);
                
		// pack() below uses this preferred size, so the dialog opens at 320x360.
		setPreferredSize(new Dimension(320, 360));
                setMinimumSize(new Dimension(320, 360));
		
		//Disable okButton
		if(annotation.getEncodedImage()==null) {
			okButton.setEnabled(false);
                }
		
		// Enter cancels until an image is chosen; after that, selectImageAction makes OK the
		// default.
		getRootPane().setDefaultButton(cancelButton);
		//Display everything
		validate();
		pack();
	}
	
	//Registers the listeners for the dialog
	private void initListeners()
	{
		//Attach listeners to all components
		Component[] allComps = panel.getComponents();
		// Escape is handled only by the direct children of the main panel: the preview button and
		// the options panel.
		for(int i=0;i<allComps.length;i++)
		{
			//KeyListener
			allComps[i].addKeyListener(
				new KeyAdapter()
				{
					public void keyPressed(KeyEvent evt)
					{
						if(evt.getKeyCode()==KeyEvent.VK_ESCAPE)	
							cancelButtonAction();
					}
				}
			);
		}
                
                imagePreviewButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
                                        selectImageAction();
                                        drawImage();			  
				}
			}
		);
		
		//OK Button Event
		okButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					okButtonAction();	
				}
			}
		);
		
		//Cancel Button Event
		cancelButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					cancelButtonAction();	
				}
			}
		);
		
		//Help Button Event
		helpButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					helpButtonAction();	
				}
			}
		);	

		
		//Background Color Label Event
		backgroundLabel.addMouseListener(
                    new MouseListener(){
                        public void mouseReleased(MouseEvent event) {
                            changeBGColor();
                        }
                        public void mouseClicked(MouseEvent event) {}
                        public void mousePressed(MouseEvent event) {}
                        public void mouseEntered(MouseEvent event) {}
                        public void mouseExited(MouseEvent event) {}                    
                    }
                );
		//Change Background Color Button Event
		changeBGButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
                                    changeBGColor();
				}
			}
		);
	}
	
	/**
	 * A null result means the chooser was cancelled. Only the swatch changes here; the annotation
	 * receives the colour when OK is pressed.
	 */
	private void changeBGColor() {
            Color newColor = JColorChooser.showDialog(panel, "Choose Background Color", AnnotationGUI.convertColor(annotation.getBackground()));
            if(newColor!= null)
                backgroundLabel.setBackground(newColor);
        }
                        
        //Displays the dialog
	public boolean showDialog()
	{
		// The dialog is modal, so this call blocks until dispose() runs, and the returned flag
		// reflects whichever of OK, Cancel or Escape ended it.
		setVisible(true);
		return modified;
	}
        
        public void drawImage()
	{ 
            // The preview is rebuilt from the Base64 data held on the annotation, so it shows
            // whatever was last stored there.
            String imageData = annotation.getEncodedImage();

            // Image data may be null or empty
            if(imageData == null || imageData.length() == 0) {
                imagePreviewButton.setIcon(null);
                imagePreviewButton.setText("Click here to add an image");
            } else {
                try { 		
                    byte[] decoded = Base64.decode(imageData); // Decode the image data

                    // If decoding yields null, or an exception is caught below, the previous icon
                    // and text stay on the button.
                    if(decoded != null){ 					        
                        ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
                        BufferedImage bufferedImage = ImageIO.read(bais);
                        imagePreviewButton.setIcon(resizeIconImage(bufferedImage, new Dimension(100, 100)));
                        imagePreviewButton.setText("Click here to change the image");
                    }

                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Repack so the dialog adapts to the new icon or to the text-only button.
            pack();
	}
            
        private ImageIcon resizeIconImage(BufferedImage icon_image, Dimension iconImageSize) {
            // Images no larger than 100x100 are shown unscaled. Larger ones are scaled by the
            // transform's X and Y factors and truncated to int, e.g. a factor of 0.25 turns
            // 400x200 into 100x50.
            if((icon_image.getWidth() <= iconImageSize.width) && (icon_image.getHeight() <= iconImageSize.height)) { // No need to resize
                return new ImageIcon(icon_image);
            } else {     
                AffineTransform transform = ImageManager.getTransformScaleToFit(icon_image, iconImageSize.width, iconImageSize.height);
                return new ImageIcon(icon_image.getScaledInstance((int) (icon_image.getWidth() * transform.getScaleX()),
                                (int) (icon_image.getHeight() * transform.getScaleY()), java.awt.Image.SCALE_SMOOTH));
            } 
        }
        
        private void selectImageAction()
        {            
            PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();        
            File imageFile = null;            
            //If the user is running OSX use a file dialog instead
            //If a file was specified remember it
            if(Constants.isOSX)
            {
                FileDialog fd = new FileDialog(mainFrame);
                fd.setDirectory(Constants.HomeDir);
                fd.setMode(FileDialog.LOAD);
                fd.setVisible(true);
                if(fd.getFile()!=null) {
                    // FileDialog returns the directory and the file name separately; the directory
                    // string is expected to end with a separator.
                    imageFile = new File(fd.getDirectory() + fd.getFile());
                }
            }
            else //otherwise use jfilechooser
            {
                JFileChooser fc = new JFileChooser();
                //Set the current directory
                fc.setCurrentDirectory(new File(Constants.HomeDir));
                fc.setMultiSelectionEnabled(true);
                int retVal = fc.showOpenDialog(mainFrame);
                //If a file was chosen remember it
                if(retVal==JFileChooser.APPROVE_OPTION)
                {
                    imageFile = fc.getSelectedFile();
                }
            }    
            // A null file means the user cancelled either chooser, leaving the annotation
            // untouched.
            if(imageFile != null) {
                BufferedImage bufferedImage = null;        
                try {
                    // ImageIO returns null when no installed reader accepts the file, in which
                    // case nothing on the annotation changes.
                    bufferedImage = javax.imageio.ImageIO.read(imageFile);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                if(bufferedImage != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        // Every image is re-encoded as PNG whatever its source format, and the
                        // width and height stored with it come from the decoded image.
                        javax.imageio.ImageIO.write(bufferedImage, "png", baos);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    String imageData = Base64.encodeBytes(baos.toByteArray());
                    modified = true;
                    // The image is stored on the annotation as soon as it is read, before OK is
                    // pressed, so that the preview shows it; Cancel puts the old one back.
                    annotation.setEncodedImage(imageData, bufferedImage.getWidth(), bufferedImage.getHeight());
                    okButton.setEnabled(true);
                    getRootPane().setDefaultButton(okButton);
                }
            }
	}
	
	//Saves the changes to the annotation and closes the dialog
	private void okButtonAction()
	{
		//Save the annotation
		Color bg = backgroundLabel.getBackground();
		// OK always counts as a modification, even if the colour is unchanged.
		annotation.setBackground(AnnotationGUI.convertColor(bg));
		
		//Modified is true as changes were made
		modified=true;
		//Close the dialog
		dispose();
	}
	
	//Discards the image and background colour changes and closes the dialog
	private void cancelButtonAction()
	{
		// Cancel always reports no modification, which is also what showDialog returns.
		modified=false;
		annotation.setEncodedImage(original.getEncodedImage(), original.getWidth(), original.getHeight());
		annotation.setType(original.getType());
		
		//Close the dialog
		dispose();
	}
        
        private void helpButtonAction()
	{
            NativeCalls.openBrowser(Constants.getHelpURL(this));
	}
        
        /**
	 * Does nothing
	 */
	public void windowActivated(WindowEvent e)
	{
	}
	
	/**
	 * Does nothing
	 */
	public void windowClosed(WindowEvent e)
	{
	}
	
	/**
	 * Performs the same action as cancel
	 */
	public void windowClosing(WindowEvent e)
	{
		cancelButtonAction();
	}
	
	/**
	 * Does nothing
	 */
	public void windowDeactivated(WindowEvent e)
	{
	}
	
	/**
	 * Does nothing
	 */
	public void windowDeiconified(WindowEvent e)
	{
	}
	
	/**
	 * Does nothing
	 */
	public void windowIconified(WindowEvent e)
	{
	}
	
	/**
	 * Does nothing
	 */
	public void windowOpened(WindowEvent e)
	{
	}
}
