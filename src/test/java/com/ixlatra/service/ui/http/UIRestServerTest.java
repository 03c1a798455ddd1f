package com.ixlatra.service.ui.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixlatra.service.ServiceProcess;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UIRestServerTest {

    private static ServiceProcess service;

    @BeforeAll
    static void start() throws Exception {
        service = new ServiceProcess();
    }

    @AfterAll
    static void stop() throws Exception {
        service.close();
    }

    @Test
    void guardedPathWithoutTokenIsUnauthorized() throws Exception {
        assertEquals(401, get("/v1/BackupSet").getResponseCode());
    }

    @Test
    void applicationStatusAnswersWithTheServiceGuid() throws Exception {
        assertEquals(service.guid, json(get("/v1/ApplicationStatus")).getString("guid"));
    }

    @Test
    void replaceDeviceAnswersItsStateAsJson() throws Exception {
        final JSONObject state = json(get("/v1/ReplaceDevice"));
        assertFalse(state.getBoolean("inProgress"));
        assertEquals(0, state.getJSONArray("errors").length());
    }

    private static JSONObject json(HttpsURLConnection connection) throws Exception {
        assertEquals(200, connection.getResponseCode());
        return new JSONObject(IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8));
    }

    private static HttpsURLConnection get(String path) throws Exception {
        // The service's certificate is its own, made for localhost and signed by itself.
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        final HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + (service.uiPort + 1) + path)
                .openConnection();
        connection.setSSLSocketFactory(ssl.getSocketFactory());
        return connection;
    }
}
