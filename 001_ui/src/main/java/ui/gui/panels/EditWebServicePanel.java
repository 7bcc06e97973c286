/*
 * Lets the user choose one interface and one operation of a web service module from its WSDL
 * description, and shows the service's namespace, its name and the chosen operation's parameters.
 * Nothing is loaded at construction. Each tab activation calls populateData, which initializes the
 * service on a background thread when needed and then fills the controls on the event dispatch
 * thread through populateDetails. The isPopulating flag is raised while controls are filled by
 * code, so the combo box listeners ignore those changes, while a choice made by the user resets
 * the module's parameters to the new operation's input parameters. A clone taken in the
 * constructor is the reference for okEditAction's rename rule and for cancelEditAction's restore.
 */
package ui.gui.panels;

import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.table.ParameterTableModel;

import util.ModuleUtils;

import web.webservices.WebServiceUI;

public class EditWebServicePanel extends JPanel implements ModuleEditor 
{

    /**
     * Rejects a null module at once, before cloning; the given SpringLayout is installed as this
     * panel's layout in initLayout.
     */
    public EditWebServicePanel(JDialog owner, WebServiceModule mod, SpringLayout layout) 
    {
        if (mod == null) 
        {
            throw new NullPointerException("A module passed in to the constructor was null.");
        }
        this.module = mod;
        // Snapshot of the module as it was when editing began; this panel only reads it
        // afterwards.
        this.origModule = (WebServiceModule) ModuleUtils.clone(mod);
        this.ownerDialog = owner;
        
        this.layout = layout;

        initComponents();
        initLayout();
        initListeners();
        setVisible(true);
    }

    //<editor-fold defaultstate="collapsed" desc="Initialize Components">
    private void initComponents()
    {
        wsdlLocationLabel = ComponentFactory.label("WSDL Location:");
        
        wsdlLocationField = ComponentFactory.textfield(20);
        wsdlLocationField.setMaximumSize(new Dimension(Short.MAX_VALUE, wsdlLocationField.getPreferredSize().height));
        // The three detail fields are read-only and take the panel's background, because their
        // text comes only from the WSDL description.
        wsdlLocationField.setEditable(false);
        wsdlLocationField.setBackground(this.getBackground());
        
        targetNamespaceLabel = ComponentFactory.label("Target Namespace:");
        
        targetNamespaceField = ComponentFactory.textfield(25);
        targetNamespaceField.setEditable(false);
        targetNamespaceField.setBackground(this.getBackground());
        
        serviceNameLabel = ComponentFactory.label("Service Name:");
        
        serviceNameField = ComponentFactory.textfield(15);
        serviceNameField.setEditable(false);
        serviceNameField.setBackground(getBackground());
        
        interfaceLabel = ComponentFactory.label("Interface:");
        
        interfacesComboBox = ComponentFactory.combobox();
        
        operationLabel = ComponentFactory.label("Operation:");
        
        operationsComboBox = ComponentFactory.combobox();
        
        parametersLabel = ComponentFactory.label("Parameters:");
        
        // Column 2 is passed to the shared table model in its list of disabled columns; the rows
        // added later carry six values.
        List<Integer> disabledColumns = new LinkedList<Integer>();
        disabledColumns.add(2);
        parameterTableModel = new ParameterTableModel(disabledColumns, false);
        parameterTable = new JTable(parameterTableModel);
        parametersTableScrollPane = new JScrollPane(parameterTable);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Initialize Layout">
    private void initLayout()
    {
        setLayout(layout);

        add(wsdlLocationLabel);
        // Only wsdlLocationLabel is placed from the panel's west edge (2 * panelMargin = 40
        // pixels). Each later label aligns its east edge with the label above, so all labels end
        // at the same x, and the fields start dist (5) pixels to the right of that line.
        layout.putConstraint(west, wsdlLocationLabel, 2 * panelMargin, west, this);
        layout.putConstraint(north, wsdlLocationLabel, panelMargin, north, this);
        
        add(wsdlLocationField);
        layout.getConstraints(wsdlLocationField).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(east, this)));
        layout.putConstraint(west, wsdlLocationField, dist, east, targetNamespaceLabel);
        // Each field's top is set dist pixels above its label's top, so the field and its label
        // sit on one row.
        layout.putConstraint(north, wsdlLocationField, - dist, north, wsdlLocationLabel);
        
