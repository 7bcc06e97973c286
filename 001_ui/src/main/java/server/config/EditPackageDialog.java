/*
 * A modal dialog for editing one package entry: its name, version, location, environment variables
 * and scripts to source. The constructor builds the components, lays them out with SpringLayout,
 * attaches the listeners and then fills the fields from the given package, if there is one. OK
 * first runs preOKButtonAction as a gate. Only if that passes does okButtonAction build a new
 * package from the fields, pass it to the owning panel's updatePackageInfo and dispose the dialog.
 * Cancel disposes without calling the panel. When the owner frame is a ServerUtilFrame, no browse
 * dialog is created and the Browse button is hidden.
 */
package server.config;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import pipeline.Constants;

import server.terminal.gui.ServerUtilFrame;

import ui.gui.ComponentFactory;

import util.NativeCalls;

public class EditPackageDialog extends JDialog
{
	static final long serialVersionUID = 1L;
	/**
	 * These four strings equal SpringLayout's edge names, so they can be passed straight to
	 * putConstraint and getConstraint.
	 */
	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";
	/**
	 * Pixel spacings used by initLayout; panelMargin - dist (15) is doubled to give the 30-pixel
	 * side insets.
	 */
	private final int panelMargin = 20;
	private final int dist = 5;
	private final int vDist = 8;
	/**
	 * Set once in the constructor from the owner frame's type; initComponents reads it to skip the
	 * file dialogs and hide Browse.
	 */
	private boolean isServerTerminal;
	private PackagesPanel pp;
	private data.Package pack;
	/**
	 * Table column the edit started from: 3 puts focus on the variables area, 4 on the sources
	 * area, and any other value leaves focus alone.
	 */
	private int columeSelected;
	/**
	 * Holds the version text saved when "Any version" is ticked, so that unticking can put it back
	 * in place of "*".
	 */
	private String packVersion = "";
	/**
	 * At most one of these two is created, depending on Constants.isOSX, and neither is created in
	 * the server terminal.
	 */
	private JFileChooser fileChooser;
	private FileDialog fileDialogOSX;

	private JPanel panel;
	private SpringLayout layout;
	private JLabel packagesNameLabel;
	private JTextField packagesNameTextField;
	private JLabel packagesVersionLabel;
	private JTextField packagesVersionTextField;
	private JCheckBox packagesVersionCheckBox;
	private JLabel packagesLocationLabel;
	private JTextField packagesLocationTextField;
	private JButton packagesLocationButton;
	private JLabel packagesVariablesLabel;
	private JTextArea packagesVariablesTextArea;
	private JScrollPane packagesVariablesScrollPane;
	private JLabel packagesSourcesLabel;
	private JTextArea packagesSourcesTextArea;
	private JScrollPane packagesSourcesScrollPane;
	private JButton helpButton;
	private JButton okButton;
	private JButton cancelButton;

	public EditPackageDialog(PackagesPanel pp, data.Package pack, int col)
	{
		// The true argument makes the dialog modal, owned by the panel's frame.
		super(pp.getFrame(), true);
		if (pp.getFrame() instanceof ServerUtilFrame)
			isServerTerminal = true;
		else
			isServerTerminal = false;

		this.pp = pp;
		this.pack = pack;
		columeSelected = col;
		initComponents();
		initLayout();
		initListeners();
		// Runs after initLayout has called pack, so the size used for centring is already final.
		setLocationRelativeTo(pp);
		populateData();

		// Focus is requested after populateData so the chosen text area is active once the fields
		// are filled.
		if (columeSelected == 3)
			packagesVariablesTextArea.requestFocus();
		else if (columeSelected == 4)
			packagesSourcesTextArea.requestFocus();
	}

