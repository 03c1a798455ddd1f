/*
 * Builds, once when the class is loaded, a read-only table that maps each message-handling
 * telemetry event class to a lambda that writes one event out as a name, then tags, then fields.
 * Each lambda casts the event to its own class and emits its name. It then adds each optional
 * property only when that property's presence check reports it set. The Error variant of each
 * event repeats its parent's properties and always adds error type and message fields at the end.
 * The static block fills a Guava builder through buildEventSerializer and freezes it into the
 * serializers field, and getSerializers hands that same map to callers through the single shared
 * INSTANCE.
 */
package com.renrilin.messaging.telemetry;

import static com.renrilin.telemetry.InfluxTelemetrySerializerImpl.buildEventSerializer;

import com.renrilin.telemetry.InfluxSerializerProvider;
import com.renrilin.telemetry.InfluxTelemetrySerializerImpl;
import com.renrilin.telemetry.TelemetryEvent;
import com.google.common.collect.ImmutableMap;

public class MessageHandlingSerializerConfig implements InfluxSerializerProvider {
    /**
     * Keyed by concrete event class, with each value being the lambda that writes that class.
     * Assigned exactly once, at the end of the static block, and never changed afterwards, so
     * every caller of getSerializers sees the same map.
     */
    private static final ImmutableMap<Class<? extends TelemetryEvent>, InfluxTelemetrySerializerImpl.EventSerializer> serializers;
    static{
        // Collects the registrations below. Guava's ImmutableMap.Builder.build rejects duplicate
        // keys, so if buildEventSerializer keys entries by the class it is given, registering one
        // class twice would make class initialization fail.
        ImmutableMap.Builder<Class<? extends TelemetryEvent>, InfluxTelemetrySerializerImpl.EventSerializer> builder = ImmutableMap.builder();
        // Each registration passes the builder, the exact event class and a lambda taking the
        // event and a consumer. The lambda only pushes values into the consumer and returns
        // nothing; what the consumer does with a name, tag or field is decided outside this class.
        buildEventSerializer(builder, MessageHandlingEvents.MessageProcessingEvent.class, (telemetryEvent, eventConsumer) -> {
            // The lambda receives the base TelemetryEvent type, so it casts to the class it was
            // registered for. Handing it an event of any other class would throw
            // ClassCastException here, before anything reaches the consumer.
            MessageHandlingEvents.MessageProcessingEvent messageProcessing = (MessageHandlingEvents.MessageProcessingEvent) telemetryEvent;
            // The name comes first in every lambda, before any tag or field. It is taken from
            // getName$$, which is separate from the name and mdeName properties that some events
            // emit as tags.
            eventConsumer.acceptName(messageProcessing.getName$$());
            // Every optional property is guarded by its own IsPresent$ check, so an unset property
            // is left out of the record instead of being written with a default. For example, an
            // event with only messageType and handleTime set produces the name, one tag and one
            // field.
            if (messageProcessing.messageTypeIsPresent$()) { eventConsumer.acceptTag("messageType", messageProcessing.getMessageType());}
            if (messageProcessing.networkLayerIsPresent$()) { eventConsumer.acceptTag("networkLayer", messageProcessing.getNetworkLayer());}
            // From here on the values go to acceptField, not acceptTag. Only messageType and
            // networkLayer are tags for this event; ids, sizes and timings are fields.
            if (messageProcessing.sourceGuidIsPresent$()) { eventConsumer.acceptField("sourceGuid", messageProcessing.getSourceGuid());}
            if (messageProcessing.localSessionIdIsPresent$()) { eventConsumer.acceptField("localSessionId", messageProcessing.getLocalSessionId());}
            if (messageProcessing.decompressionTimeIsPresent$()) { eventConsumer.acceptField("decompressionTime", messageProcessing.getDecompressionTime());}
            if (messageProcessing.sizeOnWireIsPresent$()) { eventConsumer.acceptField("sizeOnWire", messageProcessing.getSizeOnWire());}
            if (messageProcessing.fullSizeIsPresent$()) { eventConsumer.acceptField("fullSize", messageProcessing.getFullSize());}
            if (messageProcessing.enqueuedTimeIsPresent$()) { eventConsumer.acceptField("enqueuedTime", messageProcessing.getEnqueuedTime());}
            if (messageProcessing.channelMessageQueueTimeIsPresent$()) { eventConsumer.acceptField("channelMessageQueueTime", messageProcessing.getChannelMessageQueueTime());}
            if (messageProcessing.handleTimeIsPresent$()) { eventConsumer.acceptField("handleTime", messageProcessing.getHandleTime());}
            // Here mdeName is written as a field, whereas the status events further down send
            // mdeName as a tag. A query that groups by it must account for that difference.
            if (messageProcessing.mdeNameIsPresent$()) { eventConsumer.acceptField("mdeName", messageProcessing.getMdeName());}
        });
        // The Error class has its own entry, separate from its parent's, and repeats the parent's
        // property list line for line. A property added to an event therefore has to be added to
        // both lambdas, or the error records will silently lack it.
        buildEventSerializer(builder, MessageHandlingEvents.MessageProcessingEvent.Error.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.MessageProcessingEvent.Error messageProcessing = (MessageHandlingEvents.MessageProcessingEvent.Error) telemetryEvent;
            eventConsumer.acceptName(messageProcessing.getName$$());
            if (messageProcessing.messageTypeIsPresent$()) { eventConsumer.acceptTag("messageType", messageProcessing.getMessageType());}
            if (messageProcessing.networkLayerIsPresent$()) { eventConsumer.acceptTag("networkLayer", messageProcessing.getNetworkLayer());}
            if (messageProcessing.sourceGuidIsPresent$()) { eventConsumer.acceptField("sourceGuid", messageProcessing.getSourceGuid());}
            if (messageProcessing.localSessionIdIsPresent$()) { eventConsumer.acceptField("localSessionId", messageProcessing.getLocalSessionId());}
            if (messageProcessing.decompressionTimeIsPresent$()) { eventConsumer.acceptField("decompressionTime", messageProcessing.getDecompressionTime());}
            if (messageProcessing.sizeOnWireIsPresent$()) { eventConsumer.acceptField("sizeOnWire", messageProcessing.getSizeOnWire());}
            if (messageProcessing.fullSizeIsPresent$()) { eventConsumer.acceptField("fullSize", messageProcessing.getFullSize());}
            if (messageProcessing.enqueuedTimeIsPresent$()) { eventConsumer.acceptField("enqueuedTime", messageProcessing.getEnqueuedTime());}
            if (messageProcessing.channelMessageQueueTimeIsPresent$()) { eventConsumer.acceptField("channelMessageQueueTime", messageProcessing.getChannelMessageQueueTime());}
            if (messageProcessing.handleTimeIsPresent$()) { eventConsumer.acceptField("handleTime", messageProcessing.getHandleTime());}
            if (messageProcessing.mdeNameIsPresent$()) { eventConsumer.acceptField("mdeName", messageProcessing.getMdeName());}
            // The two error values have no presence check and are written on every call, after all
            // optional properties, under keys ending in $$. These keys are the same across every
            // Error lambda in this table.
            eventConsumer.acceptField("errorType$$", messageProcessing.getErrorType$$());
            eventConsumer.acceptField("errorMsg$$", messageProcessing.getErrorMsg$$());
        });
        // Request round-trip records carry requestType, responseType and result as tags. The only
        // measured value, roundTripTime, is a field.
        buildEventSerializer(builder, MessageHandlingEvents.RequestRttEvent.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.RequestRttEvent requestRtt = (MessageHandlingEvents.RequestRttEvent) telemetryEvent;
            eventConsumer.acceptName(requestRtt.getName$$());
            if (requestRtt.requestTypeIsPresent$()) { eventConsumer.acceptTag("requestType", requestRtt.getRequestType());}
            if (requestRtt.responseTypeIsPresent$()) { eventConsumer.acceptTag("responseType", requestRtt.getResponseType());}
            if (requestRtt.resultIsPresent$()) { eventConsumer.acceptTag("result", requestRtt.getResult());}
            if (requestRtt.roundTripTimeIsPresent$()) { eventConsumer.acceptField("roundTripTime", requestRtt.getRoundTripTime());}
        });
        // Error twin of the round-trip serializer: the same four optional properties, followed by
        // the unconditional errorType$$ and errorMsg$$ fields.
        buildEventSerializer(builder, MessageHandlingEvents.RequestRttEvent.Error.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.RequestRttEvent.Error requestRtt = (MessageHandlingEvents.RequestRttEvent.Error) telemetryEvent;
            eventConsumer.acceptName(requestRtt.getName$$());
            if (requestRtt.requestTypeIsPresent$()) { eventConsumer.acceptTag("requestType", requestRtt.getRequestType());}
            if (requestRtt.responseTypeIsPresent$()) { eventConsumer.acceptTag("responseType", requestRtt.getResponseType());}
            if (requestRtt.resultIsPresent$()) { eventConsumer.acceptTag("result", requestRtt.getResult());}
            if (requestRtt.roundTripTimeIsPresent$()) { eventConsumer.acceptField("roundTripTime", requestRtt.getRoundTripTime());}
            eventConsumer.acceptField("errorType$$", requestRtt.getErrorType$$());
            eventConsumer.acceptField("errorMsg$$", requestRtt.getErrorMsg$$());
        });
        // Tags the record with agentName and messageType. Its timing field is named enqueueTime, a
        // different key from the enqueuedTime that the message processing lambda writes, so the
        // two do not land under one name.
        buildEventSerializer(builder, MessageHandlingEvents.QueuedAgentHandlingEvent.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.QueuedAgentHandlingEvent queuedAgentHandling = (MessageHandlingEvents.QueuedAgentHandlingEvent) telemetryEvent;
            eventConsumer.acceptName(queuedAgentHandling.getName$$());
            if (queuedAgentHandling.agentNameIsPresent$()) { eventConsumer.acceptTag("agentName", queuedAgentHandling.getAgentName());}
            if (queuedAgentHandling.messageTypeIsPresent$()) { eventConsumer.acceptTag("messageType", queuedAgentHandling.getMessageType());}
            if (queuedAgentHandling.handleTimeIsPresent$()) { eventConsumer.acceptField("handleTime", queuedAgentHandling.getHandleTime());}
            if (queuedAgentHandling.enqueueTimeIsPresent$()) { eventConsumer.acceptField("enqueueTime", queuedAgentHandling.getEnqueueTime());}
        });
        // Error twin of the queued-agent handling serializer: both tags, both optional timing
        // fields, then the two error fields.
        buildEventSerializer(builder, MessageHandlingEvents.QueuedAgentHandlingEvent.Error.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.QueuedAgentHandlingEvent.Error queuedAgentHandling = (MessageHandlingEvents.QueuedAgentHandlingEvent.Error) telemetryEvent;
            eventConsumer.acceptName(queuedAgentHandling.getName$$());
            if (queuedAgentHandling.agentNameIsPresent$()) { eventConsumer.acceptTag("agentName", queuedAgentHandling.getAgentName());}
            if (queuedAgentHandling.messageTypeIsPresent$()) { eventConsumer.acceptTag("messageType", queuedAgentHandling.getMessageType());}
            if (queuedAgentHandling.handleTimeIsPresent$()) { eventConsumer.acceptField("handleTime", queuedAgentHandling.getHandleTime());}
            if (queuedAgentHandling.enqueueTimeIsPresent$()) { eventConsumer.acceptField("enqueueTime", queuedAgentHandling.getEnqueueTime());}
            eventConsumer.acceptField("errorType$$", queuedAgentHandling.getErrorType$$());
            eventConsumer.acceptField("errorMsg$$", queuedAgentHandling.getErrorMsg$$());
        });
        // The dropped-agent event has no measured values, so a non-error record carries at most
        // the name and the agentName and messageType tags, with no fields at all.
        buildEventSerializer(builder, MessageHandlingEvents.QueuedAgentDroppedEvent.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.QueuedAgentDroppedEvent queuedAgentDropped = (MessageHandlingEvents.QueuedAgentDroppedEvent) telemetryEvent;
            eventConsumer.acceptName(queuedAgentDropped.getName$$());
            if (queuedAgentDropped.agentNameIsPresent$()) { eventConsumer.acceptTag("agentName", queuedAgentDropped.getAgentName());}
            if (queuedAgentDropped.messageTypeIsPresent$()) { eventConsumer.acceptTag("messageType", queuedAgentDropped.getMessageType());}
        });
        // Unlike its parent, this Error record always has fields, because the two error values are
        // written whether or not either tag is present.
        buildEventSerializer(builder, MessageHandlingEvents.QueuedAgentDroppedEvent.Error.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.QueuedAgentDroppedEvent.Error queuedAgentDropped = (MessageHandlingEvents.QueuedAgentDroppedEvent.Error) telemetryEvent;
            eventConsumer.acceptName(queuedAgentDropped.getName$$());
            if (queuedAgentDropped.agentNameIsPresent$()) { eventConsumer.acceptTag("agentName", queuedAgentDropped.getAgentName());}
            if (queuedAgentDropped.messageTypeIsPresent$()) { eventConsumer.acceptTag("messageType", queuedAgentDropped.getMessageType());}
            eventConsumer.acceptField("errorType$$", queuedAgentDropped.getErrorType$$());
            eventConsumer.acceptField("errorMsg$$", queuedAgentDropped.getErrorMsg$$());
        });
        // Here name is a tag read from getName, distinct from the record name set just before from
        // getName$$. The three task counters are written as fields.
        buildEventSerializer(builder, MessageHandlingEvents.MdeGroupStatusEvent.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.MdeGroupStatusEvent mdeGroupStatus = (MessageHandlingEvents.MdeGroupStatusEvent) telemetryEvent;
            eventConsumer.acceptName(mdeGroupStatus.getName$$());
            if (mdeGroupStatus.nameIsPresent$()) { eventConsumer.acceptTag("name", mdeGroupStatus.getName());}
            if (mdeGroupStatus.mdeNameIsPresent$()) { eventConsumer.acceptTag("mdeName", mdeGroupStatus.getMdeName());}
            if (mdeGroupStatus.submittedTasksIsPresent$()) { eventConsumer.acceptField("submittedTasks", mdeGroupStatus.getSubmittedTasks());}
            if (mdeGroupStatus.pendingTasksIsPresent$()) { eventConsumer.acceptField("pendingTasks", mdeGroupStatus.getPendingTasks());}
            if (mdeGroupStatus.limitIsPresent$()) { eventConsumer.acceptField("limit", mdeGroupStatus.getLimit());}
        });
        // Error twin of the group-status serializer: the same two tags and three counters,
        // followed by the error fields.
        buildEventSerializer(builder, MessageHandlingEvents.MdeGroupStatusEvent.Error.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.MdeGroupStatusEvent.Error mdeGroupStatus = (MessageHandlingEvents.MdeGroupStatusEvent.Error) telemetryEvent;
            eventConsumer.acceptName(mdeGroupStatus.getName$$());
            if (mdeGroupStatus.nameIsPresent$()) { eventConsumer.acceptTag("name", mdeGroupStatus.getName());}
            if (mdeGroupStatus.mdeNameIsPresent$()) { eventConsumer.acceptTag("mdeName", mdeGroupStatus.getMdeName());}
            if (mdeGroupStatus.submittedTasksIsPresent$()) { eventConsumer.acceptField("submittedTasks", mdeGroupStatus.getSubmittedTasks());}
            if (mdeGroupStatus.pendingTasksIsPresent$()) { eventConsumer.acceptField("pendingTasks", mdeGroupStatus.getPendingTasks());}
            if (mdeGroupStatus.limitIsPresent$()) { eventConsumer.acceptField("limit", mdeGroupStatus.getLimit());}
            eventConsumer.acceptField("errorType$$", mdeGroupStatus.getErrorType$$());
            eventConsumer.acceptField("errorMsg$$", mdeGroupStatus.getErrorMsg$$());
        });
        // Queue status sends mdeName as its only tag. The six statistics follow as fields in a
        // fixed order: average, min and max message count, then average, min and max data size.
        buildEventSerializer(builder, MessageHandlingEvents.MdeMessageQueueStatusEvent.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.MdeMessageQueueStatusEvent mdeMessageQueueStatus = (MessageHandlingEvents.MdeMessageQueueStatusEvent) telemetryEvent;
            eventConsumer.acceptName(mdeMessageQueueStatus.getName$$());
            if (mdeMessageQueueStatus.mdeNameIsPresent$()) { eventConsumer.acceptTag("mdeName", mdeMessageQueueStatus.getMdeName());}
            if (mdeMessageQueueStatus.avgMsgCountIsPresent$()) { eventConsumer.acceptField("avgMsgCount", mdeMessageQueueStatus.getAvgMsgCount());}
            if (mdeMessageQueueStatus.minMsgCountIsPresent$()) { eventConsumer.acceptField("minMsgCount", mdeMessageQueueStatus.getMinMsgCount());}
            if (mdeMessageQueueStatus.maxMsgCountIsPresent$()) { eventConsumer.acceptField("maxMsgCount", mdeMessageQueueStatus.getMaxMsgCount());}
            if (mdeMessageQueueStatus.avgDataSizeIsPresent$()) { eventConsumer.acceptField("avgDataSize", mdeMessageQueueStatus.getAvgDataSize());}
            if (mdeMessageQueueStatus.minDataSizeIsPresent$()) { eventConsumer.acceptField("minDataSize", mdeMessageQueueStatus.getMinDataSize());}
            if (mdeMessageQueueStatus.maxDataSizeIsPresent$()) { eventConsumer.acceptField("maxDataSize", mdeMessageQueueStatus.getMaxDataSize());}
        });
        // Error twin of the queue-status serializer. The six statistics are each still guarded by
        // their own presence check before the error fields are appended.
        buildEventSerializer(builder, MessageHandlingEvents.MdeMessageQueueStatusEvent.Error.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.MdeMessageQueueStatusEvent.Error mdeMessageQueueStatus = (MessageHandlingEvents.MdeMessageQueueStatusEvent.Error) telemetryEvent;
            eventConsumer.acceptName(mdeMessageQueueStatus.getName$$());
            if (mdeMessageQueueStatus.mdeNameIsPresent$()) { eventConsumer.acceptTag("mdeName", mdeMessageQueueStatus.getMdeName());}
            if (mdeMessageQueueStatus.avgMsgCountIsPresent$()) { eventConsumer.acceptField("avgMsgCount", mdeMessageQueueStatus.getAvgMsgCount());}
            if (mdeMessageQueueStatus.minMsgCountIsPresent$()) { eventConsumer.acceptField("minMsgCount", mdeMessageQueueStatus.getMinMsgCount());}
            if (mdeMessageQueueStatus.maxMsgCountIsPresent$()) { eventConsumer.acceptField("maxMsgCount", mdeMessageQueueStatus.getMaxMsgCount());}
            if (mdeMessageQueueStatus.avgDataSizeIsPresent$()) { eventConsumer.acceptField("avgDataSize", mdeMessageQueueStatus.getAvgDataSize());}
            if (mdeMessageQueueStatus.minDataSizeIsPresent$()) { eventConsumer.acceptField("minDataSize", mdeMessageQueueStatus.getMinDataSize());}
            if (mdeMessageQueueStatus.maxDataSizeIsPresent$()) { eventConsumer.acceptField("maxDataSize", mdeMessageQueueStatus.getMaxDataSize());}
            eventConsumer.acceptField("errorType$$", mdeMessageQueueStatus.getErrorType$$());
            eventConsumer.acceptField("errorMsg$$", mdeMessageQueueStatus.getErrorMsg$$());
        });
        // Executor status tags by name and mdeName and reports thread counts and queue size as
        // fields. maxThreads, currentThreads and activeThreads each have their own presence check,
        // so any subset of them may appear.
        buildEventSerializer(builder, MessageHandlingEvents.MdeWorkExecutorStatusEvent.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.MdeWorkExecutorStatusEvent mdeWorkExecutorStatus = (MessageHandlingEvents.MdeWorkExecutorStatusEvent) telemetryEvent;
            eventConsumer.acceptName(mdeWorkExecutorStatus.getName$$());
            if (mdeWorkExecutorStatus.nameIsPresent$()) { eventConsumer.acceptTag("name", mdeWorkExecutorStatus.getName());}
            if (mdeWorkExecutorStatus.mdeNameIsPresent$()) { eventConsumer.acceptTag("mdeName", mdeWorkExecutorStatus.getMdeName());}
            if (mdeWorkExecutorStatus.maxThreadsIsPresent$()) { eventConsumer.acceptField("maxThreads", mdeWorkExecutorStatus.getMaxThreads());}
            if (mdeWorkExecutorStatus.currentThreadsIsPresent$()) { eventConsumer.acceptField("currentThreads", mdeWorkExecutorStatus.getCurrentThreads());}
            if (mdeWorkExecutorStatus.activeThreadsIsPresent$()) { eventConsumer.acceptField("activeThreads", mdeWorkExecutorStatus.getActiveThreads());}
            if (mdeWorkExecutorStatus.executorQueueSizeIsPresent$()) { eventConsumer.acceptField("executorQueueSize", mdeWorkExecutorStatus.getExecutorQueueSize());}
        });
        // Error twin of the executor-status serializer: identical tags and thread fields, then
        // errorType$$ and errorMsg$$.
        buildEventSerializer(builder, MessageHandlingEvents.MdeWorkExecutorStatusEvent.Error.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.MdeWorkExecutorStatusEvent.Error mdeWorkExecutorStatus = (MessageHandlingEvents.MdeWorkExecutorStatusEvent.Error) telemetryEvent;
            eventConsumer.acceptName(mdeWorkExecutorStatus.getName$$());
            if (mdeWorkExecutorStatus.nameIsPresent$()) { eventConsumer.acceptTag("name", mdeWorkExecutorStatus.getName());}
            if (mdeWorkExecutorStatus.mdeNameIsPresent$()) { eventConsumer.acceptTag("mdeName", mdeWorkExecutorStatus.getMdeName());}
            if (mdeWorkExecutorStatus.maxThreadsIsPresent$()) { eventConsumer.acceptField("maxThreads", mdeWorkExecutorStatus.getMaxThreads());}
            if (mdeWorkExecutorStatus.currentThreadsIsPresent$()) { eventConsumer.acceptField("currentThreads", mdeWorkExecutorStatus.getCurrentThreads());}
            if (mdeWorkExecutorStatus.activeThreadsIsPresent$()) { eventConsumer.acceptField("activeThreads", mdeWorkExecutorStatus.getActiveThreads());}
            if (mdeWorkExecutorStatus.executorQueueSizeIsPresent$()) { eventConsumer.acceptField("executorQueueSize", mdeWorkExecutorStatus.getExecutorQueueSize());}
            eventConsumer.acceptField("errorType$$", mdeWorkExecutorStatus.getErrorType$$());
            eventConsumer.acceptField("errorMsg$$", mdeWorkExecutorStatus.getErrorMsg$$());
        });
        // General status uses mdeName as its only tag. mainThreadRunning, the three round-time
        // statistics and numMessageQueues are each written as a field when present.
        buildEventSerializer(builder, MessageHandlingEvents.MdeGeneralStatusEvent.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.MdeGeneralStatusEvent mdeGeneralStatus = (MessageHandlingEvents.MdeGeneralStatusEvent) telemetryEvent;
            eventConsumer.acceptName(mdeGeneralStatus.getName$$());
            if (mdeGeneralStatus.mdeNameIsPresent$()) { eventConsumer.acceptTag("mdeName", mdeGeneralStatus.getMdeName());}
            if (mdeGeneralStatus.mainThreadRunningIsPresent$()) { eventConsumer.acceptField("mainThreadRunning", mdeGeneralStatus.getMainThreadRunning());}
            if (mdeGeneralStatus.avgRoundTimeIsPresent$()) { eventConsumer.acceptField("avgRoundTime", mdeGeneralStatus.getAvgRoundTime());}
            if (mdeGeneralStatus.minRoundTimeIsPresent$()) { eventConsumer.acceptField("minRoundTime", mdeGeneralStatus.getMinRoundTime());}
            if (mdeGeneralStatus.maxRoundTimeIsPresent$()) { eventConsumer.acceptField("maxRoundTime", mdeGeneralStatus.getMaxRoundTime());}
            if (mdeGeneralStatus.numMessageQueuesIsPresent$()) { eventConsumer.acceptField("numMessageQueues", mdeGeneralStatus.getNumMessageQueues());}
        });
        // Error twin of the general-status serializer, the last registration. Whatever
        // buildEventSerializer added for all of the entries becomes fixed when the builder is
        // built.
        buildEventSerializer(builder, MessageHandlingEvents.MdeGeneralStatusEvent.Error.class, (telemetryEvent, eventConsumer) -> {
            MessageHandlingEvents.MdeGeneralStatusEvent.Error mdeGeneralStatus = (MessageHandlingEvents.MdeGeneralStatusEvent.Error) telemetryEvent;
            eventConsumer.acceptName(mdeGeneralStatus.getName$$());
            if (mdeGeneralStatus.mdeNameIsPresent$()) { eventConsumer.acceptTag("mdeName", mdeGeneralStatus.getMdeName());}
            if (mdeGeneralStatus.mainThreadRunningIsPresent$()) { eventConsumer.acceptField("mainThreadRunning", mdeGeneralStatus.getMainThreadRunning());}
            if (mdeGeneralStatus.avgRoundTimeIsPresent$()) { eventConsumer.acceptField("avgRoundTime", mdeGeneralStatus.getAvgRoundTime());}
            if (mdeGeneralStatus.minRoundTimeIsPresent$()) { eventConsumer.acceptField("minRoundTime", mdeGeneralStatus.getMinRoundTime());}
            if (mdeGeneralStatus.maxRoundTimeIsPresent$()) { eventConsumer.acceptField("maxRoundTime", mdeGeneralStatus.getMaxRoundTime());}
            if (mdeGeneralStatus.numMessageQueuesIsPresent$()) { eventConsumer.acceptField("numMessageQueues", mdeGeneralStatus.getNumMessageQueues());}
            eventConsumer.acceptField("errorType$$", mdeGeneralStatus.getErrorType$$());
            eventConsumer.acceptField("errorMsg$$", mdeGeneralStatus.getErrorMsg$$());
        });
        // Freezing the builder here, as the last step of the static block, means the map is
        // complete before any method or instance of this class can be reached. No registration can
        // be added later.
        serializers = builder.build();
    }

    /**
     * Implements the provider contract by returning the prebuilt map itself, so repeated calls
     * cost nothing and always return the same object.
     */
    @Override
    public ImmutableMap<Class<? extends TelemetryEvent>, InfluxTelemetrySerializerImpl.EventSerializer> getSerializers() {
        return serializers;
    }

    /**
     * Declared after the static block, and Java runs static initializers in textual order, so
     * serializers is already assigned when this instance is constructed. Callers reach the table
     * through this field.
     */
    public static final MessageHandlingSerializerConfig INSTANCE = new MessageHandlingSerializerConfig();

    /**
     * Private, so INSTANCE is the only object of this class. The class holds no per-instance
     * state, because everything it serves lives in the static map.
     */
    private MessageHandlingSerializerConfig() {
        //singleton
    }

}
