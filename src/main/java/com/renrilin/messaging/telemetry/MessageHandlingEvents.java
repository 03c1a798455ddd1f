package com.renrilin.messaging.telemetry;

import com.renrilin.telemetry.TelemetryEvent;

/**
 * The telemetry events of message handling. Every value is optional: null means absent. Each event
 * has an Error variant, under the same measurement name, that adds the type and text of the error
 * it ended with.
 */
public final class MessageHandlingEvents {

    private MessageHandlingEvents() {
    }

    public static class MessageProcessingEvent implements TelemetryEvent {
        private final String messageType;
        private final String networkLayer;
        private final Long sourceGuid;
        private final Long localSessionId;
        private final Long decompressionTime;
        private final Long sizeOnWire;
        private final Long fullSize;
        private final Long enqueuedTime;
        private final Long channelMessageQueueTime;
        private final Long handleTime;
        private final String mdeName;

        public MessageProcessingEvent(String messageType, String networkLayer, Long sourceGuid, Long localSessionId, Long decompressionTime, Long sizeOnWire, Long fullSize, Long enqueuedTime, Long channelMessageQueueTime, Long handleTime, String mdeName) {
            this.messageType = messageType;
            this.networkLayer = networkLayer;
            this.sourceGuid = sourceGuid;
            this.localSessionId = localSessionId;
            this.decompressionTime = decompressionTime;
            this.sizeOnWire = sizeOnWire;
            this.fullSize = fullSize;
            this.enqueuedTime = enqueuedTime;
            this.channelMessageQueueTime = channelMessageQueueTime;
            this.handleTime = handleTime;
            this.mdeName = mdeName;
        }

        @Override
        public String getName$$() {
            return "messageProcessing";
        }

        public boolean messageTypeIsPresent$() {
            return messageType != null;
        }

        public String getMessageType() {
            return messageType;
        }

        public boolean networkLayerIsPresent$() {
            return networkLayer != null;
        }

        public String getNetworkLayer() {
            return networkLayer;
        }

        public boolean sourceGuidIsPresent$() {
            return sourceGuid != null;
        }

        public Long getSourceGuid() {
            return sourceGuid;
        }

        public boolean localSessionIdIsPresent$() {
            return localSessionId != null;
        }

        public Long getLocalSessionId() {
            return localSessionId;
        }

        public boolean decompressionTimeIsPresent$() {
            return decompressionTime != null;
        }

        public Long getDecompressionTime() {
            return decompressionTime;
        }

        public boolean sizeOnWireIsPresent$() {
            return sizeOnWire != null;
        }

        public Long getSizeOnWire() {
            return sizeOnWire;
        }

        public boolean fullSizeIsPresent$() {
            return fullSize != null;
        }

        public Long getFullSize() {
            return fullSize;
        }

        public boolean enqueuedTimeIsPresent$() {
            return enqueuedTime != null;
        }

        public Long getEnqueuedTime() {
            return enqueuedTime;
        }

        public boolean channelMessageQueueTimeIsPresent$() {
            return channelMessageQueueTime != null;
        }

        public Long getChannelMessageQueueTime() {
            return channelMessageQueueTime;
        }

        public boolean handleTimeIsPresent$() {
            return handleTime != null;
        }

        public Long getHandleTime() {
            return handleTime;
        }

        public boolean mdeNameIsPresent$() {
            return mdeName != null;
        }

        public String getMdeName() {
            return mdeName;
        }

        public static class Error extends MessageProcessingEvent {
            private final String errorType;
            private final String errorMsg;

            public Error(String messageType, String networkLayer, Long sourceGuid, Long localSessionId, Long decompressionTime, Long sizeOnWire, Long fullSize, Long enqueuedTime, Long channelMessageQueueTime, Long handleTime, String mdeName, String errorType, String errorMsg) {
                super(messageType, networkLayer, sourceGuid, localSessionId, decompressionTime, sizeOnWire, fullSize, enqueuedTime, channelMessageQueueTime, handleTime, mdeName);
                this.errorType = errorType;
                this.errorMsg = errorMsg;
            }

            public String getErrorType$$() {
                return errorType;
            }

            public String getErrorMsg$$() {
                return errorMsg;
            }
        }
    }

    public static class RequestRttEvent implements TelemetryEvent {
        private final String requestType;
        private final String responseType;
        private final String result;
        private final Long roundTripTime;

