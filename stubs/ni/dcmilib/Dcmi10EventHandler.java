/*
 * Stand-in for the DCMI library, which can't be had here: the base of the plugin's handlers. A
 * user callback is called later, on another thread.
 */
package ni.dcmilib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Dcmi10EventHandler implements NodeCommEventHandler {

    private static final ExecutorService callbacks = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dcmi-callback");
        thread.setDaemon(true);
        return thread;
    });

    protected NodeCommEventHandler userCallback;
    protected Dcmi10CommandExecutor commandExecutor;

    public Dcmi10EventHandler(NodeCommEventHandler userCallback, Dcmi10CommandExecutor commandExecutor) {
        this.userCallback = userCallback;
        this.commandExecutor = commandExecutor;
    }

    protected void scheduleUserCallback(NodeCommEventHandler handler, Object result, Throwable error) {
        callbacks.execute(() -> handler.handleEvent(result, error));
    }
}
