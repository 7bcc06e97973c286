/*
 * Handles file-check responses for one validation run identified by a UUID: each response is
 * stored on the Validation, one semaphore permit is released and the completed count rises, unless
 * validation is absent or stopped.
 */
package validation;

import java.util.UUID;
import java.util.concurrent.Semaphore;

import network.NetworkAdapter;
import network.net.FileCheck;

public class NetworkListenerHelper extends NetworkAdapter {
    private Semaphore vSemaphore;
    private Validation val;
    private UUID vID;

    public NetworkListenerHelper(Semaphore vSemaphore,Validation val,UUID v) {
        super();
        this.vSemaphore = vSemaphore;
        this.val = val;
        this.vID = v;
    }
    @Override
    public void netFileCheckResponse(FileCheck fc) {
        if(val == null || val.isValidationStopped()) {
            return;
        }
        val.setFileCheckObjects(vID,fc);
        vSemaphore.release();
        val.increaseNumComplete();
    }
}
