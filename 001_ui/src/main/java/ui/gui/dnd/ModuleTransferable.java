/*
 * Wraps one ModuleSQLReference for AWT data transfer, such as drag and drop, offering the single
 * flavor PipelineFlavors.ModuleRefFlavor. A receiver checks isDataFlavorSupported, then
 * getTransferData returns the same reference object, while any other flavor raises
 * UnsupportedFlavorException.
 */
package ui.gui.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import ui.gui.util.ModuleSQLReference;

public class ModuleTransferable implements Transferable {
	private ModuleSQLReference moduleRef;
	
	public ModuleTransferable(ModuleSQLReference moduleRef) {
		// Rejecting null here means getTransferData can never hand out a null reference.
		if(moduleRef == null)
			throw new NullPointerException("ModuleTransferable needs non-null data to work properly.");
		
		this.moduleRef = moduleRef;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if(flavor.equals(PipelineFlavors.ModuleRefFlavor))
			return true;
		else
			return false;
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException {
		if(flavor != null && flavor.equals(PipelineFlavors.ModuleRefFlavor))
			return moduleRef;
		else
			throw new UnsupportedFlavorException(flavor);
	}
	
	private DataFlavor[] flavors = {PipelineFlavors.ModuleRefFlavor};
}
