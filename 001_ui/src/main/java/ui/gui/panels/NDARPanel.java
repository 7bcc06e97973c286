package ui.gui.panels;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ui.gui.ComponentFactory;
import ui.gui.dialogs.DatabaseDialog;
import ui.gui.util.InfiniteProgressPanel;

/**
 * The NDAR tab of the database dialog. NDAR packages are delivered into Amazon S3, so a workflow
 * reads them through a cloud source with the Amazon store; this tab says how.
 */
public class NDARPanel extends JPanel {

    public NDARPanel(DatabaseDialog owner, InfiniteProgressPanel progressPanel) {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        infoLabel = ComponentFactory.label("<html>NDAR packages are delivered into Amazon S3.<br><br>"
                + "1. Link your Amazon account in the Cloud Storage tab.<br>"
                + "2. Add a Cloud Source (New &gt; Cloud Source...) with the Amazon store.<br>"
                + "3. Browse the bucket of your NDAR package and pick its files.</html>");
        add(infoLabel, BorderLayout.NORTH);
    }

    public void tabActivated() {
        infoLabel.requestFocusInWindow();
    }

    private JLabel infoLabel;

    static final long serialVersionUID = 1L;
}