        public RequestRttEvent(String requestType, String responseType, String result, Long roundTripTime) {
            this.requestType = requestType;
            this.responseType = responseType;
            this.result = result;
            this.roundTripTime = roundTripTime;
        }

        @Override
        public String getName$$() {
            return "requestRtt";
        }

        public boolean requestTypeIsPresent$() {
            return requestType != null;
        }

        public String getRequestType() {
            return requestType;
        }

        public boolean responseTypeIsPresent$() {
            return responseType != null;
        }

        public String getResponseType() {
            return responseType;
        }

        public boolean resultIsPresent$() {
            return result != null;
        }

        public String getResult() {
            return result;
        }

        public boolean roundTripTimeIsPresent$() {
            return roundTripTime != null;
        }

        public Long getRoundTripTime() {
            return roundTripTime;
        }

        public static class Error extends RequestRttEvent {
            private final String errorType;
            private final String errorMsg;

            public Error(String requestType, String responseType, String result, Long roundTripTime, String errorType, String errorMsg) {
                super(requestType, responseType, result, roundTripTime);
                this.errorType = errorType;
                this.errorMsg = errorMsg;
            }

            public String getErrorType$$() {
                return errorType;
            }

            public String getErrorMsg$$() {
                return errorMsg;
            }
        }
    }

    public static class QueuedAgentHandlingEvent implements TelemetryEvent {
        private final String agentName;
        private final String messageType;
        private final Long handleTime;
        private final Long enqueueTime;

        public QueuedAgentHandlingEvent(String agentName, String messageType, Long handleTime, Long enqueueTime) {
            this.agentName = agentName;
            this.messageType = messageType;
            this.handleTime = handleTime;
            this.enqueueTime = enqueueTime;
        }

        @Override
        public String getName$$() {
            return "queuedAgentHandling";
        }

        public boolean agentNameIsPresent$() {
            return agentName != null;
        }

        public String getAgentName() {
            return agentName;
        }

        public boolean messageTypeIsPresent$() {
            return messageType != null;
        }

        public String getMessageType() {
            return messageType;
        }

        public boolean handleTimeIsPresent$() {
            return handleTime != null;
        }

        public Long getHandleTime() {
            return handleTime;
        }

        public boolean enqueueTimeIsPresent$() {
            return enqueueTime != null;
        }

        public Long getEnqueueTime() {
            return enqueueTime;
        }

        public static class Error extends QueuedAgentHandlingEvent {
            private final String errorType;
            private final String errorMsg;

            public Error(String agentName, String messageType, Long handleTime, Long enqueueTime, String errorType, String errorMsg) {
                super(agentName, messageType, handleTime, enqueueTime);
                this.errorType = errorType;
                this.errorMsg = errorMsg;
            }

            public String getErrorType$$() {
                return errorType;
            }

            public String getErrorMsg$$() {
                return errorMsg;
            }
        }
    }

    public static class QueuedAgentDroppedEvent implements TelemetryEvent {
        private final String agentName;
        private final String messageType;

        public QueuedAgentDroppedEvent(String agentName, String messageType) {
            this.agentName = agentName;
            this.messageType = messageType;
        }

        @Override
        public String getName$$() {
            return "queuedAgentDropped";
        }

        public boolean agentNameIsPresent$() {
            return agentName != null;
        }

        public String getAgentName() {
            return agentName;
        }

        public boolean messageTypeIsPresent$() {
            return messageType != null;
        }

        public String getMessageType() {
            return messageType;
        }

        public static class Error extends QueuedAgentDroppedEvent {
            private final String errorType;
            private final String errorMsg;

            public Error(String agentName, String messageType, String errorType, String errorMsg) {
                super(agentName, messageType);
                this.errorType = errorType;
                this.errorMsg = errorMsg;
            }

            public String getErrorType$$() {
                return errorType;
            }

            public String getErrorMsg$$() {
                return errorMsg;
            }
        }
    }

    public static class MdeGroupStatusEvent implements TelemetryEvent {
        private final String name;
        private final String mdeName;
        private final Long submittedTasks;
        private final Long pendingTasks;
        private final Long limit;

        public MdeGroupStatusEvent(String name, String mdeName, Long submittedTasks, Long pendingTasks, Long limit) {
            this.name = name;
            this.mdeName = mdeName;
            this.submittedTasks = submittedTasks;
            this.pendingTasks = pendingTasks;
            this.limit = limit;
        }

