/*
 * When run, prints the start and end times around GridManager.shutdown(), skipping the shutdown
 * when GridManager.getManager() returns null; it also keeps a static list of grid engines.
 */
package execution.grid;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Shutdown Hook for shutting down grid computing related threads.
 */
public class GridShutdownHook extends Thread {

    @Override
    public void run() {
        System.out.println("Shutting down Pipeline at " + new Date().toString());

        GridManager gm = GridManager.getManager();
        if (gm != null) {
            gm.shutdown();
        }
        System.out.println("Pipeline shutdown complete at " + new Date().toString());
    }

    public static void registerGridEngine(GridEngine engine) {
        synchronized (gridEngineList) {
            gridEngineList.add(engine);
        }
    }

    public static void unregisterGridEngine(GridEngine engine) {
        synchronized (gridEngineList) {
            gridEngineList.remove(engine);
        }
    }

    /**
     * Returns the shared list itself, so callers iterating it should synchronize on it, as
     * register and unregister do.
     */
    public static List<GridEngine> getGridEngineList() {
        return gridEngineList;
    }
    private static final List<GridEngine> gridEngineList = new LinkedList<>();
}
