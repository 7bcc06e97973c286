package ui.gui;

import data.Filetype;
import data.PreferencesConstants;
import data.URL;
import data.Variable;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.ConcreteParameter;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import entity.EntityRequest;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Timer;

import pipeline.Preferences;

import ui.gui.listeners.DownloadManagerListener;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

import util.RandomWordGenerator;

/**
 * PopupManager class which creates both mouse and node popup information windows in the GUI.
 * Each popup window are created in two stages. Stage one is the normal mouse popup window which
 * displays a small text box containing the module name or parameter name. Stage two displays
 * a larger window containing a description of the selected module or parameter. The stages
 * are set by the delay time in the POPUP_DELAY array.
 * Each mgp (current module group) deployed their own PopupManager.
 */
public class PopupManager implements ActionListener, DownloadManagerListener {

    /**
     * Delays in milliseconds before each stage of the popup is displayed.
     */
    private static final int[] POPUP_DELAY = {0, 1000};

    /**
     * current workflow
     */
    private WorkflowGUI workflow;
    /**
     * current active ModuleGroupPainter
     */
    private ModuleGroupPainter mgp;
    /**
     * Timer for advancing the popup from stage one to stage two.
     */
    private Timer timer;

    /**
     * Stores the current popup target object.
     */
    private Object target;

    /**
     * True when the latest setTarget call named the object already targeted.
     */
    private boolean sameTarget;
    /**
     * Set once the description is built while the target is unchanged; suppresses rebuilds on
     * later ticks.
     */
    private boolean ignoreNextUpdate;

    /**
     * 0 = nothing shown, 1 = quick tip, 2 = description box; never left above POPUP_DELAY.length.
     */
    private int popup_state;

    /**
     * Anchor recorded when the target changes; not moved for calls on the same target.
     */
    private int popup_x;
    private int popup_y;

    /**
     * Set when a thumbnail query is issued; cleared on every rebuild and when the pointer leaves
     * the thumbnail area.
     */
    private boolean isShowingThumbnail;
    private PopupDescriptionBox new_popup_description_box;

    /**
     * Mapping from remote file path -> local thumbnail path
     */
    private Map<String, String> thumbMap;
    /**
     * reference to the download manager
     */
    private DownloadManager downloadManager;
    /**
     * thumbnail downloading tasks
     */
    private List<String> pendingDownloads;

    /**
     * for recording the image count
     */
    private int imagecount;

    /**
     * for storing the current parameter ID
     */
    private String currentParaID;

    /**
     * Always ends with a file separator after construction.
     */
    private String tempFileLocation;

    /**
     * Parameter IDs that have had at least one thumbnail image.
     */
    private Set<String> paraIDWithThumbSet;

    private RandomWordGenerator wgen;

    /**
     * Constructor
     *
     * @param _mgp current active ModuleGroupPainter
     */
    public PopupManager(ModuleGroupPainter _mgp) {
        mgp = _mgp;
        workflow = mgp.getWorkflow();
        timer = new Timer(POPUP_DELAY[0], this);
        popup_state = 0;
        thumbMap = new HashMap<String, String>();
        downloadManager = DownloadManager.getDownloadManager(PipelineFrame.getPipelineFrame());
        pendingDownloads = new LinkedList<String>();
        tempFileLocation = Preferences.getPreferences().getPref(PreferencesConstants.KEY_TempFileLocation);
        // Makes the temp location end in a separator so thumbnail paths can be built by plain
        // concatenation; the preference must be set, since a null value throws here.
        if (!tempFileLocation.endsWith(File.separator)) {
            tempFileLocation += File.separator;
        }
        paraIDWithThumbSet = new HashSet<String>();
        currentParaID = "";
        wgen = new RandomWordGenerator(5);
    }

    /**
     * Sets the target the popup should be displayed for. This timer is reset
     * and target is stored.
     */
    public void setTarget(Object _target, int _x, int _y) {
        // Repeated calls for the same object restart the countdown without rebuilding the box, so
        // the description appears only after the pointer rests for the full delay. The stored
        // popup position is not updated on this path.
        if (target == _target) {
            sameTarget = true;
            if (popup_state < POPUP_DELAY.length) {
                timer.setDelay(POPUP_DELAY[popup_state]);
                timer.restart();
            }
        } else {
            sameTarget = false;
            ignoreNextUpdate = false;
            clearTarget();

            target = _target;
            popup_x = _x;
            popup_y = _y;
            timer.setDelay(POPUP_DELAY[1]);
            timer.restart();
            // With a zero first delay, stage one is built right away instead of on a timer tick;
            // actionPerformed then rearms the timer with POPUP_DELAY[1], so the description
            // follows about 1000 ms later.
            if (POPUP_DELAY[0] == 0) {
                actionPerformed(new ActionEvent(this, 0, ""));
            }

        }
    }