	private void initComponents()
	{
		panel = new JPanel();
		setTitle("Edit Package");

		if (!isServerTerminal)
		{
			if (Constants.isOSX)
				fileDialogOSX = new FileDialog(this);
			else
				fileChooser = new JFileChooser();
		}

		packagesNameLabel = ComponentFactory.label("Package Name:");
		packagesNameTextField = ComponentFactory.textfield(20);
		packagesVersionLabel = ComponentFactory.label("Package Version:");
		packagesVersionTextField = ComponentFactory.textfield(20);
		packagesVersionCheckBox = ComponentFactory.checkbox("Any version");
		packagesLocationLabel = ComponentFactory.label("Package Location:");
		packagesLocationTextField = ComponentFactory.textfield(20);
		packagesLocationButton = ComponentFactory.button("Browse");
		packagesVariablesLabel = ComponentFactory.label("<html>The following two fields are optional. You can use {Name}, "
				+ "{Version}, {Location} as variables <br>to represent package name, version and location defined above.<br>"
				+ "<br>Environmental variables required for the package: (format: Name=Value, one pair per line)</html>");
		packagesVariablesTextArea = ComponentFactory.textarea();
		packagesVariablesTextArea.setLineWrap(true);
		packagesVariablesTextArea.setWrapStyleWord(true);
		packagesVariablesScrollPane = new JScrollPane(packagesVariablesTextArea);
		packagesVariablesScrollPane.setPreferredSize(new Dimension(250, 130));
		packagesVariablesScrollPane.setMaximumSize(packagesVariablesScrollPane.getPreferredSize());
		packagesSourcesLabel = ComponentFactory.label("Scripts to be sourced for the package: (one item per line)");
		packagesSourcesTextArea = ComponentFactory.textarea();
		packagesSourcesTextArea.setLineWrap(true);
		packagesSourcesTextArea.setWrapStyleWord(true);
		packagesSourcesScrollPane = new JScrollPane(packagesSourcesTextArea);
		packagesSourcesScrollPane.setPreferredSize(new Dimension(250, 130));
		packagesSourcesScrollPane.setMaximumSize(packagesSourcesScrollPane.getPreferredSize());
		helpButton = ComponentFactory.button("Help");
		okButton = ComponentFactory.button("OK");
		cancelButton = ComponentFactory.button("Cancel");

		// Browse is hidden here because the branch above created no dialog for it to open.
		if (isServerTerminal)
		{
			packagesLocationButton.setVisible(false);
		}
	}

