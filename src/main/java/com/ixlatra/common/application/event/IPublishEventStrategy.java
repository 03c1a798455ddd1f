/*
 * Contract for sending a built app event somewhere and for shutting that sending down.
 */
package com.ixlatra.common.application.event;

import com.renrilin.protos.shared.application.event.AppEventStructure;

public interface IPublishEventStrategy {
    void publish(AppEventStructure.AnonymousAppEvent event);

    void stop();
}