    /**
     * Gets the current target the popup is being displayed for.
     *
     * @return Target Object
     */
    public Object getTarget() {
        return target;
    }

    /**
     * Resets target to null and will stop the display of any popup.
     */
    public void clearTarget() {
        popup_state = 0;
        target = null;

        if (timer.isRunning()) {
            timer.stop();
        }

        // The old box's area is repainted before it is dropped so the popup does not linger on
        // screen.
        if (mgp.getPopupInfoBox() != null) {
            mgp.repaint(mgp.getPopupInfoBox().getBounds());
            if (mgp.getPopupInfoBox() instanceof PopupDescriptionBox) {
                Rectangle rec = ((PopupDescriptionBox) mgp.getPopupInfoBox()).getImageBounds();
                // Image bounds are repainted only when the box has an image area wider than one
                // pixel.
                if (rec.getWidth() > 1) {
                    mgp.repaint(rec);
                }
            }

            mgp.setPopupInfoBox(null);
        }
    }

    /**
     * Stops the timer which controls the display of the pop.
     */
    public void stop() {
        timer.stop();
    }

    /**
     * Timer Callback method
     *
     * @param actionEvent
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (target == null) {
            return;
        }

        popup_state++;
        // Once the description box has been built for an unchanged target, ignoreNextUpdate keeps
        // later ticks from rebuilding it; a new target clears the flag in setTarget.
        if (!sameTarget || !ignoreNextUpdate) {
            createModuleInfoBox();
        }

        if (popup_state < POPUP_DELAY.length) {
            timer.setInitialDelay(POPUP_DELAY[popup_state]);
            timer.restart();
        } else {
            // The Swing timer repeats, so it is stopped after the last stage; clamping keeps
            // popup_state at the stage count instead of letting it grow.
            popup_state = POPUP_DELAY.length;
            timer.stop();
        }

    }

    /**
     * Create a detailed description of the Parameter.
     * It is used for display of the parameter.
     * It displays: 1. Parameter Description; 2. Parameter Value; 3. Parameter Types.
     *
     * @param param GUI Parameter
     * @return parameter description
     */
    public String createDetailedParameterDescription(Parameter param) {
        List<Variable> values = param.getValues();
        StringBuilder dd = new StringBuilder();

        dd.append("Description: ");
        if (param.getDescription() != null && param.getDescription().length() > 0) {
            dd.append(param.getDescription());
        } else {
            dd.append(" ( no description )");
        }

        // One value prints as "Value: v"; several print with no space after the colon and a
        // trailing ";", e.g. "Values:a;b;".
        if (values.size() == 1) {
            dd.append("\n\nValue: ");
            dd.append(values.get(0).getRawValue());
        } else if (values.size() > 1) {
            dd.append("\n\nValues:");
            for (Variable value : values) {
                dd.append(value.getRawValue());
                dd.append(";");
            }
        }

        String paramType = param.getParameterType();

        // getParameterType must not return null here.
        if (!paramType.equals("File")) {
            dd.append("\n\nParameter type: ");
            dd.append(paramType);
        } else {
            dd.append("\n\nFile type(s):");
            // Each file type prints as " *.ext" followed by its needs, or " *" for an empty
            // extension, e.g. " *.img,hdr;".
            for (Filetype ft : param.getFileTypes()) {
                dd.append(" ");
                if (ft.getExtension().length() == 0) {
                    dd.append('*');
                } else {
                    dd.append("*.");
                    dd.append(ft.getExtension());
                }
                List<String> needsList = ft.getNeeds();
                for (String needs : needsList) {
                    dd.append(",");
                    dd.append(needs);
                }
                dd.append(";");
            }

        }

        // A parameter on a module group is cast to ExportedParameter. The loop appends each
        // group's module ID and ends with the concrete parameter's ID, e.g. "G1 > G2 > input".
        if (param.getModule() instanceof ModuleGroup) {
            ExportedParameter ep = (ExportedParameter) param;
            dd.append("\n\n [ Parameter grouping path ]\n");
            Parameter p = (Parameter) ep;
            do {
                dd.append(p.getModule().getID());
                dd.append(" > ");

            } while ((p = ((ExportedParameter) p).getLinkedParameter()) instanceof ExportedParameter);

            dd.append(p.getID());
            dd.append("\n");
        }

        return dd.toString();
    }

