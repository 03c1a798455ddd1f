package com.renrilin.service;

import com.ixlatra.service.CPService;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.peer.RemotePeer;

import org.apache.commons.lang.ObjectUtils;

/**
 * Decides whether a message may be acted on, based on its privilege flag and the sender's guid.
 */
public class MessageValidator {

	private final CPService service;

	public MessageValidator(final CPService service) {
		this.service = service;
	}

	public boolean validateMessage(final ProtoWrapper wrapper) {
		if (wrapper.getMessageOptions() == null) {
			// messages received without MessageOptions are valid
			return true;
		}
		// A missing privilege flag counts as privileged, so such messages need an authority
		// sender.
		final boolean isPrivileged = (Boolean) ObjectUtils.defaultIfNull(wrapper.getMessageOptions().isPrivileged(), true);
		if (!isPrivileged) {
			// non-privileged messages are valid
			return true;
		}
		// privileged messages are only valid from the authority or a provider authority
		final RemotePeer peer = (RemotePeer) wrapper.getSession().get("REMOTE_PEER");
		// Compares guids with ==; this is a value comparison only if getGuid returns a primitive.
		final boolean isAuthority = service.getModel().getSocial().getCPC().getGuid() == peer.getGuid();
		final boolean isProviderAuthority = service.getModel().getSocial().isProviderAuthority(peer.getGuid());
		return isAuthority || isProviderAuthority;
	}
}
