// Stand-in for the event listener interface of the outside grid plug-in API (plgrid).
package plgrid;

import java.util.List;

import plgrid.event.GridEvent;

/**
 * Receives the events of the plug-in's jobs, in batches.
 */
public interface GridEventListener {

    void eventOccurred(List<GridEvent> events);
}