    /**
     * Determine whether the popUp Thumbnail is showing
     *
     * @return show thumbnail or not
     */
    public boolean isShowingThumbnail() {
        // True only while a thumbnail query was issued for the current box and the box holds at
        // least one image.
        return isShowingThumbnail && (new_popup_description_box != null) && new_popup_description_box.getImageCount() > 0;
    }

    /**
     * Check if the mouse is inside the thumbnail
     *
     * @param x x coord
     * @param y y coord
     * @return check result
     */
    public boolean insideThumbnail(int x, int y) {
        boolean inside = false;
        if (isShowingThumbnail && (new_popup_description_box != null)) {
            int nx = new_popup_description_box.getX(), ny = new_popup_description_box.getY();
            // The thumbnail hit area reaches 148 px left, 20 px right, 20 px above and 164 px
            // below the anchor; without a thumbnail, the popup position serves as the anchor.
            inside = (x <= nx + 20) && (x >= nx - 148) && (y >= ny - 20) && (y <= ny + 164);
        } else {
            inside = (x <= popup_x + 20) && (x >= popup_x - 148) && (y >= popup_y - 20) && (y <= popup_y + 164);
        }

        // Leaving the area also clears the thumbnail flag, so isShowingThumbnail reports false
        // until a new query is made.
        if (!inside) {
            isShowingThumbnail = false;
        }

        return inside;
    }

