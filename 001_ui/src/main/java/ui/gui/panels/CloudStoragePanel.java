/*
 * Builds a settings panel that links, checks and unlinks three cloud storage accounts (Amazon S3,
 * Box, Dropbox), keeping each row's buttons and status label in step with whether that vendor is
 * linked. The constructor creates the widgets, places them with SpringLayout, wires each button to
 * a private action method, and then posts populateData to the Swing event queue to load the stored
 * tokens. The outcome of each link, unlink or refresh is shown through updateStatus, and the
 * button handlers also set the matching client class's static isLinked flag and save or remove the
 * vendor's token through CloudDAO. Amazon credentials are typed into this panel and verified here,
 * while Box and Dropbox linking opens LinkCloudAccountDialog with this panel, and linkSuccessful
 * is the public method that records a finished link. The verified Amazon key and secret are kept
 * in two fields, so the secret box can show fixed masked text instead of the real value.
 */
package ui.gui.panels;

import cloud.AccessToken;
import cloud.CloudStorage;
import cloud.CloudStorage.Vendor;
import cloud.com.amazon.AmazonS3Client;
import cloud.com.box.BoxClient;
import cloud.com.dropbox.DropboxClient;

import entity.dao.CloudDAO;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.dialogs.LinkCloudAccountDialog;
import ui.gui.util.InfiniteProgressPanel;

import util.NativeCalls;

public class CloudStoragePanel extends JPanel
{
    /**
     * The order of the init calls matters. initLayout adds the widgets that initComponents
     * created, and initListeners attaches to those same widgets. populateData runs last because
     * its deferred work changes their text and visibility. ownerDialog is stored first because
     * every message dialog uses it as its parent.
     */
    public CloudStoragePanel(JDialog ownerDialog, InfiniteProgressPanel ipp)
    {
        this.ownerDialog = ownerDialog;
        initComponents();
        initLayout();
        initListeners();
        populateData();
    }

