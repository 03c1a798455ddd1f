package com.ixlatra.service.peer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.AuthorizedServiceSupport;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.authority.AuthorityStandIn;

class AuthoritySignInTest {

    @Test
    void signInWithTheFormsServerAddressReachesTheAuthorityAndIsRefused() throws Exception {
        final int authorityPort = freePort();
        final AuthorityStandIn authority = new AuthorityStandIn(authorityPort);

        // The service in this JVM, with its settings in a folder of its own and no authority address.
        final CPService service = AuthorizedServiceSupport.start(Files.createTempDirectory("signin"), freePort(), freePort());

        // The desktop's sign-in form, with the server address typed in.
        final Desktop desktop = new Desktop(service.getUI().getLocation(), new LoginRequestMessage(null, null,
                "cptest@localhost", "secret", false, null, "127.0.0.1:" + authorityPort, null));
        LoginResponseMessage response = null;
        for (IMessage reply; response == null && (reply = desktop.replies.poll(90, TimeUnit.SECONDS)) != null;) {
            response = reply instanceof LoginResponseMessage ? (LoginResponseMessage) reply : null;
        }
        desktop.stop();
        authority.stop();
        assertNotNull(response, "no sign-in answer");
        // Refused by the authority itself: with no address, or no answer, the error is CPC_UNAVAILABLE.
        assertEquals(List.of(new CPErrors.Error(CPErrors.Login.FAILED)), response.getErrors());
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Sends the request once connected to the UI socket, and keeps the service's messages. */
    public static class Desktop extends UIClient implements IClientReceiver {
        final BlockingQueue<IMessage> replies = new LinkedBlockingQueue<IMessage>();
        private final IMessage request;

        Desktop(ILocation location, IMessage request) throws Exception {
            super(Desktop.class.getSimpleName(), null, location);
            this.request = request;
            connect(IServiceMessage.class);
        }

        @Override
        public void connected() {
            sendMessage(this.request);
        }

        @Override
        public void disconnected() {
        }

        @Override
        public void receiveMessage(IMessage message) {
            this.replies.add(message);
        }
    }
}
