/*
 * Builds and runs an embedded Jetty server for the UI's HTTP interface. The constructor derives
 * the port from the UI controller's location and sizes a thread pool from a configured property.
 * It attaches a TLS connector on localhost and maps each URL prefix to its servlet, with every
 * servlet sharing one token authorizer. configureSSLConnector reads jettyServer and port, so it
 * runs only after both are assigned. Nothing listens until start is called, and stop shuts the
 * same server down.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsProperty;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.rest.ApplicationStatusRestHandler;
import com.ixlatra.service.ui.http.rest.AuthTokenRestHandler;
import com.ixlatra.service.ui.http.rest.BackupConfigRestHandler;
import com.ixlatra.service.ui.http.rest.BackupSetRestHandler;
import com.ixlatra.service.ui.http.rest.BasicBackupSetRestHandler;
import com.ixlatra.service.ui.http.rest.BasicRestoreJobRestHandler;
import com.ixlatra.service.ui.http.rest.ContentViewEventRestHandler;
import com.ixlatra.service.ui.http.rest.CustomDataKeyRestHandler;
import com.ixlatra.service.ui.http.rest.CustomRestHandler;
import com.ixlatra.service.ui.http.rest.DataKeyRestHandler;
import com.ixlatra.service.ui.http.rest.GeneralSettingsRestHandler;
import com.ixlatra.service.ui.http.rest.LocalArchiveRestHandler;
import com.ixlatra.service.ui.http.rest.LogLevelRestHandler;
import com.ixlatra.service.ui.http.rest.LogRestHandler;
import com.ixlatra.service.ui.http.rest.LoginSetupRestHandler;
import com.ixlatra.service.ui.http.rest.MigrationConfigRestHandler;
import com.ixlatra.service.ui.http.rest.NetworkStateRestHandler;
import com.ixlatra.service.ui.http.rest.PathWritableRestHandler;
import com.ixlatra.service.ui.http.rest.PauseSystemRestHandler;
import com.ixlatra.service.ui.http.rest.PrivatePasswordDataKeyRestHandler;
import com.ixlatra.service.ui.http.rest.ReplaceDeviceRestHandler;
import com.ixlatra.service.ui.http.rest.ResetServiceRestHandler;
import com.ixlatra.service.ui.http.rest.ServiceBackupConfigRestHandler;
import com.ixlatra.service.ui.http.rest.ServicePeerConfigRestHandler;
import com.ixlatra.service.ui.http.rest.ServiceUIConfigRestHandler;
import com.ixlatra.service.ui.http.rest.SocialNetworkConfigRestHandler;
import com.ixlatra.service.ui.ws.WebSocketEventServlet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.security.KeyStore;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class UIRestServer {
    private static final Logger log = LoggerFactory.getLogger(UIRestServer.class, "HTTP:: ");

    private final Server jettyServer;
    private final int port;
    private final String hostname;

    public UIRestServer(CPService app, UIController ui) {
        // Listens one port above the UI controller's location, for example 4243 when that location
        // uses 4242; configureSSLConnector reads this value through getPort, so it has to be set
        // first.
        port = ui.getLocation().getPort() + 1;
        hostname = "localhost";
        // Jetty draws its acceptor, selector and request threads from this pool, capped at the
        // configured maximum.
        jettyServer = new Server(new QueuedThreadPool(CpsProperty.HttpServer.SERVER_MAX_THREADS.getValue().intValue()));

        ServerConnector connector = new ServerConnector(jettyServer);
        connector.setHost(hostname);
        connector.setPort(port);
        jettyServer.setConnectors(new Connector[]{connector});

        // Now add in the SSL handling
        final ServerConnector sslConnector = configureSSLConnector(app.getKeystoreManager());
        // setConnectors replaces the whole connector array, so the server ends up listening only
        // through the TLS connector, on the same host and port as the plain connector built above.
        jettyServer.setConnectors(new Connector[]{sslConnector});

        ServletContextHandler contextHandler = new ServletContextHandler();
        contextHandler.setContextPath("/");
        // Lets a request for the bare context path be dispatched instead of redirected to a
        // trailing slash.
        contextHandler.setAllowNullPathInfo(true);

        // One authorizer instance is passed to every handler, so token checks behave the same
        // across all endpoints.
        final HttpTokenAuthorizer auth = ui.getHttpTokenAuthorizer();
        contextHandler.addServlet(new ServletHolder(new LegacyHttpHandler(app, auth, app.getCliExecutor())), "/v0/*");
        contextHandler.addServlet(new ServletHolder(new WebSocketEventServlet(ui, auth)), "/v0/wsevent/*");
        // Each v1 resource gets its own prefix; a new endpoint has to be mapped here in the
        // constructor with the shared app and authorizer.
        contextHandler.addServlet(new ServletHolder(new DataKeyRestHandler(app, auth)), "/v1/DataKey/*");
        contextHandler.addServlet(new ServletHolder(new PrivatePasswordDataKeyRestHandler(app, auth, ui.getLoginMonitor())), "/v1/PrivatePasswordDataKey/*");
        contextHandler.addServlet(new ServletHolder(new CustomDataKeyRestHandler(app, auth, ui.getLoginMonitor())), "/v1/CustomDataKey/*");
        contextHandler.addServlet(new ServletHolder(new BackupSetRestHandler(app, auth)), "/v1/BackupSet/*");
        contextHandler.addServlet(new ServletHolder(new ServiceBackupConfigRestHandler(app, auth)), "/v1/ServiceBackupConfig/*");
        contextHandler.addServlet(new ServletHolder(new ServiceUIConfigRestHandler(app, auth)), "/v1/ServiceUIConfig/*");
        contextHandler.addServlet(new ServletHolder(new GeneralSettingsRestHandler(app, auth)), "/v1/GeneralSettings/*");
        contextHandler.addServlet(new ServletHolder(new ServicePeerConfigRestHandler(app, auth)), "/v1/ServicePeerConfig/*");
        contextHandler.addServlet(new ServletHolder(new BackupConfigRestHandler(app, auth)), "/v1/BackupConfig/*");
        contextHandler.addServlet(new ServletHolder(new SocialNetworkConfigRestHandler(app, auth)), "/v1/SocialNetworkConfig/*");
        contextHandler.addServlet(new ServletHolder(new MigrationConfigRestHandler(app, auth)), "/v1/MigrationConfig/*");
        contextHandler.addServlet(new ServletHolder(new AuthTokenRestHandler(app, auth)), "/v1/AuthToken/*");
        contextHandler.addServlet(new ServletHolder(new PathWritableRestHandler(app, auth)), "/v1/PathWritable/*");
        contextHandler.addServlet(new ServletHolder(new LoginSetupRestHandler(app, auth)), "/v1/LoginSetup/*");
        contextHandler.addServlet(new ServletHolder(new ContentViewEventRestHandler(app, auth)), "/v1/ContentViewEvent/*");
        contextHandler.addServlet(new ServletHolder(new ReplaceDeviceRestHandler(app, auth)), "/v1/ReplaceDevice/*");
        contextHandler.addServlet(new ServletHolder(new LocalArchiveRestHandler(app, auth)), "/v1/LocalArchive/*");
        contextHandler.addServlet(new ServletHolder(new BasicBackupSetRestHandler(app, auth)), "/v1/BasicBackupSet/*");
        contextHandler.addServlet(new ServletHolder(new PauseSystemRestHandler(app, auth)), "/v1/PauseSystem/*");
        contextHandler.addServlet(new ServletHolder(new BasicRestoreJobRestHandler(app, auth)), "/v1/BasicRestoreJob/*");
        contextHandler.addServlet(new ServletHolder(new ApplicationStatusRestHandler(app, auth)), "/v1/ApplicationStatus/*");
        contextHandler.addServlet(new ServletHolder(new CustomRestHandler(app, auth)), "/v1/Custom/*");
        contextHandler.addServlet(new ServletHolder(new ResetServiceRestHandler(app, auth)), "/v1/ResetService/*");
        contextHandler.addServlet(new ServletHolder(new LogRestHandler(app, auth)), "/v1/Log/*");
        contextHandler.addServlet(new ServletHolder(new LogLevelRestHandler(app, auth)), "/v1/LogLevel/*");
        contextHandler.addServlet(new ServletHolder(new NetworkStateRestHandler(app, auth)), "/v1/NetworkState/*");

        // Installs the context as the server's handler, so every request is routed through the
        // mappings above.
        jettyServer.setHandler(contextHandler);
        log.info("Jetty HTTP server created");
    }

    /**
     * Builds the HTTPS connector: TLS is set up on an SslContextFactory from the manager's
     * keystore and password, then chained to an HTTP/1.1 connection factory.
     */
    private ServerConnector configureSSLConnector(KeystoreManager km) {
        SslContextFactory sslContextFactory = new SslContextFactory();
        final KeyStore keyStore = km.getKeystore();
        final String keystorePassword = km.getKeystorePassword();

        sslContextFactory.setKeyStore(keyStore);
        sslContextFactory.setKeyStorePassword(keystorePassword);
        sslContextFactory.setKeyStoreType("JKS");
        // Only suites in this list that the JVM also supports are enabled, and all other suites
        // the JVM offers are left out.
        sslContextFactory.setIncludeCipherSuites(
                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                "TLS_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_RSA_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_128_CBC_SHA");
        // Handshakes are limited to these TLS versions; other protocols the JVM offers are not
        // enabled.
        sslContextFactory.setIncludeProtocols("TLSv1.2", "TLSv1.1", "TLSv1");
        // Rejects renegotiation after the initial handshake.
        sslContextFactory.setRenegotiationAllowed(false);

        HttpConfiguration httpsConfig = new HttpConfiguration();
        // Tells Jetty which scheme and port count as secure when it builds redirects to the secure
        // channel.
        httpsConfig.setSecureScheme("https");
        httpsConfig.setSecurePort(getPort());
        // Marks each request as secure and exposes TLS session details, such as the cipher suite,
        // to servlets as request attributes.
        httpsConfig.addCustomizer(new SecureRequestCustomizer());
        // Connection factories run in order: the SSL factory performs the handshake and passes
        // decrypted bytes to the protocol named HTTP/1.1, which the HttpConnectionFactory after it
        // serves.
        final ServerConnector sslConnector = new ServerConnector(jettyServer, new ConnectionFactory[]{new SslConnectionFactory(sslContextFactory,
                HttpVersion.HTTP_1_1.asString()), new HttpConnectionFactory(httpsConfig)});
        sslConnector.setPort(getPort());
        // Binding to localhost limits connections to this machine's loopback interface.
        sslConnector.setHost("localhost");
        return sslConnector;
    }

    /**
     * Binds the port and starts the servlets; Jetty reports failures, such as a port already in
     * use, as the thrown exception.
     */
    public void start() throws Exception {
        if (jettyServer != null) {
            jettyServer.start();
            log.info("Jetty HTTP server LISTENING on {}:{}", hostname, getPort());
        }
    }

    /**
     * Closes the listening connector and stops the mapped servlets through Jetty's lifecycle.
     */
    public void stop() throws Exception {
        if (jettyServer != null) {
            jettyServer.stop();
            log.info("Jetty HTTP server stopped.");
        }
    }

    /**
     * The HTTPS port, one above the UI controller's port, which is also used as the secure port in
     * the TLS configuration.
     */
    public int getPort() {
        return port;
    }
}