        add(targetNamespaceLabel);
        layout.putConstraint(east, targetNamespaceLabel, 0, east, wsdlLocationLabel);
        layout.putConstraint(north, targetNamespaceLabel, vDist * 2, south, wsdlLocationField);

        add(targetNamespaceField);
        layout.getConstraints(targetNamespaceField).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(east, this)));
        layout.putConstraint(west, targetNamespaceField, dist, east, targetNamespaceLabel);
        layout.putConstraint(north, targetNamespaceField, - dist, north, targetNamespaceLabel);

        add(serviceNameLabel);
        layout.putConstraint(east, serviceNameLabel, 0, east, targetNamespaceLabel);
        layout.putConstraint(north, serviceNameLabel, vDist, south, targetNamespaceField);

        add(serviceNameField);
        layout.getConstraints(serviceNameField).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(east, this)));
        layout.putConstraint(west, serviceNameField, 0, west, targetNamespaceField);
        layout.putConstraint(north, serviceNameField, - dist, north, serviceNameLabel);
        
        add(interfaceLabel);
        layout.putConstraint(east, interfaceLabel, 0, east, serviceNameLabel);
        layout.putConstraint(north, interfaceLabel, vDist, south, serviceNameField);

        add(interfacesComboBox);
        layout.getConstraints(interfacesComboBox).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(east, this)));
        layout.putConstraint(west, interfacesComboBox, 0, west, serviceNameField);
        layout.putConstraint(north, interfacesComboBox, - dist, north, interfaceLabel);
        
        add(operationLabel);
        layout.putConstraint(east, operationLabel, 0, east, interfaceLabel);
        layout.putConstraint(north, operationLabel, vDist, south, interfacesComboBox);

        add(operationsComboBox);
        layout.getConstraints(operationsComboBox).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(east, this)));
        layout.putConstraint(west, operationsComboBox, 0, west, interfacesComboBox);
        layout.putConstraint(north, operationsComboBox, - dist, north, operationLabel);

        add(parametersLabel);
        layout.putConstraint(east, parametersLabel, 0, east, operationLabel);
        layout.putConstraint(north, parametersLabel, vDist, south, operationsComboBox);
        
        add(parametersTableScrollPane);
        // The table's south and east edges follow the panel's edges (20 and 5 pixels in), so the
        // table takes whatever height is left when the dialog is resized.
        layout.getConstraints(parametersTableScrollPane).setConstraint(south, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(south, this)));
        layout.getConstraints(parametersTableScrollPane).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(east, this)));
        layout.putConstraint(west, parametersTableScrollPane, 0, west, operationsComboBox);
        layout.putConstraint(north, parametersTableScrollPane, - dist, north, parametersLabel);

        validate();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Initialize Listeners">
    private void initListeners()
    {
        operationsComboBox.addItemListener( new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent ie) 
            {
                // Reacts only to changes made by the user, because populateDetails sets
                // isPopulating; passing true discards the module's parameters and adds the new
                // operation's input parameters.
                if(!isPopulating)
                {
                    populateOperationParameters(true);
				 // select the name of the web service operation
                    module.setSelectedOperation((String) operationsComboBox.getSelectedItem());
                }
            }
        });
        
        interfacesComboBox.addItemListener( new ItemListener()
        {
        	@Override
        	public void itemStateChanged(ItemEvent ie)
        	{
        		// populateOperations clears and refills operationsComboBox while isPopulating is
        		// false, so the operation listener above fires too; an interface change therefore
        		// also resets the parameter table and the module's parameters to an operation of
        		// the new interface.
        		if(!isPopulating)
        		{
        			populateOperations();
				// select the interface name of the web service operation
				    module.setSelectedInterface((String) interfacesComboBox.getSelectedItem());
        		} 
        	}
        });
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Populate Data">
    private void populateOperationParameters(boolean operationChanged)
    {
        // Removes rows from the front until none are left, so the table is empty before it is
        // refilled.
        while (parameterTableModel.getRowCount() != 0)
        {
            parameterTableModel.removeRow(0);
        }
        // Only a real operation change discards the module's parameters; populateDetails passes
        // false, so the module's existing parameters are kept and only the display is rebuilt.
        if (operationChanged)
        {
            module.removeAllParameters();
        }
        // populate the parameter table
        if (operationsComboBox.getItemCount() > 0)
        {
        	String selectedInterface = (String) interfacesComboBox.getSelectedItem();
            String selectedOperation = (String) operationsComboBox.getSelectedItem();
            List<ConcreteParameter> wsParameters = ((WebServiceUI) module.getWebService()).getAllParameters(selectedInterface, selectedOperation);
            // A null list leaves the table empty and, after an operation change, leaves the module
            // with no parameters.
            if (wsParameters != null)
            {
                for (ConcreteParameter cp : wsParameters)
                {
                    // Six values per row: name, type, required and input as "Yes"/"No" strings,
                    // then two empty cells.
                    parameterTableModel.addRow(new Object[]
                            {
                                cp.getName(), cp.getParameterType(), cp.isRequired() ? "Yes" : "No", cp.isInput() ? "Yes" : "No", null, null
                            });
                    if (operationChanged)
                    {
                        // Only input parameters are added to the module; output parameters appear
                        // in the table but are not stored.
                        if (cp.isInput())
                        {
                            module.addParameter(cp);
                        }
                    }
                }
            }
        }
    }
    
    private void populateInterfaces()
    {
    	List<String> interfaces = ((WebServiceUI) module.getWebService()).getInterfaceNames();
    	// Cleared first so that repeated tab activations don't append the interface names a second
    	// time.
    	interfacesComboBox.removeAllItems();
    	for (String i: interfaces)
    	{
    		interfacesComboBox.addItem(i);
    	}
    }
    
    private void populateOperations()
    {
        operationsComboBox.removeAllItems();
        // With no interfaces there is nothing to look up, and the operations box stays empty.
        if (interfacesComboBox.getItemCount() > 0)
        {
		    List<String> operations = ((WebServiceUI) module.getWebService()).getOperationNames((String) interfacesComboBox.getSelectedItem());
		    for (String o : operations)
		    {
		        operationsComboBox.addItem(o);
		    }
	    }
    }
    
    private void populateDetails()
	{
		// Set before any combo box is filled, so the item events raised by removeAllItems, addItem
		// and setSelectedItem don't overwrite the module's stored interface, operation and
		// parameters.
		isPopulating = true;
		WebServiceUI ws = (WebServiceUI) module.getWebService();
		targetNamespaceField.setText(ws.getTargetNameSpace());
		serviceNameField.setText(ws.getServiceName());
		populateInterfaces();
				
		String selectedInt = module.getSelectedInterface();
		if(selectedInt == null)
		{
			// select the first interface in the list
			selectedInt = (String) interfacesComboBox.getItemAt(0);
		}
		else
		{
			// A stored interface is selected before populateOperations runs, so the listed
			// operations belong to that interface; otherwise the box keeps the first interface,
			// which it selected when it was filled.
			interfacesComboBox.setSelectedItem(selectedInt);
		}
		// the operations of the selected interface
		populateOperations();
		
		// restore the module's previously selected operation
        String selectedOp = module.getSelectedOperation();
        if (selectedOp == null)
        {
            // select the first operation in the list
            selectedOp = (String) operationsComboBox.getItemAt(0);
        }
        else
        {
            // Likewise, the stored operation is selected before the parameter table is filled, so
            // the table shows that operation's parameters.
            operationsComboBox.setSelectedItem(selectedOp);
        }
        
        
        populateOperationParameters(false);
		
		// Re-enables the controls that populateData disabled while loading.
		interfacesComboBox.setEnabled(true);
		operationsComboBox.setEnabled(true);
		parameterTable.setEnabled(true);
		
		isPopulating = false;
	}
    
    /**
     * Shows placeholders and disables the choices until the service's details are available; if
     * the module has no web service, they stay that way.
     */
    private void populateData()
    {
        targetNamespaceField.setText("Loading...");
        serviceNameField.setText("Loading...");
        interfacesComboBox.setEnabled(false);
        operationsComboBox.setEnabled(false);
        parameterTable.setEnabled(false);
                        
        final WebServiceUI ws = (WebServiceUI) module.getWebService();
        if (ws != null)
        {
            wsdlLocationField.setText(ws.getWsdlLocation());
            // An uninitialized service is initialized on its own thread, so the event dispatch
            // thread is not blocked while the WSDL document is accessed; an initialized service is
            // shown at once.
            if (!ws.isInitialized())
            {
                Thread t = new Thread()
                {
                    @Override
                    public void run()
                    {
                        final boolean initialized = ws.init();
                        // The fields and controls are changed on the event dispatch thread.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                if(initialized)
                                {
                                    populateDetails();
                                }
                                else
                                {
                                    // On failure the placeholders are cleared, but the controls
                                    // stay disabled, so no interface or operation can be chosen
                                    // until a later activation succeeds.
                                    targetNamespaceField.setText("");
                                    serviceNameField.setText("");

                                    JOptionPane.showMessageDialog(ownerDialog,
                                            "Something went wrong while trying to access the WSDL document.\n"
                                            + "Please check your internet connection and make sure the web service is running.\n"
                                            + "WSDL Location: " + ws.getWsdlLocation(),
                                            "Failed to connect", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        });
                    }
                };
                t.start();
            }
            else
            {
                populateDetails();
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Editor Actions">
    @Override
	public boolean preOkEditAction() 
	{
		return true;
    }
    
    @Override
	public void okEditAction() 
	{
		// With no operation selected, nothing is written here.
		if (operationsComboBox.getSelectedItem() != null)
		{
			module.setSelectedInterface((String) interfacesComboBox.getSelectedItem());
			module.setSelectedOperation((String) operationsComboBox.getSelectedItem());
	        // Renames only a module that is still named after its original operation. Example: a
	        // module named "getQuote" whose original operation was getQuote becomes "getHistory"
	        // when that operation is chosen; a module with any other name keeps it.
	        if (module.getName().equals(origModule.getSelectedOperation()))
	        {
	            module.setName(module.getSelectedOperation());
	        }
		}
    }

    @Override
    public void cancelEditAction()
    {
        // Puts the module's interface, operation and, if they were replaced, parameters back as
        // they were in the copy taken in the constructor.
        module.setSelectedInterface(origModule.getSelectedInterface());
        module.setSelectedOperation(origModule.getSelectedOperation());
        if (!module.isSameAs(origModule))
        {
            module.removeAllParameters();
            for (Parameter p : origModule.getParameters())
            {
                module.addParameter(p);
            }
        }
    }

    @Override
    public void tabActivated()
    {
        // hide the root pane's glass pane
        getRootPane().getGlassPane().setVisible(false);
        // Reloads on every activation, so a service that is still uninitialized gets another init
        // attempt and the controls show the module's current selection.
        populateData();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constants">
	private final int dist = 5;
    private final int vDist = 8;
    private final int lvDist = 10;
    private final int panelMargin = 20;
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Fields">
	//<editor-fold defaultstate="collapsed" desc="GUI Components">
    private JSeparator topSeparator;
    private JDialog ownerDialog;
    private JLabel wsdlLocationLabel;        
    private JLabel targetNamespaceLabel;
    private JLabel serviceNameLabel;
    private JLabel operationLabel;
    private JLabel interfaceLabel;
    private JLabel parametersLabel;
    private JTable parameterTable;
    /**
     * True only while populateDetails fills the controls; both combo box listeners read it.
     */
    private boolean isPopulating;
    private ParameterTableModel parameterTableModel;
    private JScrollPane parametersTableScrollPane;
    private JTextField targetNamespaceField;
    private JTextField serviceNameField;
	private JComboBox interfacesComboBox;
    private JComboBox operationsComboBox;  
    private JTextField wsdlLocationField;
    //</editor-fold>
    
    private WebServiceModule module;
    private WebServiceModule origModule;

    private SpringLayout layout;
    static final long serialVersionUID = 1L;
    //</editor-fold>

}
