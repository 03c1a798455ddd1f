package com.renrilin.messaging.peer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilin.event.Listener;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.net.IOCounter;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.event.JoinEvent;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.message.IdentifierResponseMessage2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PeerLayerTest {

    /**
     * The acceptor's JoinEvent listeners (PeerController.onJoined) send the first messages of the
     * session; the connector routes them to its agents only once it has the identifier response,
     * so the response must be on the wire first. The response's send here waits a while for a
     * listener, which lets one that runs early show.
     */
    @Test
    void acceptorSendsIdentifierResponseBeforeJoinListenersRun() throws Exception {
        final PeerLayer layer = PeerFactory.getInstance().create(new PeerLocation(11L, "127.0.0.1", 0), new MessageProvider());
        final List<String> order = new CopyOnWriteArrayList<String>();
        final CountDownLatch joined = new CountDownLatch(1);
        layer.addEventListener(new Listener(new JoinWatcher(order, joined)), JoinEvent.class);
        final Session session = new Session(new Sender() {
            @Override
            public void sendMessage(IMessage message) {
                try {
                    joined.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                order.add("response");
            }
        });
        session.setIsAcceptor(true);
        final RemotePeer remote = new RemotePeer(layer, new PeerLocation(22L, "127.0.0.1", 4242));
        remote.setState(RemotePeer.State.CONNECTING);
        remote.setSession(session);

        layer.peerAuthenticated(session, new IdentifierResponseMessage2(layer.getIdentityLocation()));
        joined.await(5, TimeUnit.SECONDS);
        layer.close();
        assertEquals(List.of("response", "join"), order);
    }

    public static class JoinWatcher {
        private final List<String> order;
        private final CountDownLatch joined;

        JoinWatcher(List<String> order, CountDownLatch joined) {
            this.order = order;
            this.joined = joined;
        }

        public void handleEvent(JoinEvent event) {
            order.add("join");
            joined.countDown();
        }
    }

    /** A connection's writing end that only records what is sent. */
    private abstract static class Sender implements IMessageSender {
        private final IOCounter counter = new IOCounter();

        public void close() {
        }

        public boolean isClosed() {
            return false;
        }

        public long getLastReadTime() {
            return 0;
        }

        public void setLastReadTime(long lastReadTime) {
        }

        public long getLastWriteTime() {
            return 0;
        }

        public void setLastWriteTime(long lastWriteTime) {
        }

        public IOCounter getIoCounter() {
            return counter;
        }

        public double getReadRateInBytesPerSec() {
            return 0;
        }

        public double getAverageReadRateInBytesPerSec() {
            return 0;
        }

        public double getWriteRateInBytesPerSec() {
            return 0;
        }

        public double getAverageWriteRateInBytesPerSec() {
            return 0;
        }

        public boolean isActive() {
            return true;
        }

        public int getNumberPendingMessages() {
            return 0;
        }
    }
}
