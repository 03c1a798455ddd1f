/*
 * Finds three adjacent localhost ports for the service, UI and HTTP endpoints. nextAvailablePort
 * probes port, port+1 and port+2. If any of them answers, it moves the base forward by a random
 * even step and probes again, up to MAX_TRIES times. It then stores base, base+1 and base+2 in a
 * PortTesterResult. firstAvailablePort starts this search at 4242.
 */
package com.ixlatra.service;

import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.net.ConnectivityTester;

import java.security.SecureRandom;

public class PortTester {

    /**
     * Timeout and retry values passed to every ConnectivityTester probe.
     */
    private static final int LOCAL_TIMEOUT = 100;
    private static final int LOCAL_RETRY = 100;
    // Note: this is the max number of ATTEMPTS to find the next available localhost port
    private static final int MAX_TRIES = 500;
    private static final int DEFAULT_PORT = 4242;
    private final static SecureRandom rnd = SecureRandomUtil.getNewInstance();

    public static PortTesterResult firstAvailablePort() {
        return nextAvailablePort(DEFAULT_PORT);
    }

    public static PortTesterResult nextAvailablePort(int port) {
        final PortTesterResult result = new PortTesterResult();
        int newPort = port;
        int newConsecutivePort1 = port + 1;
        int newConsecutivePort2 = port + 2;
        int tries = 0;
        // A reachable port is taken to be in use. Because || short-circuits, later ports are
        // probed only while the earlier ones are unreachable. When tries reaches MAX_TRIES the
        // loop ends and the last candidate is returned whether or not it answered.
        while ((ConnectivityTester.isReachable("localhost", newPort, LOCAL_TIMEOUT, LOCAL_RETRY).isReachable()
                || ConnectivityTester.isReachable("localhost", newConsecutivePort1, LOCAL_TIMEOUT, LOCAL_RETRY).isReachable()
                || ConnectivityTester.isReachable("localhost", newConsecutivePort2, LOCAL_TIMEOUT, LOCAL_RETRY).isReachable())
                && tries < MAX_TRIES) {
            // nextInt(10) * 2 gives an even step from 0 to 18, and a step of 0 re-probes the same
            // ports. For example, base 4242 with nextInt returning 7 moves to 4256, 4257 and 4258.
            final int random = PortTester.rnd.nextInt(10) * 2;
            newPort += random;
            newConsecutivePort1 = newPort + 1;
            newConsecutivePort2 = newPort + 2;
            tries++;

            // Once the base passes 65535 it goes back to the starting port and the search
            // continues from there.
            if (newPort > 65535) {
                newPort = port;
            }
        }
        result.setServicePort(newPort);
        result.setUIPort(newConsecutivePort1);
        result.setHttpPort(newConsecutivePort2);
        return result;
    }

    /**
     * Holder for the chosen ports; equals and hashCode compare all three values.
     */
    public static class PortTesterResult {

        private int servicePort;
        private int uiPort;
        private int httpPort;

        public int getHttpPort() {
            return httpPort;
        }

        public void setHttpPort(int port) {
            this.httpPort = port;
        }

        public void setServicePort(int servicePort) {
            this.servicePort = servicePort;
        }

        public int getServicePort() {
            return servicePort;
        }

        public void setUIPort(int uiPort) {
            this.uiPort = uiPort;
        }

        public int getUIPort() {
            return uiPort;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // For ports 4242, 4243 and 4244 this gives ((31 + 4242) * 31 + 4243) * 31 + 4244 =
            // 4242130.
            result = prime * result + this.servicePort;
            result = prime * result + this.uiPort;
            result = prime * result + this.httpPort;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final PortTesterResult other = (PortTesterResult) obj;
            if (this.servicePort != other.servicePort) {
                return false;
            }
            if (this.uiPort != other.uiPort) {
                return false;
            }
            if (this.httpPort != other.httpPort) {
                return false;
            }
            return true;
        }

    }
}
