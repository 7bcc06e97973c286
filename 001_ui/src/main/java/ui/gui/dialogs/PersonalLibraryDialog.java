package ui.gui.dialogs;

import data.Datastore;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JDialog;

import pipeline.Userdata;

import ui.gui.PipelineFrame;
import ui.gui.listeners.PersonalLibraryListener;
import ui.gui.panels.LibraryPanel;

/**
 * The modules and workflows kept in the personal library folder, shown as a library tree that
 * can be searched, opened and dragged onto a workflow.
 */
public class PersonalLibraryDialog extends JDialog {

    private LibraryPanel libraryPanel;

    public PersonalLibraryDialog() {
        super(PipelineFrame.getPipelineFrame());
        setTitle("Personal Library");

        libraryPanel = new LibraryPanel(Datastore.DB_PATH_PERSONALLIB);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(libraryPanel, BorderLayout.CENTER);

        PersonalLibraryListener listener = new PersonalLibraryListener(this);
        addComponentListener(listener);
        addKeyListener(listener);
        libraryPanel.addKeyListenerToComponents(listener);

        setPreferredSize(new Dimension(300, 500));
        pack();
        restoreGeometry();
    }

    /**
     * Shows the library as it is now in the folder, after files were added or deleted.
     */
    public void refresh() {
        // The library database is read again from the folder.
        Datastore.updateServerLibraryDB(true);
        libraryPanel.refreshTree();
    }

    /**
     * Puts the dialog where and as large as it was last time (stored by PersonalLibraryListener).
     */
    private void restoreGeometry() {
        Userdata userdata = Userdata.getUserdata();
        try {
            String size = userdata.getData("personalLibraryFrameSize");
            String location = userdata.getData("personalLibraryFrameLocation");
            if (size != null) {
                String[] wh = size.split(",");
                setSize(Integer.parseInt(wh[0].trim()), Integer.parseInt(wh[1].trim()));
            }
            if (location != null) {
                String[] xy = location.split(",");
                setLocation(new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())));
                return;
            }
        } catch (RuntimeException e) {
            // A malformed stored value just leaves the default geometry.
        }
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    static final long serialVersionUID = 1L;
}