	private void initLayout()
	{
		layout = new SpringLayout();
		panel.setLayout(layout);
		// A fixed 600x550 preferred size that pack() adopts; setResizable(false) keeps it.
		panel.setPreferredSize(new Dimension(600, 550));
		getContentPane().add(panel);
		setResizable(false);
		
		// package name components
		panel.add(packagesNameLabel);
		// The name and version labels copy the location label's east edge, giving one
		// right-aligned label column. The location label is anchored 30 pixels from the panel's
		// west edge.
		layout.putConstraint(north, packagesNameLabel, panelMargin, north, panel);
		layout.putConstraint(east, packagesNameLabel, 0, east, packagesLocationLabel);
		panel.add(packagesNameTextField);
		// Ties this field's east edge to the location field's, so all three text fields end at the
		// same x, just left of Browse.
		layout.getConstraints(packagesNameTextField).setConstraint(east, layout.getConstraint(east, packagesLocationTextField));
		// Puts the field's bottom 5 pixels below the label's bottom, lining the two up roughly by
		// baseline.
		layout.putConstraint(south, packagesNameTextField, dist, south, packagesNameLabel);
		layout.putConstraint(west, packagesNameTextField, dist, east, packagesNameLabel);

		// package version components
		panel.add(packagesVersionLabel);
		layout.putConstraint(north, packagesVersionLabel, 2 * vDist, south, packagesNameTextField);
		layout.putConstraint(east, packagesVersionLabel, 0, east, packagesLocationLabel);
		panel.add(packagesVersionTextField);
		layout.getConstraints(packagesVersionTextField).setConstraint(east, layout.getConstraint(east, packagesLocationTextField));
		layout.putConstraint(south, packagesVersionTextField, dist, south, packagesVersionLabel);
		layout.putConstraint(west, packagesVersionTextField, dist, east, packagesVersionLabel);
		panel.add(packagesVersionCheckBox);
		// The check box sits 3 pixels below the label's bottom (dist - 2), just right of the
		// version field.
		layout.putConstraint(south, packagesVersionCheckBox, dist - 2, south, packagesVersionLabel);
		layout.putConstraint(west, packagesVersionCheckBox, dist, east, packagesVersionTextField);

		// package location components
		panel.add(packagesLocationLabel);
		layout.putConstraint(north, packagesLocationLabel, 2 * vDist, south, packagesVersionTextField);
		layout.putConstraint(west, packagesLocationLabel, 2 * (panelMargin - dist), west, panel);
		panel.add(packagesLocationTextField);
		// Location field east = Browse west minus 5, so the field stretches up to the button.
		layout.getConstraints(packagesLocationTextField).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, packagesLocationButton)));
		layout.putConstraint(south, packagesLocationTextField, dist, south, packagesLocationLabel);
		layout.putConstraint(west, packagesLocationTextField, dist, east, packagesLocationLabel);

		panel.add(packagesLocationButton);
		layout.putConstraint(south, packagesLocationButton, dist + 2, south, packagesLocationLabel);
		// Browse ends 30 pixels inside the panel's east edge, the same inset the scroll panes use
		// below.
		layout.putConstraint(east, packagesLocationButton, -2 * (panelMargin - dist), east, panel);

		// variables components
		panel.add(packagesVariablesLabel);
		layout.putConstraint(north, packagesVariablesLabel, 2 * vDist, south, packagesLocationTextField);
		layout.putConstraint(west, packagesVariablesLabel, 0, west, packagesLocationLabel);

		panel.add(packagesVariablesScrollPane);
		// East edge = panel east minus 30, matching Browse; the west edge is set below, so the
		// pane stretches between them.
		layout.getConstraints(packagesVariablesScrollPane).setConstraint(east, Spring.sum(Spring.constant(-2 * (panelMargin - dist)), layout.getConstraint(east, panel)));

		layout.putConstraint(north, packagesVariablesScrollPane, vDist, south, packagesVariablesLabel);
		layout.putConstraint(west, packagesVariablesScrollPane, dist, west, packagesVariablesLabel);

		// sources components
		panel.add(packagesSourcesLabel);
		layout.putConstraint(north, packagesSourcesLabel, 2 * vDist, south, packagesVariablesScrollPane);
		layout.putConstraint(west, packagesSourcesLabel, 0, west, packagesVariablesLabel);

		panel.add(packagesSourcesScrollPane);
		layout.getConstraints(packagesSourcesScrollPane).setConstraint(east, Spring.sum(Spring.constant(-2 * (panelMargin - dist)), layout.getConstraint(east, panel)));

		layout.putConstraint(north, packagesSourcesScrollPane, vDist, south, packagesSourcesLabel);
		layout.putConstraint(west, packagesSourcesScrollPane, dist, west, packagesVariablesLabel);

		panel.add(helpButton);
		// Help sits 20 pixels above the panel bottom; OK and Cancel copy its south edge to share
		// the row.
		layout.putConstraint(south, helpButton, -panelMargin, south, panel);
		layout.putConstraint(west, helpButton, 0, west, packagesVariablesLabel);

		panel.add(okButton);
		layout.putConstraint(south, okButton, 0, south, helpButton);
		layout.putConstraint(east, okButton, 0, east, packagesSourcesScrollPane);

		panel.add(cancelButton);
		layout.putConstraint(south, cancelButton, 0, south, helpButton);
		// Cancel ends 10 pixels left of OK's west edge, and OK is right-aligned with the sources
		// pane.
		layout.putConstraint(east, cancelButton, -2 * dist, west, okButton);

		validate();
		pack();
	}

	private void initListeners()
	{
		packagesVersionCheckBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				packagesVersionCheckBoxStateChanged(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		packagesLocationButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				packagesLocationButtonAction();
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelButtonAction();
			}
		});
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// okButtonAction re-parses the text areas and depends on this validation: every
				// variable line with '=' has exactly one.
				if (preOKButtonAction())
					okButtonAction();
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

	/**
	 * With a null package the fields stay empty. Otherwise each variable becomes a Name=Value line
	 * in the map's iteration order, and each source becomes a line; every line ends with "\n".
	 */
	public final void populateData()
	{
		if (pack != null)
		{
			packagesNameTextField.setText(pack.getName());
			packagesVersionTextField.setText(pack.getVersion());
			// The listeners are already attached, so setSelected(true) fires
			// packagesVersionCheckBoxStateChanged(true). That stores the field's current text in
			// packVersion and sets the field to "*".
			if (pack.getVersion().trim().equals("*"))
			{
				packagesVersionTextField.setEnabled(false);
				packagesVersionCheckBox.setSelected(true);
			}
			packagesLocationTextField.setText(pack.getLocation());
			StringBuilder sb = new StringBuilder();
			for (String key : pack.getVariables().keySet())
			{
				sb.append(key).append("=").append(pack.getVariables().get(key)).append("\n");
			}
			packagesVariablesTextArea.setText(sb.toString());
			sb = new StringBuilder();
			for (String s : pack.getSources())
			{
				sb.append(s).append("\n");
			}
			packagesSourcesTextArea.setText(sb.toString());
		}
	}

	/**
	 * Ticking the box disables the field and replaces its text with "*", keeping the old text in
	 * packVersion. Unticking re-enables the field and restores packVersion.
	 */
	private void packagesVersionCheckBoxStateChanged(boolean selected)
	{
		packagesVersionTextField.setEnabled(!selected);
		if (selected)
		{
			packVersion = packagesVersionTextField.getText();
			packagesVersionTextField.setText("*");
		} else
			packagesVersionTextField.setText(packVersion);
	}

	private void packagesLocationButtonAction()
	{
		File file = null;
		if (Constants.isOSX)
		{
			// The native dialog starts in the directory typed in the location field.
			fileDialogOSX.setMode(FileDialog.LOAD);
			fileDialogOSX.setDirectory(packagesLocationTextField.getText());
			// let the native dialog select directories instead of files
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			fileDialogOSX.setVisible(true);
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			// getFile() is null when the user cancels; the location field is then left as it was.
			if (fileDialogOSX.getFile() != null)
				file = new File(fileDialogOSX.getDirectory() + fileDialogOSX.getFile());
		} else
		{
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// Starts browsing at the typed location and allows only directories to be chosen.
			fileChooser.setCurrentDirectory(new File(packagesLocationTextField.getText()));
			if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			{
				file = fileChooser.getSelectedFile();
			}
		}
		if (file != null)
		{
			packagesLocationTextField.setText(file.getPath());
		}
	}

	private void helpButtonAction()
	{
		// The help topic key is "ServerConfig" plus the simple class name, e.g.
		// "ServerConfigEditPackageDialog".
		NativeCalls.openBrowser(Constants.getHelpURLString("ServerConfig" + this.getClass().getSimpleName()));
	}

	/**
	 * Returns false at the first failure after showing an error and focusing the bad field. Name
	 * and location must be non-blank after trimming, and the version is not checked. Each
	 * non-blank variable line needs exactly one '=': "PATH=/a" passes, while "A" and "A=b=c" fail.
	 */
	private boolean preOKButtonAction()
	{
		String name = packagesNameTextField.getText().trim();
		String location = packagesLocationTextField.getText().trim();
		if (name.length() == 0)
		{
			JOptionPane.showMessageDialog(this, "Please specify package name", "Invalid Entry", JOptionPane.ERROR_MESSAGE);
			packagesNameTextField.requestFocus();
			return false;
		}
		if (location.length() == 0)
		{
			JOptionPane.showMessageDialog(this, "Please specify package location", "Invalid Entry", JOptionPane.ERROR_MESSAGE);
			packagesLocationTextField.requestFocus();
			return false;
		}
		String valuesText = packagesVariablesTextArea.getText();
		String allValues[] = valuesText.split("\n");
		for (String s : allValues)
		{
			s = s.trim();
			if (s.length() == 0)
				continue;
			if (!s.contains("=") || s.indexOf("=") != s.lastIndexOf("="))
			{
				JOptionPane.showMessageDialog(this, "Invalid entry for environmental variables", "Invalid Entry", JOptionPane.ERROR_MESSAGE);
				packagesVariablesTextArea.requestFocus();
				return false;
			}
		}
		return true;
	}

	private void okButtonAction()
	{
		String name = packagesNameTextField.getText().trim();
		String version = packagesVersionTextField.getText().trim();
		String location = packagesLocationTextField.getText().trim();
		Map<String, String> variables = new LinkedHashMap<String, String>();
		String valuesText = packagesVariablesTextArea.getText();
		String allValues[] = valuesText.split("\n");
		for (String s : allValues)
		{
			// Lines without '=' (including blank ones) are skipped. A limit of -1 keeps a trailing
			// empty value, so "X=" gives ["X", ""] and pair[1] exists. Only the whole line is
			// trimmed: "A = b" yields key "A " and value " b". A repeated name replaces the
			// earlier value but keeps its first position in the LinkedHashMap.
			if (s.contains("="))
			{
				String pair[] = s.trim().split("=", -1);
				variables.put(pair[0], pair[1]);
			}
		}
		List<String> sources = new LinkedList<String>();
		valuesText = packagesSourcesTextArea.getText();
		allValues = valuesText.split("\n");
		for (String s : allValues)
		{
			// Blank source lines are dropped; the rest are trimmed and kept in order.
			if (s.trim().length() == 0)
				continue;
			sources.add(s.trim());
		}
		// A new package object is built and passed on; the package given to the constructor is not
		// changed here.
		data.Package p = new data.Package(name, version, location, variables, sources);
		// The panel receives the result before dispose closes the modal dialog.
		pp.updatePackageInfo(p);
		dispose();
	}

	private void cancelButtonAction()
	{
		dispose();
	}

}
