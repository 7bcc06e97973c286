/*
 * Holds the shared DataFlavor constants that transfer code compares with equals to recognise what
 * is being dragged.
 */
package ui.gui.dnd;

import java.awt.datatransfer.DataFlavor;

import ui.gui.util.ModuleSQLReference;

public class PipelineFlavors {
	public static final DataFlavor WorkflowTabFlavor = new DataFlavor("application/x-java-jvm-local-objectref", "WorkflowTab");
	/**
	 * Built from the class, so its representation class is ModuleSQLReference.
	 */
	public static final DataFlavor ModuleRefFlavor = new DataFlavor(ModuleSQLReference.class, "Module");
	public static final DataFlavor WorkflowItemsFlavor = new DataFlavor("pipeline/workflowitems", "WorkflowItems");
	public static final DataFlavor ModuleIconFlavor = new DataFlavor("pipeline/moduleicon", "ModuleIcon");
}
