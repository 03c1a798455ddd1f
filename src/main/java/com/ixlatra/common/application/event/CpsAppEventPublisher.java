/*
 * Builds anonymous app event protobuf messages for session start, session stop and content view,
 * and hands each one to the publish strategy given at construction. Each builder method stamps the
 * same header fields: the app code, the event name and version from AppEventConstant, the current
 * time in milliseconds and the interaction id. It then appends event-specific values as an ordered
 * list of strings. All three go through the private publish step, which logs and swallows any
 * exception from the strategy and returns the built event either way. stop passes straight through
 * to the strategy.
 */
package com.ixlatra.common.application.event;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.app.event.AppEventConstant;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.application.event.AppEventStructure;
import com.renrilin.utils.Time;

/**
 * Generates app events and publishes them through the given IPublishEventStrategy.
 * <p/>
 * The general usage pattern is:
 * 1)  create this instance passing the publish strategy instance
 * 2)  invoke event publish calls for each event appropriate to this lifecycle
 * 3)  invoke stop to stop the publish strategy
 */
public class CpsAppEventPublisher {

    private static final Logger log = LoggerFactory.getLogger(CpsAppEventPublisher.class);

    private final IPublishEventStrategy publishStrategy;

    public CpsAppEventPublisher(final IPublishEventStrategy publishStrategy) {
        this.publishStrategy = publishStrategy;
    }

    public void stop() {
        publishStrategy.stop();
    }

    /**
     * Adds four positional values in this order: client product version, build number, locale,
     * then the manual login flag as "true" or "false". The values carry no keys here, so their
     * order is what tells them apart.
     */
    public AppEventStructure.AnonymousAppEvent publishSessionStart(final String interactionId, final String locale,
                                                 final boolean manualLogin) {

        final AppEventConstant.AppEventVersion eventType = AppEventConstant.AppEventVersion.SESSION_START_V1;
        final AppEventStructure.AnonymousAppEvent.Builder b = AppEventStructure.AnonymousAppEvent.newBuilder();
        b.setAppCode(AppEventConstant.AppCode.CPD.toString());
        b.setEventType(eventType.getEventName());
        b.setEventVersion(eventType.getEventVersion());
        b.setEventTimestamp(Time.getNowInMillis());
        b.setInteractionId(interactionId);
        b.addValue(CPVersion.getClientProductVersion());
        b.addValue(CPVersion.getBuildNumber());
        b.addValue(locale);
        b.addValue(String.valueOf(manualLogin));

        return publish(b.build());
    }

    /**
     * Carries only the common header fields, with no added values.
     */
    public AppEventStructure.AnonymousAppEvent publishSessionStop(final String interactionId) {

        final AppEventConstant.AppEventVersion eventType = AppEventConstant.AppEventVersion.SESSION_STOP_V1;
        final AppEventStructure.AnonymousAppEvent.Builder b = AppEventStructure.AnonymousAppEvent.newBuilder();
        b.setAppCode(AppEventConstant.AppCode.CPD.toString());
        b.setEventType(eventType.getEventName());
        b.setEventVersion(eventType.getEventVersion());
        b.setEventTimestamp(Time.getNowInMillis());
        b.setInteractionId(interactionId);

        return publish(b.build());
    }

    /**
     * Appends the content name, then the render time as decimal text. For example, ("id", "home",
     * 250) adds "home" then "250".
     */
    public AppEventStructure.AnonymousAppEvent publishContentView(final String interactionId, final String contentName, final long renderTimeMs) {

        final AppEventConstant.AppEventVersion eventType = AppEventConstant.AppEventVersion.CONTENT_VIEW_V1;
        final AppEventStructure.AnonymousAppEvent.Builder b = AppEventStructure.AnonymousAppEvent.newBuilder();
        b.setAppCode(AppEventConstant.AppCode.CPD.toString());
        b.setEventType(eventType.getEventName());
        b.setEventVersion(eventType.getEventVersion());
        b.setEventTimestamp(Time.getNowInMillis());
        b.setInteractionId(interactionId);
        b.addValue(contentName);
        b.addValue(String.valueOf(renderTimeMs));

        return publish(b.build());
    }

    /**
     * Returns the event even when the strategy throws, so callers always get the message that was
     * built; a failure shows up only as a warning log.
     */
    private AppEventStructure.AnonymousAppEvent publish(final AppEventStructure.AnonymousAppEvent event) {
        try {
            publishStrategy.publish(event);
        } catch (final Exception e) {
            log.warn("Failed to publish an app event", e, event);
        }

        return event;
    }
}
