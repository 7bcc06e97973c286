/*
 * Callback for cloud storage module edits, implemented by EditCloudStorageAction.
 */
package ui.gui.actions;

import data.module.CloudStorageModule;

public interface EditCloudStorageListener {
    public void actionPerformed(CloudStorageModule cloudStorageModule);

}