    /**
     * Creates the current popup information box.
     */
    public void createModuleInfoBox() {
        // Cleared on every rebuild; only the connect-node branch sets it again, when it issues a
        // thumbnail query.
        isShowingThumbnail = false;
        if (target instanceof ModuleGUI) {
            ModuleGUI m = (ModuleGUI) target;

            String moduleTitle = m.getModule().getID();
            // Falls back to the module name when the ID is empty.
            if (moduleTitle.length() == 0) {
                moduleTitle = m.getModule().getName();
            }

            if (popup_state == 1) {
                // Create quick mouse tip form the popupinfo box.
                PopupInfoBox new_popup_info_box = new PopupInfoBox();
                new_popup_info_box.setTargetObject(m);
                new_popup_info_box.setDimensions(100, 20);
                new_popup_info_box.setText(moduleTitle);

                if (workflow.isShowingExecutionStatus()) {
                    new_popup_info_box.setFillColor(m.getStatusColor());
                }

                new_popup_info_box.setPosition(popup_x, popup_y);
                new_popup_info_box.update(mgp.getGraphics2D());
                mgp.setPopupInfoBox(new_popup_info_box);
                mgp.repaint(new_popup_info_box.getBounds());
            } else if (popup_state > 1) {

                // Marks the description as built, so further ticks on the same target leave it
                // alone.
                if (sameTarget) {
                    ignoreNextUpdate = true;
                }

                // The old box's area is repainted before it is replaced so it does not stay
                // visible.
                if (mgp.getPopupInfoBox() != null) {
                    mgp.repaint(mgp.getPopupInfoBox().getBounds());
                }

                new_popup_description_box = new PopupDescriptionBox(mgp.getViewport());
                new_popup_description_box.setTargetObject(m);
                new_popup_description_box.setDimensions(240, 20);
                new_popup_description_box.setTitle(moduleTitle);

                m.setPopupDescriptionBox(new_popup_description_box);

                if (workflow.isShowingExecutionStatus()) {
                    new_popup_description_box.setDescription(m.getStatusDescription());
                    new_popup_description_box.setFillColor(m.getStatusColor());
                } else {
                    new_popup_description_box.setDescription(m.getModule().getDescription());
                }

                new_popup_description_box.setPosition(popup_x, popup_y);
                new_popup_description_box.update(mgp.getGraphics2D());

                mgp.setPopupInfoBox(new_popup_description_box);
                mgp.repaint(new_popup_description_box.getBounds());
                Rectangle rec = new_popup_description_box.getImageBounds();
                if (rec.getWidth() > 1) {
                    mgp.repaint(rec);
                }
            }

        } else if (target instanceof ModuleConnectNode) {
            ModuleConnectNode node = (ModuleConnectNode) target;

            // Smartline nodes never get a popup.
            if (node.isSmartlineNode()) {
                return;
            }

            if (popup_state == 1) {
                // Create quick mouse tip form the popupinfo box.
                PopupInfoBox new_popup_info_box = new PopupInfoBox();
                new_popup_info_box.setTargetObject(node);
                new_popup_info_box.setText(node.getToolTip());
                new_popup_info_box.setPosition(popup_x, popup_y);
                new_popup_info_box.update(mgp.getGraphics2D());
                mgp.setPopupInfoBox(new_popup_info_box);
                mgp.repaint(new_popup_info_box.getBounds());
            } else if (popup_state > 1) {
                Parameter p = node.getParameter();
                boolean isDataType = false;
                for (Filetype ft : p.getFileTypes()) {
                    if (Filetype.isDataFileType("." + ft.getExtension())) {
                        isDataType = true;
                        break;
                    }
                }
                // Thumbnails are queried only for enabled output parameters with a data file type,
                // while execution status is shown and a session exists.
                if ((!p.isInput()) && p.isEnabled() && isDataType && workflow.isShowingExecutionStatus() && workflow.getSessionId() != null) {
                    // Exported parameters are followed down their link chain to the concrete
                    // parameter, because the file query needs the module that owns it. From here
                    // on p is that concrete parameter, including for the description check below.
                    while (!p.isConcrete()) {
                        p = ((ExportedParameter) p).getLinkedParameter();
                    }
                    Module mod = p.getModule();

                    EntityRequest eReq = EntityRequest.create(workflow.getSessionId(),
                            mod.getID(),
                            mod.getType(),
                            0, 1);
                    eReq.allInstances = true;
                    // query the output files
                    GUIManager.getGUIManager().queryParameterFiles(eReq,
                            p.getID(),
                            3);
                    isShowingThumbnail = true;
                }

                // check if we need to show the parameter description box
                if (p.getDescription().length() == 0 && !isShowingThumbnail) {
                    return;
                }


                // Marks the description as built, so further ticks on the same target leave it
                // alone.
                if (sameTarget) {
                    ignoreNextUpdate = true;
                }

                if (mgp.getPopupInfoBox() != null) {
                    mgp.repaint(mgp.getPopupInfoBox().getBounds());
                }

                new_popup_description_box = new PopupDescriptionBox(mgp.getViewport());
                new_popup_description_box.setTargetObject(node);
                new_popup_description_box.setDimensions(300, 20);

                String exportstr = "";
                if (node.getParameter().isExported()) {
                    exportstr = " (Exported)";
                }

                String paramID = "";

                // On a group node the title uses the ID of the concrete parameter behind the
                // exported one.
                if (node.getModuleGUI() instanceof ModuleGroupGUI) {
                    ExportedParameter ep = (ExportedParameter) node.getParameter();
                    ConcreteParameter cp = (ConcreteParameter) ep.getLinkedParameterResursive();
                    paramID = cp.getID();
                } else {
                    paramID = node.getParameter().getID();
                }
                // The title shows the connection count when there is at least one, e.g. "out (2)
                // (Exported)".
                if (node.getParameter().getConnections().size() > 0) {
                    new_popup_description_box.setTitle(paramID + " (" + node.getParameter().getConnections().size() + ")" + exportstr);
                } else {
                    new_popup_description_box.setTitle(paramID + exportstr);
                }
                new_popup_description_box.setDescription(createDetailedParameterDescription(node.getParameter()));

                new_popup_description_box.setPosition(popup_x, popup_y);

                // A parameter that produced thumbnails before goes through updatePosition before
                // layout.
                if (paraIDWithThumbSet.contains(paramID)) {
                    new_popup_description_box.updatePosition();
                }
                new_popup_description_box.update(mgp.getGraphics2D());
                new_popup_description_box.setMGP(mgp);

                mgp.setPopupInfoBox(new_popup_description_box);

                mgp.repaint(new_popup_description_box.getBounds());

                Rectangle rec = new_popup_description_box.getImageBounds();

                if (rec.getWidth() > 1) {
                    mgp.repaint(rec);
                }
            }
        }
    }

