/*
 * Stand-in for the Xray core's gomobile binding (not served). newCoreController hands out a
 * controller; measureOutboundDelay reads the first outbound's server address and port from the
 * config and times a real TCP connect to it, throwing when it can't connect.
 */
package libv2ray;

import java.net.InetSocketAddress;
import java.net.Socket;
import org.json.JSONObject;

public final class Libv2ray {
    private Libv2ray() {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static long measureOutboundDelay(String config, String url) throws Exception {
        JSONObject settings;
        try {
            settings = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings");
        } catch (Exception e) {
            throw new Exception("config load: " + e.getMessage());
        }
        // vless keeps its server in vnext, hysteria in the settings themselves.
        JSONObject server = settings.has("vnext") ? settings.getJSONArray("vnext").getJSONObject(0) : settings;
        String address = server.optString("address");
        int port = server.optInt("port", -1);
        if (address.isEmpty() || port <= 0) throw new Exception("config load: no server address");
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), 5000);
        } catch (java.net.SocketTimeoutException e) {
            throw new Exception("timeout: " + address);
        }
        return (System.nanoTime() - started) / 1_000_000;
    }
}
