/*
 * Contract for service replies that report success and record errors either by an enum key with
 * arguments or by an error object; addError returns an IServiceResponseMessage, so calls can be
 * chained.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;
import com.renrilin.messaging.IMessage;

public interface IServiceResponseMessage extends IMessage {

    public boolean isSuccess();

    public IServiceResponseMessage addError(Enum errorKey, String... args);

    public IServiceResponseMessage addError(CPErrors.Error error);

    public boolean isError(Enum errorKey);
}
