package com.ixlatra.service.ui.http;

import com.ixlatra.common.command.CliExecutor;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.ixlatra.service.ui.message.IHttpNoAuthLegacyMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.utils.LangUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * The /v0 API: the UI messages over HTTP. The path names the request message, for example
 * /v0/StatusQueryMessage, and the body holds its JSON. The request goes to the UI controller like
 * one from the UI socket, and the answer holds each expected response, keyed by its simple class
 * name.
 */
public class LegacyHttpHandler extends AHttpHandler {

    private static final long serialVersionUID = 6310452846130187519L;

    private static final Logger log = LoggerFactory.getLogger(LegacyHttpHandler.class, "HTTP:: ");

    private final CliExecutor cliExecutor;

    public LegacyHttpHandler(CPService app, HttpTokenAuthorizer httpAuthorizer, CliExecutor cliExecutor) {
        super(app, httpAuthorizer);
        this.cliExecutor = cliExecutor;
    }

    @Override
    public HttpResponse getResponse(HttpServletRequest request) throws HttpHandlerException {
        final IMessage message = readMessage(request);
        if (!(message instanceof IHttpNoAuthLegacyMessage) && !isHttpAuthDisabled()) {
            checkAuthorized(request);
        }
        log.info("UserActionRequest: {}", message);

        final HttpMessageSender sender = new HttpMessageSender(message, this.app);
        final LegacyHttpSession session = new LegacyHttpSession(isRemoteUISession(request), sender);
        message.setSession(session);
        this.app.getUI().connectHttp(session);
        try {
            if (message instanceof CommandMessage) {
                final CommandResponseMessage response = new CommandResponseMessage();
                response.setResults(this.cliExecutor.runAll(((CommandMessage) message).getCommand()));
                sender.sendMessage(response);
            } else {
                new MessageReceiverProxy(this.app.getUI()).receiveMessage(message);
            }
            final JsonObject body = new JsonObject();
            for (IHttpMessage response : sender.getResponse()) {
                body.add(response.getClass().getSimpleName(), new JsonParser().parse(response.toJson()));
            }
            return new HttpResponse(body.toString());
        } catch (HttpHandlerException e) {
            throw e;
        } catch (Exception e) {
            throw new HttpHandlerException("Unable to handle " + message.getClass().getSimpleName(), e);
        } finally {
            this.app.getUI().disconnectHttp(session);
        }
    }

    private IMessage readMessage(HttpServletRequest request) throws HttpHandlerException {
        final String name = getHandlerPath(request.getPathInfo());
        final Class<?> type;
        try {
            type = Class.forName(IHttpMessage.class.getPackage().getName() + "." + name);
        } catch (ClassNotFoundException e) {
            throw new BadRequestException("Unknown message " + name, e);
        }
        if (!IHttpMessage.class.isAssignableFrom(type) || !IMessage.class.isAssignableFrom(type)) {
            throw new BadRequestException("Not an HTTP message: " + name);
        }
        try {
            final String json = convertStreamToString(request.getInputStream());
            final Object message = LangUtils.hasValue(json) ? new RestJsonBuilder().create().fromJson(json, type) : type.newInstance();
            return (IMessage) message;
        } catch (JsonParseException e) {
            throw new BadRequestException("Unable to parse " + name, e);
        } catch (IOException | ReflectiveOperationException e) {
            throw new HttpHandlerException("Unable to read " + name, e);
        }
    }
}
