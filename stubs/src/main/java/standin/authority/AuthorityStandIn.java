/*
 * Stand-in for the central authority server (sign-in, registration, licences; the peer with guid
 * 42), which is not part of this project and can't be had. Built on the project's own peer and
 * messaging classes, it listens on this machine, completes the peer handshake as guid 42 and
 * answers the version message with no patches. It refuses every other request: no sign-in,
 * registration, licence, login key or social network data is ever granted.
 *
 * Start: java -cp ... standin.authority.AuthorityStandIn PORT
 */
package standin.authority;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSimpleResponseMessage;
import com.ixlatra.common.cpc.message.ICPCMessage;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.messaging.nio.ProxyCapableMessageProvider;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.messaging.peer.PeerFactory;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.peer.PeerLocation;
import com.renrilin.proto.SharedProtoAdapter;
import com.renrilin.protos.api.SharedMessageIdMap;
import com.renrilin.protos.shared.connect.HandshakeMessage;

public class AuthorityStandIn implements IPeerAgent {

    private static final Logger log = LoggerFactory.getLogger(AuthorityStandIn.class);

    /** The guid the service expects its authority to have. */
    public static final long GUID = 42L;

    private final PeerLayer peer;

    public AuthorityStandIn(int port) throws Exception {
        SharedMessageIdMap.init();
        final MessageProviderOptions options = new MessageProviderOptions();
        options.name = "Authority";
        options.securityEnabled = true;
        options.keyPair = RSAKeyUtility.generateKeyPair(2048);
        this.peer = PeerFactory.getInstance().create(new PeerLocation(GUID, "127.0.0.1", port),
                new ProxyCapableMessageProvider(options));
        this.peer.addRegularAgent(this);
        this.peer.listen();
        log.info("AUTHORITY STAND-IN listening on {} as guid {}", this.peer.getLocation(), GUID);
    }

    public static void main(String[] args) throws Exception {
        new AuthorityStandIn(Integer.parseInt(args[0]));
    }

    public void stop() {
        PeerFactory.getInstance().closePeer(this.peer);
    }

    @Override
    public void sessionStartUp(Session session) {
        final MessageReceiverProxy proxy = new MessageReceiverProxy(this);
        session.setMessageReceiver(proxy, HandshakeMessage.VersionAuthorityMessage.class);
        session.setMessageReceiver(proxy, ICPCMessage.class);
    }

    @Override
    public void sessionTearDown(Session session) {
    }

    public void receiveMessage(ProtoWrapper wrapper, HandshakeMessage.VersionAuthorityMessage msg) throws Exception {
        log.info("VERSION from guid {}, version {}: no patches", wrapper.getRemoteGuid(), msg.getVersion());
        wrapper.getSession().sendMessage(ProtoFactory.wrapMessage(HandshakeMessage.VersionAuthorityResponseMessage.newBuilder()
                .setVersion(CPVersion.getVersion()).setPatchRequired(false)
                .addProperties(SharedProtoAdapter.createKVP("minimumVersion", CPVersion.getMinimumVersion())).build()));
    }

    /**
     * Answers a request with the response type named after it (CPCLoginMessage gets a
     * CPCLoginResponseMessage), else with a simple response, carrying only the refusal.
     */
    public void receiveMessage(ICPCMessage msg) throws Exception {
        if (!(msg instanceof IRequestMessage)) {
            log.info("IGNORED {}", msg.getClass().getSimpleName());
            return;
        }
        final String name = msg.getClass().getName().replaceFirst("(Request)?Message$", "ResponseMessage");
        CPCResponseMessage response;
        try {
            response = (CPCResponseMessage) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            response = new CPCSimpleResponseMessage();
        }
        final boolean signIn = msg instanceof CPCLoginMessage || msg instanceof CPCAuthRulesRequestMessage;
        response.addError(signIn ? CPErrors.Login.FAILED : CPErrors.Global.NOT_AUTHORIZED);
        log.info("REFUSED {} with {}", msg.getClass().getSimpleName(), response);
        ((IRequestMessage) msg).reply(response);
    }
}
