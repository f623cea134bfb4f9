/*
 * Stand-in for the Xray core's gomobile binding (not served). startLoop checks the config as a core
 * would (valid JSON with at least one outbound), then reports startup and status through the
 * callbacks; it moves no packets. stopLoop ends the loop and reports shutdown.
 */
package libv2ray;

import org.json.JSONObject;

public class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public synchronized void startLoop(String config, int tunFd) throws Exception {
        if (running) throw new Exception("core already running");
        JSONObject json;
        try {
            json = new JSONObject(config);
        } catch (Exception e) {
            throw new Exception("config load: " + e.getMessage());
        }
        if (json.optJSONArray("outbounds") == null || json.optJSONArray("outbounds").length() == 0) {
            throw new Exception("config load: no outbound");
        }
        running = true;
        handler.startup();
        handler.onEmitStatus(0, "started on fd " + tunFd);
    }

    public synchronized void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        handler.shutdown();
        handler.onEmitStatus(0, "stopped");
    }

    public boolean isRunning() {
        return running;
    }
}