    private void initComponents()
    {
        cloudLabel = ComponentFactory.label("Manage your cloud storage accounts");
        cloudLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
        // HTML is used so the label can break onto a second line with <br>.
        cloudSubLabel = ComponentFactory.label("<html>After linking, you can specify files in the cloud by New > Cloud Source/Sink..." +
        		"<br>You can revoke access anytime by clicking Unlink.</html>");
        
        helpButton = ComponentFactory.button("Help");
        
        // Amazon:
        amazonSeparator = new JSeparator();
        // Only the Amazon separator gets a preferred width. Its maximum height of 10 keeps it
        // thin, and the wide maximum lets the spring constraint set in initLayout stretch it.
        amazonSeparator.setPreferredSize(new Dimension(250, 10));
        amazonSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10)); // high Short.MAX_VALUE to fill right-hand side
        
        // Icon labels have empty text and show only the image, which is loaded from the classpath
        // next to this package's graphics.
        amazonIcon  = ComponentFactory.label("");
        amazonIcon.setIcon(new ImageIcon(this.getClass().getResource("/ui/gui/graphics/icons/amazon_16.png")));
        amazonLabel = ComponentFactory.label("<html><b>Amazon S3</b></html>");
        amazonKeyLabel	= ComponentFactory.label("Access Key ID");
        amazonSecretLabel = ComponentFactory.label("Secrect Access Key");
        amazonStatusLabel = ComponentFactory.label("Status: Not linked");
        amazonStatusLabel.setForeground(Color.DARK_GRAY);
        amazonRefreshButton = ComponentFactory.button("Refresh status");
        // Refresh and Unlink start hidden because every row starts in the Not linked state.
        // updateStatus swaps them with the Link button once a link is confirmed.
        amazonRefreshButton.setVisible(false);
        amazonLinkButton = ComponentFactory.button("Link Amazon S3");
        amazonUnlinkButton = ComponentFactory.button("Unlink");
        amazonUnlinkButton.setVisible(false);
        amazonKeyTextField = ComponentFactory.textfield(20);
        // A password field, so the secret is read through getPassword as a char array and shown
        // masked.
        amazonSecretTextField = ComponentFactory.passwordfield(20);
        
        // Box:
        boxSeparator = new JSeparator();
        boxSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10)); // high Short.MAX_VALUE to fill right-hand side
        
        boxIcon  = ComponentFactory.label("");
        boxIcon.setIcon(new ImageIcon(this.getClass().getResource("/ui/gui/graphics/icons/box_16.png")));
        boxLabel = ComponentFactory.label("<html><b>Box</b></html>");
        boxStatusLabel = ComponentFactory.label("Status: Not linked");
        boxStatusLabel.setForeground(Color.DARK_GRAY);
        boxRefreshButton = ComponentFactory.button("Refresh status");
        boxRefreshButton.setVisible(false);
        boxLinkButton = ComponentFactory.button("Link Box...");
        boxUnlinkButton = ComponentFactory.button("Unlink");
        boxUnlinkButton.setVisible(false);
        
        // Dropbox:
        dropboxSeparator = new JSeparator();
        dropboxSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10)); // high Short.MAX_VALUE to fill right-hand side
        
        dropboxIcon  = ComponentFactory.label("");
        dropboxIcon.setIcon(new ImageIcon(this.getClass().getResource("/ui/gui/graphics/icons/dropbox_16.png")));
        dropboxLabel = ComponentFactory.label("<html><b>Dropbox</b></html>");
        dropboxStatusLabel = ComponentFactory.label("Status: Not linked");
        dropboxStatusLabel.setForeground(Color.DARK_GRAY);
        dropboxRefreshButton = ComponentFactory.button("Refresh status");
        dropboxRefreshButton.setVisible(false);
        dropboxLinkButton = ComponentFactory.button("Link Dropbox...");
        dropboxUnlinkButton = ComponentFactory.button("Unlink");
        dropboxUnlinkButton.setVisible(false);
    }

    /**
     * Everything is placed with SpringLayout constraints relative to other widgets or to the panel
     * itself. Most left edges are tied to cloudLabel's left edge, so all rows share the single
     * 24-pixel panel margin.
     */
    private void initLayout()
    {
        layout = new SpringLayout();
        setLayout(layout);

        add(cloudLabel);
        // cloudLabel is the anchor for the whole panel, sitting panelMargin (24) pixels from the
        // top-left corner.
        layout.putConstraint(WEST, cloudLabel, panelMargin, WEST, this);
        layout.putConstraint(NORTH, cloudLabel, panelMargin, NORTH, this);
        
        add(cloudSubLabel);
        layout.putConstraint(WEST, cloudSubLabel, panelMargin, WEST, this);
        layout.putConstraint(NORTH, cloudSubLabel, vDist, SOUTH, cloudLabel);
        
        add(helpButton);
        // The offset is negative because it is measured back from the panel's right edge. The help
        // button's bottom sits 3 pixels below the title's bottom.
        layout.putConstraint(EAST, helpButton, -panelMargin, EAST, this);
        layout.putConstraint(SOUTH, helpButton, 3, SOUTH, cloudLabel);
        
        // Amazon:
        add(amazonIcon);
        layout.putConstraint(WEST, amazonIcon, 0, WEST, cloudLabel);
        // Each vendor section begins with its icon, placed a fixed gap below the previous block;
        // here it is 24 pixels below the sub label.
        layout.putConstraint(NORTH, amazonIcon, 24, SOUTH, cloudSubLabel);

        add(amazonLabel);
        layout.putConstraint(WEST, amazonLabel, dist, EAST, amazonIcon);
        layout.putConstraint(SOUTH, amazonLabel, 0, SOUTH, amazonIcon);

        //this separator's horizontal extent must change when the dialog resizes, so use spring layout
        add(amazonSeparator);
        // The separator's right edge is tied to the panel's right edge minus panelMargin, so it
        // grows and shrinks with the dialog. For example, a 500-pixel-wide panel puts its right
        // edge at 476, and widening the panel to 600 moves it to 576.
        layout.getConstraints(amazonSeparator).setConstraint( EAST, (Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(EAST ,this)))); 
        layout.putConstraint(WEST, amazonSeparator, dist, EAST, amazonLabel);
        layout.putConstraint(SOUTH, amazonSeparator, 0, SOUTH, amazonLabel);	
        
        
        add(amazonKeyLabel);
        layout.putConstraint(WEST, amazonKeyLabel, 0, WEST, cloudLabel);
        layout.putConstraint(NORTH, amazonKeyLabel, lvDist, SOUTH, amazonLabel);
       
        add(amazonKeyTextField);
        layout.putConstraint(WEST, amazonKeyTextField, 0, WEST, cloudLabel);
        layout.putConstraint(NORTH, amazonKeyTextField, vDist, SOUTH, amazonKeyLabel);
        
        add(amazonSecretLabel);
        // This refers to amazonSecretTextField, whose constraints are added a few lines later.
        // SpringLayout resolves constraints when it lays out the panel, so the order of
        // putConstraint calls does not matter.
        layout.putConstraint(WEST, amazonSecretLabel, 0, WEST, amazonSecretTextField);
        layout.putConstraint(SOUTH, amazonSecretLabel, 0, SOUTH, amazonKeyLabel);
       
        add(amazonSecretTextField);
        // The secret field sits 10 pixels right of the key field with matching bottoms, forming
        // the column that the Link, Refresh and Unlink buttons line up with.
        layout.putConstraint(WEST, amazonSecretTextField, 10, EAST, amazonKeyTextField);
        layout.putConstraint(SOUTH, amazonSecretTextField, 0, SOUTH, amazonKeyTextField);
        
        add(amazonStatusLabel);
        layout.putConstraint(WEST, amazonStatusLabel, 0, WEST, cloudLabel);
        layout.putConstraint(NORTH, amazonStatusLabel, lvDist, SOUTH, amazonSecretTextField);
        
        add(amazonLinkButton);
        layout.putConstraint(WEST, amazonLinkButton, 0, WEST, amazonSecretTextField);
        layout.putConstraint(NORTH, amazonLinkButton, vDist, SOUTH, amazonSecretTextField);              
       
        add(amazonRefreshButton);
        // Refresh takes the same left edge and bottom as Link, so the two share one slot.
        // updateStatus only ever shows one of them at a time.
        layout.putConstraint(WEST, amazonRefreshButton, 0, WEST, amazonSecretTextField);
        layout.putConstraint(SOUTH, amazonRefreshButton, 0, SOUTH, amazonLinkButton);
        
        add(amazonUnlinkButton);
        // Unlink is placed dist (5) pixels to the right of Refresh, so Refresh and Unlink form one
        // pair when the row is linked.
        layout.putConstraint(WEST, amazonUnlinkButton, dist, EAST, amazonRefreshButton);
        layout.putConstraint(SOUTH, amazonUnlinkButton, 0, SOUTH, amazonLinkButton);       
     
        // Box:
        add(boxIcon);
        layout.putConstraint(WEST, boxIcon, 0, WEST, cloudLabel);
        // The Box block is measured from Amazon's Unlink button row, 24 pixels below it.
        layout.putConstraint(NORTH, boxIcon, 24, SOUTH, amazonUnlinkButton);

        add(boxLabel);
        layout.putConstraint(WEST, boxLabel, dist, EAST, boxIcon);
        layout.putConstraint(SOUTH, boxLabel, 0, SOUTH, boxIcon);

        //this separator's horizontal extent must change when the dialog resizes, so use spring layout
        add(boxSeparator);
        layout.getConstraints(boxSeparator).setConstraint( EAST, (Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(EAST ,this)))); 
        layout.putConstraint(WEST, boxSeparator, dist, EAST, boxLabel);
        layout.putConstraint(SOUTH, boxSeparator, 0, SOUTH, boxLabel);	
        
        add(boxStatusLabel);
        layout.putConstraint(WEST, boxStatusLabel, 0, WEST, cloudLabel);
        layout.putConstraint(NORTH, boxStatusLabel, lvDist, SOUTH, boxLabel);
        
        add(boxLinkButton);
        // Box's buttons are aligned with Amazon's Link button, so all three vendors share one
        // button column.
        layout.putConstraint(WEST, boxLinkButton, 0, WEST, amazonLinkButton);
        // The Link button's bottom is dist (5) pixels below the status label's bottom, so the
        // taller button sits slightly lower than the label text.
        layout.putConstraint(SOUTH, boxLinkButton, dist, SOUTH, boxStatusLabel);                 
       
        add(boxRefreshButton);
        layout.putConstraint(WEST, boxRefreshButton, 0, WEST, boxLinkButton);
        layout.putConstraint(SOUTH, boxRefreshButton, 0, SOUTH, boxLinkButton);
        
        add(boxUnlinkButton);
        layout.putConstraint(WEST, boxUnlinkButton, dist, EAST, boxRefreshButton);
        layout.putConstraint(SOUTH, boxUnlinkButton, 0, SOUTH, boxLinkButton);       
        
        // Dropbox:
        add(dropboxIcon);
        layout.putConstraint(WEST, dropboxIcon, 0, WEST, cloudLabel);
        // Dropbox starts 32 pixels below the Box button row, a larger gap than the 24 used above
        // Box.
        layout.putConstraint(NORTH, dropboxIcon, 32, SOUTH, boxUnlinkButton);

        add(dropboxLabel);
        layout.putConstraint(WEST, dropboxLabel, dist, EAST, dropboxIcon);
        layout.putConstraint(SOUTH, dropboxLabel, 0, SOUTH, dropboxIcon);

        //this separator's horizontal extent must change when the dialog resizes, so use spring layout
        add(dropboxSeparator);
        layout.getConstraints(dropboxSeparator).setConstraint( EAST, (Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(EAST ,this)))); 
        layout.putConstraint(WEST, dropboxSeparator, dist, EAST, dropboxLabel);
        layout.putConstraint(SOUTH, dropboxSeparator, 0, SOUTH, dropboxLabel);	
        
        add(dropboxStatusLabel);
        layout.putConstraint(WEST, dropboxStatusLabel, 0, WEST, cloudLabel);
        layout.putConstraint(NORTH, dropboxStatusLabel, lvDist, SOUTH, dropboxLabel);
        
        add(dropboxLinkButton);
        layout.putConstraint(WEST, dropboxLinkButton, 0, WEST, amazonLinkButton);
        layout.putConstraint(SOUTH, dropboxLinkButton, dist, SOUTH, dropboxStatusLabel);                 
       
        add(dropboxRefreshButton);
        layout.putConstraint(WEST, dropboxRefreshButton, 0, WEST, dropboxLinkButton);
        layout.putConstraint(SOUTH, dropboxRefreshButton, 0, SOUTH, dropboxLinkButton);
        
        add(dropboxUnlinkButton);
        layout.putConstraint(WEST, dropboxUnlinkButton, dist, EAST, dropboxRefreshButton);
        layout.putConstraint(SOUTH, dropboxUnlinkButton, 0, SOUTH, dropboxLinkButton);
        
        validate();


    }

    /**
     * Each handler only forwards to a private method. The Box and Dropbox refresh buttons pass
     * false, so a failed refresh shows a message, unlike the silent check that populateData runs
     * at startup.
     */
    private void initListeners()
    {
    	amazonLinkButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			amazonLinkButtonAction();
    		}
    	});
    	
    	amazonUnlinkButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			amazonUnlinkButtonAction();
    		}
    	});
    	
    	amazonRefreshButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			amazonRefreshButtonAction();
    		}
    	});
    	
    	boxLinkButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			boxLinkButtonAction();
    		}
    	});
    	
    	boxUnlinkButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			boxUnlinkButtonAction();
    		}
    	});
    	
    	boxRefreshButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			boxRefreshButtonAction(false);
    		}
    	});
    	
    	dropboxLinkButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			dropboxLinkButtonAction();
    		}
    	});
    	
    	dropboxUnlinkButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			dropboxUnlinkButtonAction();
    		}
    	});
    	
    	dropboxRefreshButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			dropboxRefreshButtonAction(false);
    		}
    	});
    	
    	helpButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			helpButtonAction();
    		}
    	});
    }
    
    private void helpButtonAction()
    {
        // Opens the help page for this panel, as returned by Constants, in the system browser.
        NativeCalls.openBrowser(Constants.getHelpURL(this));
    }
    
    private void amazonLinkButtonAction()
    {
    	// Both values are trimmed, so a key or secret made only of spaces counts as missing and
    	// takes the dialog branch below.
    	final String key = amazonKeyTextField.getText().trim();
    	char[] secretchars = amazonSecretTextField.getPassword();
    	final String secret = new String(secretchars).trim();
    	if (key.isEmpty() || secret.isEmpty())
		{
		
		       // The custom options replace the standard buttons. The first one, at index 0, comes
		       // back as YES_OPTION (0), and "OK" comes back as 1. Closing the dialog returns
		       // CLOSED_OPTION, which does nothing.
		       Object[] options = {"Go to Amazon account...",
	            "OK"};
		       int n = JOptionPane.showOptionDialog(ownerDialog,
		    		   "Missing key/secret. Please go to your Amazon S3 account, \nunder My Account > Security Credentials, copy Access Key ID \nand Secret Access Key here. \n",
		    		   "Invalid Entry",
		               JOptionPane.YES_NO_OPTION,
		               JOptionPane.ERROR_MESSAGE,
		               null,
		               options,
		               options[0]);
		       
		       // if user clicked "Go to Amazon account..."
		       if(n == JOptionPane.YES_OPTION)
		       {
		    	   NativeCalls.openBrowser("https://portal.aws.amazon.com/gp/aws/securityCredentials");
		       }
    	}

    	else
    	{
    		// The verification is posted with invokeLater, so it runs on the event dispatch thread
    		// after the events already queued, including the repaint of the "Loading..." text set
    		// just before.
    		Runnable doWorkRunnable = new Runnable() {
    	          public void run() {
    	        	  if(AmazonS3Client.verifyToken(key, secret))
    	              {
    	        		  updateStatus(Vendor.AMAZON, true);
    	        		  // isLinked is a static flag on the client class, so the link state set
    	        		  // here is shared with every user of AmazonS3Client.
    	        		  AmazonS3Client.isLinked = true;
    	        		  AccessToken accessToken = new AccessToken(key, secret, Vendor.AMAZON);
    	        		  
    	        		  try 
    	        		  {
							// Any exception from CloudDAO is caught and dropped here. The
							// in-memory link state above has already been set either way.
							CloudDAO.putToken(accessToken);
						} 
    	        		  catch (Exception e) {
						}
    	        		  // The verified key and secret are remembered. From now on the secret box
    	        		  // holds only the masked text, so the real secret lives only in
    	        		  // amazonSecret.
    	        		  amazonKey = key;
    	        		  amazonSecret = secret;
    	        		  amazonSecretTextField.setText("123456");
    	              }
    	              else
    	              {
    	            	  updateStatus(Vendor.AMAZON, false);
    	            	  AmazonS3Client.isLinked = false;
    	            	  // On failure, the key box is reset to the last verified key rather than
    	            	  // left with the typed text. The stored token is not removed, unlike the
    	            	  // refresh failure path.
    	            	  amazonKeyTextField.setText(amazonKey);
    	            	  // An empty amazonSecret means no secret has been verified yet, so the
    	            	  // box is cleared. Otherwise it shows the masked text again, in a field
    	            	  // that updateStatus has just re-enabled.
    	            	  if(amazonSecret.isEmpty())
    	            	  {
    	            		  amazonSecretTextField.setText("");
    	            	  }
    	            	  else
    	            	  {
    	            		  amazonSecretTextField.setText("123456");
    	 
    	            	  }
    	            		  
    	            	JOptionPane.showMessageDialog(ownerDialog,
		                      "The access key is invalid, or service unavailable. \nYour access key is under your Amazon S3,\nMy Account > Security Credentials > Access Keys tab.", "Invalid Entry",
		                      JOptionPane.INFORMATION_MESSAGE);
               
    	              }
    	          }
    	      };
    	      
    	      amazonStatusLabel.setText("Loading...");
    	      SwingUtilities.invokeLater(doWorkRunnable);
    	}
    }
    
    private void amazonUnlinkButtonAction()
    {
    	
    	// Only YES unlinks. Choosing No or closing the dialog leaves the stored token and the
    	// fields unchanged.
    	int option = JOptionPane.showConfirmDialog(ownerDialog, "Do you want to unlink Amazon S3 from Pipeline?", "Unlink Amazon S3", JOptionPane.YES_NO_OPTION);
    	if(option == JOptionPane.YES_OPTION)
    	{
    		try 
    		{
    			// The stored token is removed first, then the UI, the flag and the remembered
    			// credentials are all cleared. A later refresh therefore finds empty fields and
    			// shows the missing key/secret message.
    			CloudDAO.removeToken(Vendor.AMAZON);
    		} 
    		catch (Exception e) 
    		{
    		}
    		updateStatus(Vendor.AMAZON, false);
    		AmazonS3Client.isLinked = false;
    		amazonKeyTextField.setText("");
        	amazonSecretTextField.setText("");
        	amazonKey = "";
        	amazonSecret = "";
        	
    	}
    }
    
    /**
     * Refresh re-verifies whatever the fields hold. It uses the same empty-input check as linking,
     * but shows a plain message with no browser option.
     */
    private void amazonRefreshButtonAction()
    {
    	final String key = amazonKeyTextField.getText().trim();
    	char[] secretchars = amazonSecretTextField.getPassword();
    	String secret1 = new String(secretchars).trim();
    	if( key.isEmpty() || secret1.isEmpty())
    	{
    		JOptionPane.showMessageDialog(ownerDialog, "Missing key/secret. Please go to your Amazon S3 account, \nunder My Account > Security Credentials, copy Access Key ID \nand Secret Access Key here. \n", "Invalid Entry", JOptionPane.INFORMATION_MESSAGE);
    	}

    	else
    	{
    		// the masked placeholder stands for the stored secret
    		if(secret1.equals("123456"))
    		{
    			// updateStatus disables the secret box while Amazon is linked, so a refresh from
    			// the Linked state always sees the masked text. It therefore re-verifies the
    			// remembered secret, not the masked text.
    			secret1 = amazonSecret;
    		}
    		// A final copy is needed because the anonymous Runnable below can only capture final
    		// locals, and secret1 may have been reassigned.
    		final String secret = secret1;
    		
    		Runnable doWorkRunnable = new Runnable() {
    	          public void run() {
    	        	  if(AmazonS3Client.verifyToken(key, secret))
    	              {
    	        		  updateStatus(Vendor.AMAZON, true);
    	        		  AmazonS3Client.isLinked = true;
    	        		  AccessToken accessToken = new AccessToken(key, secret, Vendor.AMAZON);
    	        		 
    	        		 
    	        		  try 
    	        		  {
							CloudDAO.putToken(accessToken);
						} 
    	        		  catch (Exception e) 
    	        		  {
    	        		  }
    	        		  amazonKey = key;
    	        		  amazonSecret = secret;
    	        		  amazonSecretTextField.setText("123456");
    	              
    	              }
    	              else
    	              {
    	            	  // Unlike a failed link, a failed refresh wipes the fields, the
    	            	  // remembered credentials and the stored token, so the user must enter
    	            	  // the credentials again.
    	            	  updateStatus(Vendor.AMAZON, false);
    	            	  AmazonS3Client.isLinked = false;
    	            	  amazonKeyTextField.setText("");
    	              	  amazonSecretTextField.setText("");
    	              	  amazonKey = "";
    	              	  amazonSecret = "";
    	              	  try 
    	              	  {
    	              		  CloudDAO.removeToken(Vendor.AMAZON);
    	              	  } 
    	              	  catch (Exception e) 
    	              	 	{
    	              		}
								
	            	  JOptionPane.showMessageDialog(ownerDialog,
		                      "The access key is invalid, or service unavailable. \nYour access key is under your Amazon S3,\nMy Account > Security Credentials > Access Keys tab.", "Invalid Entry",
		                      JOptionPane.INFORMATION_MESSAGE);
    	            	  
    	              }
    	          }
    	      };
    	      
    	      amazonStatusLabel.setText("Loading...");
    	      SwingUtilities.invokeLater(doWorkRunnable); 
    	}
    }
    
    private void boxLinkButtonAction()
    {
    	// The dialog gets the owner dialog as its parent, this panel, and the vendor.
    	// linkSuccessful is the public method on this panel that records a finished link.
    	LinkCloudAccountDialog dialog = new LinkCloudAccountDialog(ownerDialog, this, CloudStorage.Vendor.BOX);
    	dialog.setVisible(true);
    }
    
    private void boxUnlinkButtonAction()
    {
    	
    	int option = JOptionPane.showConfirmDialog(ownerDialog, "Do you want to unlink Box from Pipeline?", "Unlink Box", JOptionPane.YES_NO_OPTION);
    	if(option == JOptionPane.YES_OPTION)
    	{
    		try 
    		{
    			// Box has no credential fields in this panel, so unlinking only removes the stored
    			// token, updates the row and clears BoxClient's static flag.
    			CloudDAO.removeToken(Vendor.BOX);
    		} 
    		catch (Exception e) 
    		{
    		}
    		updateStatus(Vendor.BOX, false);
    		BoxClient.isLinked = false;
    		
        	
    	}
    }
    
    /**
     * isSilent chooses whether a failed refresh shows a message. populateData passes true, and the
     * button passes false. The failure cleanup is the same in both cases.
     */
    private void boxRefreshButtonAction(boolean isSilent)
    {
    	boxStatusLabel.setText("Loading...");
    	// The parameter is copied into a final local so the anonymous Runnable can read it.
    	final boolean b = isSilent;
    	
    	Runnable doWorkRunnable = new Runnable() 
    	{
  	          public void run() {
  	        	  
  	        	// The result of BoxClient.refreshTokenLocal decides the row's state. Because the
  	        	// work is posted with invokeLater, the "Loading..." text set above stays visible
  	        	// until this runs.
  	        	if(BoxClient.refreshTokenLocal())
  	        	{
  	        		updateStatus(Vendor.BOX, true);
  	        		BoxClient.isLinked = true;
  	        	}
  	        	else
  	        	{
  	        		// On failure, the flag is cleared and the stored Box token is removed before
  	        		// the optional message. The row is reset to Not linked only after the message
  	        		// is closed.
  	        		BoxClient.isLinked = false;
  	        		// exception cleanup code for any failed attempt of direct token refresh
  	        		try
  	        		{
  	        			CloudDAO.removeToken(Vendor.BOX);
  	        		}
  	        		catch(Exception e)
  	        		{
  	        		}
  	        		if(!b)
  	        		{
  	        			JOptionPane.showMessageDialog(ownerDialog, "The access token is invalid, or Box service is unavailable. \nYour Box account is no longer linked with Pipeline. \n", "Invalid Entry", JOptionPane.INFORMATION_MESSAGE);
  	        		}
  	        		updateStatus(Vendor.BOX, false);
  	        		
  	        	}
  	        	
  	          }
    	 };
    	 
    	 SwingUtilities.invokeLater(doWorkRunnable);
    }
    
    private void dropboxLinkButtonAction()
    {
    	// This mirrors boxLinkButtonAction, with the Dropbox vendor.
    	LinkCloudAccountDialog dialog = new LinkCloudAccountDialog(ownerDialog, this, CloudStorage.Vendor.DROPBOX);
    	dialog.setVisible(true);
    }
    
    private void dropboxUnlinkButtonAction()
    {
    	
    	int option = JOptionPane.showConfirmDialog(ownerDialog, "Do you want to unlink Dropbox from Pipeline?", "Unlink Dropbox", JOptionPane.YES_NO_OPTION);
    	if(option == JOptionPane.YES_OPTION)
    	{
    		try 
    		{
    			// Like Box, Dropbox has no fields here, so unlinking removes the stored token,
    			// resets the row and clears DropboxClient's static flag.
    			CloudDAO.removeToken(Vendor.DROPBOX);
    		} 
    		catch (Exception e) 
    		{
    		}
    		updateStatus(Vendor.DROPBOX, false);
    		DropboxClient.isLinked = false;
    		
        	
    	}
    	
    }
    
    /**
     * This follows the same steps as boxRefreshButtonAction, using DropboxClient and the Dropbox
     * widgets. A silent call removes a stale token without a message.
     */
    private void dropboxRefreshButtonAction(boolean isSilent)
    {
    	dropboxStatusLabel.setText("Loading...");
    	final boolean b = isSilent;
    	
    	Runnable doWorkRunnable = new Runnable() 
    	{
  	          public void run() {
  	        	  
  	        	if(DropboxClient.refreshTokenLocal())
  	        	{
  	        		updateStatus(Vendor.DROPBOX, true);
  	        		DropboxClient.isLinked = true;
  	        	}
  	        	else
  	        	{
  	        		// The stored Dropbox token is removed on any failed refresh, so the next
  	        		// startup check finds no Dropbox token to refresh.
  	        		DropboxClient.isLinked = false;
  	        		// exception cleanup code for any failed attempt of direct token refresh
  	        		try
  	        		{
  	        			CloudDAO.removeToken(Vendor.DROPBOX);
  	        		}
  	        		catch(Exception e)
  	        		{
  	        		}
  	        		if(!b)
  	        		{
  	        			JOptionPane.showMessageDialog(ownerDialog, "The access token is invalid, or Dropbox service is unavailable. " 
  	        					+ "\nYour Dropbox account is no longer linked with Pipeline. \n", "Invalid Entry", JOptionPane.INFORMATION_MESSAGE);
  	        		}
  	        		updateStatus(Vendor.DROPBOX, false);
  	        		
  	        	}
  	        	
  	          }
    	 };
    	 
    	 SwingUtilities.invokeLater(doWorkRunnable);
    }
    
    /**
     * Shows the vendor named in the token as linked, then saves the token. If saving fails, the
     * stack trace is printed and the row still shows Linked.
     */
    public void linkSuccessful(AccessToken accessToken)
    {
    	updateStatus(accessToken.vendor, true);
    	try
    	{
    		CloudDAO.putToken(accessToken);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    
    public void tabActivated()
    {
    }

    /**
     * Startup load, posted to the event queue so it runs after the constructor returns. Amazon is
     * checked inside this runnable, while Box and Dropbox each post their own follow-up runnable.
     */
    private void populateData()
    {
    	Runnable doWorkRunnable = new Runnable() 
    	{
  	          public void run() 
  	          {
  	      		try 
  	      		{
  	      			
  	      			// A null token and a token that fails verification both lead to the unlinked
  	      			// branch, which clears the fields and the remembered credentials.
  	      			AccessToken amazonToken = CloudDAO.getToken(Vendor.AMAZON);
  	      			
  	      			if (amazonToken != null && AmazonS3Client.verifyToken(amazonToken.accessKey, amazonToken.accessSecret)) 
  	      			{
  	      				AmazonS3Client.isLinked = true;
  	      				updateStatus(Vendor.AMAZON, true);
  	                    amazonKeyTextField.setText(amazonToken.accessKey);
  	                    // The box shows only the masked text, while the real secret goes into
  	                    // amazonSecret, which is what a later refresh substitutes for the masked
  	                    // text.
  	                    amazonSecretTextField.setText("123456");
  	                    amazonKey = amazonToken.accessKey;
  	                    amazonSecret = amazonToken.accessSecret;
  	                    
  	               }
  	      			else
  	      			{
  	      				AmazonS3Client.isLinked = false;
  	      				updateStatus(Vendor.AMAZON, false);
  	                    amazonKeyTextField.setText("");
  	                    amazonSecretTextField.setText("");
  	                    amazonKey = "";
  	                    amazonSecret = "";
  	                    
  	      			}
  	      			// Silent checks let a stale Box or Dropbox token be removed at startup without
  	      			// a message. Each call sets its row to "Loading..." and posts a runnable that
  	      			// runs after this one finishes.
  	      			boxRefreshButtonAction(true);
  	      			dropboxRefreshButtonAction(true);
  	      		} 
  	      		catch (Exception e) 
  	      		{
  	      			// An exception from getToken or verifyToken ends this runnable early, which
  	      			// also skips the Box and Dropbox checks that follow it.
  	      			e.printStackTrace();
  	      		}
  	          }
    	};
    	
    	SwingUtilities.invokeLater(doWorkRunnable);
    }
    
    /**
     * This changes only button visibility, label text and, for Amazon, whether the secret box is
     * enabled. It does no network or storage work. A vendor matching none of the three branches
     * changes nothing.
     */
    private void updateStatus(CloudStorage.Vendor vendor, boolean isLinked)
        {
    		if(isLinked)
    		{
    			if(vendor.equals(Vendor.DROPBOX))
    	        {
    				dropboxUnlinkButton.setVisible(true);
    				dropboxLinkButton.setVisible(false);
    				dropboxRefreshButton.setVisible(true);
    				dropboxStatusLabel.setText("Status: Linked ");
    	        }
    			else if(vendor.equals(Vendor.BOX))
    	        {
    				boxUnlinkButton.setVisible(true);
    				boxLinkButton.setVisible(false);
    				boxRefreshButton.setVisible(true);
    				boxStatusLabel.setText("Status: Linked ");
    	        }
    			else if(vendor.equals(Vendor.AMAZON))
        		{
    				amazonUnlinkButton.setVisible(true);
    				amazonLinkButton.setVisible(false);
    				amazonRefreshButton.setVisible(true);
    				amazonStatusLabel.setText("Status: Linked ");
    				// The secret box is disabled while linked so its masked text cannot be edited.
    				// amazonRefreshButtonAction relies on this when it swaps in the remembered
    				// secret.
    				amazonSecretTextField.setEnabled(false);
        		}
    		}
    		else
    		{
    			if(vendor.equals(Vendor.DROPBOX))
    	        {
    				dropboxUnlinkButton.setVisible(false);
    				dropboxLinkButton.setVisible(true);
    				dropboxRefreshButton.setVisible(false);
    				dropboxStatusLabel.setText("Status: Not linked ");
    	        }
    			else if(vendor.equals(Vendor.BOX))
    	        {
    				boxUnlinkButton.setVisible(false);
    				boxLinkButton.setVisible(true);
    				boxRefreshButton.setVisible(false);
    				boxStatusLabel.setText("Status: Not linked ");
    	        }
    			else if(vendor.equals(Vendor.AMAZON))
        		{
    				amazonUnlinkButton.setVisible(false);
    				amazonLinkButton.setVisible(true);
    				amazonRefreshButton.setVisible(false);
    				amazonStatusLabel.setText("Status: Not linked ");
    				// Re-enabled when unlinked, so a new secret can be typed for the next link.
    				amazonSecretTextField.setEnabled(true);
        		}
    		}
        }

    /**
     * dist is the horizontal gap between neighbouring widgets in a row, such as an icon and its
     * name or Refresh and Unlink.
     */
    private final int dist = 5;
    private final int vDist = 8; // vertical component distance
    private final int lvDist = 10; // larger vertical distance
    /**
     * The inset from the panel's top, left and right edges, used by the title, the help button and
     * every separator's right edge.
     */
    private final int panelMargin = 24;
    /**
     * Short aliases for the SpringLayout edge names, so the many putConstraint calls stay
     * readable.
     */
    private final String WEST = SpringLayout.WEST, EAST = SpringLayout.EAST, NORTH = SpringLayout.NORTH, SOUTH = SpringLayout.SOUTH;
    
    /**
     * Parent for every option, confirm and message dialog, and for LinkCloudAccountDialog.
     */
    private JDialog ownerDialog;


    // components
    private JLabel cloudLabel;
    private JLabel cloudSubLabel;
    private JSeparator amazonSeparator;
    private JLabel amazonIcon;
    private JLabel amazonLabel;
    private JLabel amazonKeyLabel;
    private JLabel amazonSecretLabel;
    private JTextField amazonKeyTextField;
    private JPasswordField amazonSecretTextField;
    private JButton amazonRefreshButton;
    private JButton amazonLinkButton;
    private JButton amazonUnlinkButton;
    private JLabel amazonStatusLabel;

    private JSeparator boxSeparator;
    private JLabel boxIcon;
    private JLabel boxLabel;
    private JLabel boxStatusLabel;
    private JButton boxRefreshButton;
    private JButton boxLinkButton;
    private JButton boxUnlinkButton;
    private JSeparator dropboxSeparator;
    private JLabel dropboxIcon;
    private JLabel dropboxLabel;
    private JLabel dropboxStatusLabel;
    private JButton dropboxRefreshButton;
    private JButton dropboxLinkButton;
    private JButton dropboxUnlinkButton;
  
    
    /**
     * These hold the last verified Amazon credentials, or empty strings after a failed check or an
     * unlink. They stay null until a successful link or the populateData runnable assigns them.
     */
    private String amazonKey;
    private String amazonSecret;
    
    private JButton helpButton;

    private SpringLayout layout;

    /**
     * JPanel is Serializable, so a fixed serialVersionUID is declared.
     */
    static final long serialVersionUID = 1;

}