        @Override
        public String getName$$() {
            return "mdeGroupStatus";
        }

        public boolean nameIsPresent$() {
            return name != null;
        }

        public String getName() {
            return name;
        }

        public boolean mdeNameIsPresent$() {
            return mdeName != null;
        }

        public String getMdeName() {
            return mdeName;
        }

        public boolean submittedTasksIsPresent$() {
            return submittedTasks != null;
        }

        public Long getSubmittedTasks() {
            return submittedTasks;
        }

        public boolean pendingTasksIsPresent$() {
            return pendingTasks != null;
        }

        public Long getPendingTasks() {
            return pendingTasks;
        }

        public boolean limitIsPresent$() {
            return limit != null;
        }

        public Long getLimit() {
            return limit;
        }

        public static class Error extends MdeGroupStatusEvent {
            private final String errorType;
            private final String errorMsg;

            public Error(String name, String mdeName, Long submittedTasks, Long pendingTasks, Long limit, String errorType, String errorMsg) {
                super(name, mdeName, submittedTasks, pendingTasks, limit);
                this.errorType = errorType;
                this.errorMsg = errorMsg;
            }

            public String getErrorType$$() {
                return errorType;
            }

            public String getErrorMsg$$() {
                return errorMsg;
            }
        }
    }

    public static class MdeMessageQueueStatusEvent implements TelemetryEvent {
        private final String mdeName;
        private final Double avgMsgCount;
        private final Long minMsgCount;
        private final Long maxMsgCount;
        private final Double avgDataSize;
        private final Long minDataSize;
        private final Long maxDataSize;

        public MdeMessageQueueStatusEvent(String mdeName, Double avgMsgCount, Long minMsgCount, Long maxMsgCount, Double avgDataSize, Long minDataSize, Long maxDataSize) {
            this.mdeName = mdeName;
            this.avgMsgCount = avgMsgCount;
            this.minMsgCount = minMsgCount;
            this.maxMsgCount = maxMsgCount;
            this.avgDataSize = avgDataSize;
            this.minDataSize = minDataSize;
            this.maxDataSize = maxDataSize;
        }

        @Override
        public String getName$$() {
            return "mdeMessageQueueStatus";
        }

        public boolean mdeNameIsPresent$() {
            return mdeName != null;
        }

        public String getMdeName() {
            return mdeName;
        }

        public boolean avgMsgCountIsPresent$() {
            return avgMsgCount != null;
        }

        public Double getAvgMsgCount() {
            return avgMsgCount;
        }

        public boolean minMsgCountIsPresent$() {
            return minMsgCount != null;
        }

        public Long getMinMsgCount() {
            return minMsgCount;
        }

        public boolean maxMsgCountIsPresent$() {
            return maxMsgCount != null;
        }

        public Long getMaxMsgCount() {
            return maxMsgCount;
        }

        public boolean avgDataSizeIsPresent$() {
            return avgDataSize != null;
        }

        public Double getAvgDataSize() {
            return avgDataSize;
        }

        public boolean minDataSizeIsPresent$() {
            return minDataSize != null;
        }

        public Long getMinDataSize() {
            return minDataSize;
        }

        public boolean maxDataSizeIsPresent$() {
            return maxDataSize != null;
        }

        public Long getMaxDataSize() {
            return maxDataSize;
        }

        public static class Error extends MdeMessageQueueStatusEvent {
            private final String errorType;
            private final String errorMsg;

            public Error(String mdeName, Double avgMsgCount, Long minMsgCount, Long maxMsgCount, Double avgDataSize, Long minDataSize, Long maxDataSize, String errorType, String errorMsg) {
                super(mdeName, avgMsgCount, minMsgCount, maxMsgCount, avgDataSize, minDataSize, maxDataSize);
                this.errorType = errorType;
                this.errorMsg = errorMsg;
            }

            public String getErrorType$$() {
                return errorType;
            }

            public String getErrorMsg$$() {
                return errorMsg;
            }
        }
    }

    public static class MdeWorkExecutorStatusEvent implements TelemetryEvent {
        private final String name;
        private final String mdeName;
        private final Integer maxThreads;
        private final Integer currentThreads;
        private final Integer activeThreads;
        private final Integer executorQueueSize;

