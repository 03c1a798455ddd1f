package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.AbstractUserAlert;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Asks whether to accept another user's friend invitation; the answer goes out as a
 * FriendInviteRequestReplyEvent. Other requests from a user are answered the same way, each with its
 * own reply event.
 */
public class FriendInviteRequestMessage extends MessageItem {

    public FriendInviteRequestMessage(Composite parent, FriendInviteRequestAlert alert) {
        this(parent, (AbstractUserAlert) alert);
    }

    protected FriendInviteRequestMessage(Composite parent, AbstractUserAlert alert) {
        super(parent, SWT.NONE, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString(alert.getHistoryMessage() + ".title", alert.getHistoryMessageObjects());
    }

    @Override
    public String generateBody() {
        return CPText.getString(alert.getHistoryMessage() + ".message", alert.getHistoryMessageObjects());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        final GridFormBuilder buttons = parent.createForm(2);
        parent.layout(buttons).align(SWT.RIGHT, SWT.DEFAULT);
        addReplyButton(buttons.createButton("button.yes"), true);
        addReplyButton(buttons.createButton("button.no"), false);
        return buttons;
    }

    private void addReplyButton(Button button, final boolean accept) {
        final int friendUserId = ((AbstractUserAlert) alert).getUserId();
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sendEvent(createReplyEvent(friendUserId, accept));
            }
        });
    }

    protected IEvent createReplyEvent(int friendUserId, boolean accept) {
        return new FriendInviteRequestReplyEvent(this, friendUserId, accept);
    }

    protected Class<? extends IEvent> getReplyEventClass() {
        return FriendInviteRequestReplyEvent.class;
    }

    @Override
    public void addListener(IListener l) {
        super.addListener(l);
        addListener(l, getReplyEventClass());
    }

    /**
     * The source is the message item, so its alert can be removed once the answer is sent.
     */
    public static class FriendInviteRequestReplyEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = 1L;

        private final int friendUserId;
        private final boolean accept;

        public FriendInviteRequestReplyEvent(Object source, int friendUserId, boolean accept) {
            super(source);
            this.friendUserId = friendUserId;
            this.accept = accept;
        }

        public int getFriendUserId() {
            return friendUserId;
        }

        public boolean isAccept() {
            return accept;
        }
    }
}
