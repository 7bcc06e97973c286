/*
 * Wraps a module icon's string data for drag and drop. It offers the data under the single
 * module-icon flavor and rejects every other flavor.
 */
package ui.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import ui.gui.dnd.PipelineFlavors;

/**
 * 
 *
 * Class extending the regular Transferable type to support ModuleIcons
 * (UIIcon used for modules).
 */
public class ModuleIconTransferable implements Transferable
{
	protected static final DataFlavor[] supportedFlavors =
		{
			PipelineFlavors.ModuleIconFlavor
		};

		private String iconData;

		public ModuleIconTransferable(String iconData)
		{
			this.iconData = iconData;
		}

		public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException
			{
			// Any other flavor throws UnsupportedFlavorException, as the Transferable contract
			// expects, instead of returning the string.
			if (!flavor.equals(PipelineFlavors.ModuleIconFlavor))
			{
				throw new UnsupportedFlavorException(flavor);
			}

			return iconData;
			}

		public DataFlavor[] getTransferDataFlavors()
		{
			return supportedFlavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			for (int i = 0; i < supportedFlavors.length; i++)
			{
				if (flavor.equals(supportedFlavors[i]))
				{
					return true;
				}
			}
			return false;
		}
}
