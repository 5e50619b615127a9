/*
 * Static holder for the SSHTunnelCore last passed to setService; getService returns null until
 * then.
 */
package renz.javacodez.openvpn.util;

import renz.javacodez.openvpn.sshcore.SSHTunnelCore;

public class SSHUtil {
    private static SSHTunnelCore service;

    public static void setService(SSHTunnelCore myService) {
        service = myService;
    }

    public static SSHTunnelCore getService() {
        return service;
    }
}