        public MdeWorkExecutorStatusEvent(String name, String mdeName, Integer maxThreads, Integer currentThreads, Integer activeThreads, Integer executorQueueSize) {
            this.name = name;
            this.mdeName = mdeName;
            this.maxThreads = maxThreads;
            this.currentThreads = currentThreads;
            this.activeThreads = activeThreads;
            this.executorQueueSize = executorQueueSize;
        }

        @Override
        public String getName$$() {
            return "mdeWorkExecutorStatus";
        }

        public boolean nameIsPresent$() {
            return name != null;
        }

        public String getName() {
            return name;
        }

        public boolean mdeNameIsPresent$() {
            return mdeName != null;
        }

        public String getMdeName() {
            return mdeName;
        }

        public boolean maxThreadsIsPresent$() {
            return maxThreads != null;
        }

        public Integer getMaxThreads() {
            return maxThreads;
        }

        public boolean currentThreadsIsPresent$() {
            return currentThreads != null;
        }

        public Integer getCurrentThreads() {
            return currentThreads;
        }

        public boolean activeThreadsIsPresent$() {
            return activeThreads != null;
        }

        public Integer getActiveThreads() {
            return activeThreads;
        }

        public boolean executorQueueSizeIsPresent$() {
            return executorQueueSize != null;
        }

        public Integer getExecutorQueueSize() {
            return executorQueueSize;
        }

        public static class Error extends MdeWorkExecutorStatusEvent {
            private final String errorType;
            private final String errorMsg;

            public Error(String name, String mdeName, Integer maxThreads, Integer currentThreads, Integer activeThreads, Integer executorQueueSize, String errorType, String errorMsg) {
                super(name, mdeName, maxThreads, currentThreads, activeThreads, executorQueueSize);
                this.errorType = errorType;
                this.errorMsg = errorMsg;
            }

            public String getErrorType$$() {
                return errorType;
            }

            public String getErrorMsg$$() {
                return errorMsg;
            }
        }
    }

    public static class MdeGeneralStatusEvent implements TelemetryEvent {
        private final String mdeName;
        private final Boolean mainThreadRunning;
        private final Double avgRoundTime;
        private final Long minRoundTime;
        private final Long maxRoundTime;
        private final Integer numMessageQueues;

        public MdeGeneralStatusEvent(String mdeName, Boolean mainThreadRunning, Double avgRoundTime, Long minRoundTime, Long maxRoundTime, Integer numMessageQueues) {
            this.mdeName = mdeName;
            this.mainThreadRunning = mainThreadRunning;
            this.avgRoundTime = avgRoundTime;
            this.minRoundTime = minRoundTime;
            this.maxRoundTime = maxRoundTime;
            this.numMessageQueues = numMessageQueues;
        }

        @Override
        public String getName$$() {
            return "mdeGeneralStatus";
        }

        public boolean mdeNameIsPresent$() {
            return mdeName != null;
        }

        public String getMdeName() {
            return mdeName;
        }

        public boolean mainThreadRunningIsPresent$() {
            return mainThreadRunning != null;
        }

        public Boolean getMainThreadRunning() {
            return mainThreadRunning;
        }

        public boolean avgRoundTimeIsPresent$() {
            return avgRoundTime != null;
        }

        public Double getAvgRoundTime() {
            return avgRoundTime;
        }

        public boolean minRoundTimeIsPresent$() {
            return minRoundTime != null;
        }

        public Long getMinRoundTime() {
            return minRoundTime;
        }

        public boolean maxRoundTimeIsPresent$() {
            return maxRoundTime != null;
        }

        public Long getMaxRoundTime() {
            return maxRoundTime;
        }

        public boolean numMessageQueuesIsPresent$() {
            return numMessageQueues != null;
        }

        public Integer getNumMessageQueues() {
            return numMessageQueues;
        }

        public static class Error extends MdeGeneralStatusEvent {
            private final String errorType;
            private final String errorMsg;

            public Error(String mdeName, Boolean mainThreadRunning, Double avgRoundTime, Long minRoundTime, Long maxRoundTime, Integer numMessageQueues, String errorType, String errorMsg) {
                super(mdeName, mainThreadRunning, avgRoundTime, minRoundTime, maxRoundTime, numMessageQueues);
                this.errorType = errorType;
                this.errorMsg = errorMsg;
            }

            public String getErrorType$$() {
                return errorType;
            }

            public String getErrorMsg$$() {
                return errorMsg;
            }
        }
    }
}
