/*
 * Stand-in for the Xray core's gomobile binding (not served): the callbacks a core controller calls.
 */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String status);
}
