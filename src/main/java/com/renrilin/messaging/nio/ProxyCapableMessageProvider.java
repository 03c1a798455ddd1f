/*
 * Opens remote sessions through a ProxyAutoConfigConnection built from a local PAC file when the
 * options ask for a proxy and give that file's path. Otherwise it uses MessageProvider's normal
 * path.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.proxy.ProxyAutoConfigConnection;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ProxyCapableMessageProvider extends MessageProvider {

    public ProxyCapableMessageProvider() {
    }

    public ProxyCapableMessageProvider(MessageProviderOptions options) {
        super(options);
    }

    @Override
    public Object openRemoteSession(ISessionListener listener, ILocation location, ILocation bindLocation,
            Map<Object, Object> sessionData) throws IOException {
        // Both conditions must hold. On the proxy path bindLocation is not used, and the handler
        // receives the listener and sessionData.
        if (options.useProxy && (options.localPACFile != null)) {
            IConnectionHandler handler = new MessageConnectionHandler(listener, this, sessionData);
            ProxyAutoConfig pac = new ProxyAutoConfig(new File(options.localPACFile));
            ProxyAutoConfigConnection proxy = new ProxyAutoConfigConnection(location, handler,
                    getConnectionLifeCycleManager(), pac);
            // connect() is called before the proxy connection is returned as the session object.
            proxy.connect();
            return proxy;
        } else {
            return super.openRemoteSession(listener, location, bindLocation, sessionData);
        }
    }
}