    /**
     * Set output files for the current parameter.
     *
     * @param moduleId module id
     * @param paramID parameter id
     * @param outputs output files
     * @param metadata metadata for the output files
     */
    public synchronized void setOutputFiles(String moduleId, String paramID, List<URL> outputs, List<URL> metadata) {
        // Output files that arrive before any description box has been built are ignored.
        if (new_popup_description_box == null) {
            return;
        }

        boolean needsUpdate = false;

        imagecount = 0;
        // Recorded for the download callbacks, which mark this parameter as having thumbnails.
        currentParaID = paramID;
        // Downloads requested by an earlier call are forgotten here, so their completions no
        // longer refresh the box.
        pendingDownloads.clear();
        // Image slots are numbered in output order; a remote slot is filled with its local path
        // even while the download is still pending.
        for (URL out : outputs) {
            if (out.isLocalhost()) {
                File thumb = new File(out.getPath() + ".thumb");
                if (thumb.canRead()) {
                    new_popup_description_box.setImage(imagecount, thumb.getPath());
                    imagecount++;
                    if (!needsUpdate) {
                        needsUpdate = true;
                    }
                }
            } else {
                String filePath = out.getPath();
                String destpath = "";
                // Remote thumbnails are fetched only for data files, and never for ".hdr" files.
                if (Filetype.isDataFileType(filePath) && !filePath.endsWith(".hdr")) {
                    // A cached thumbnail is reused only while its local file still exists;
                    // otherwise a new copy is downloaded under a new name.
                    if (thumbMap.get(filePath) != null && new File(thumbMap.get(filePath)).exists()) {
                        if (!needsUpdate) {
                            needsUpdate = true;
                        }
                        destpath = thumbMap.get(filePath);
                    } else {
                        String randomStr = wgen.nextString();
                        // Builds "<temp>thumb<separator><millis>-<random word>.thumb"; the
                        // timestamp plus random word makes name collisions between requests
                        // unlikely.
                        destpath = tempFileLocation + "thumb" + File.separator + System.currentTimeMillis() + "-" + randomStr + ".thumb";
                        thumbMap.put(filePath, destpath);
                        pendingDownloads.add(destpath);
                        downloadManager.downloadFileSilent(out.getHost(), out.getPort(), filePath + ".thumb", destpath, this);
                    }
                }
                if (destpath.length() > 0) {
                    new_popup_description_box.setImage(imagecount, destpath);
                    imagecount++;
                }
            }
        }

        // needsUpdate is set only when some image is already on disk; if every thumbnail still has
        // to be downloaded, the box is refreshed later by downloadComplete or downloadError.
        if (needsUpdate) {
            new_popup_description_box.setImageCount(imagecount);
            if (imagecount > 0) {
                paraIDWithThumbSet.add(paramID);
            }
            new_popup_description_box.updateBounds();
            new_popup_description_box.updateImage();
        }
    }

    /**
     *  when download complete, refresh the popup window if necessary
     * @param filePath file being downloaded
     */
    @Override
    public synchronized void downloadComplete(String filePath) {
        // Only paths requested by the latest setOutputFiles call cause a refresh, and it happens
        // on every completed download, using the image count recorded by that call.
        if (pendingDownloads.contains(filePath)) {
            pendingDownloads.remove(filePath);
            new_popup_description_box.setImageCount(imagecount);
            if (imagecount > 0) {
                paraIDWithThumbSet.add(currentParaID);
            }
            new_popup_description_box.updateBounds();
            new_popup_description_box.updateImage();
        }
    }

    /**
     * when download error occurs, refresh the popup window if necessary
     * 
     * @param filePath
     *            file being downloaded
     */
    @Override
    public synchronized void downloadError(String filePath, String message) {
        if (pendingDownloads.contains(filePath)) {
            pendingDownloads.remove(filePath);
            // After an error the box is refreshed only once nothing is pending, so a failure that
            // is not the last one waits for the remaining downloads.
            if (pendingDownloads.isEmpty()) {
                new_popup_description_box.setImageCount(imagecount);
                if (imagecount > 0) {
                    paraIDWithThumbSet.add(currentParaID);
                }
                new_popup_description_box.updateBounds();
                new_popup_description_box.updateImage();
            }
        }
    }
}
