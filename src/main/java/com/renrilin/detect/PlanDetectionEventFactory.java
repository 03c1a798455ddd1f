/*
 * Builds an encrypted plan event from a DetectionEvent for the device's security plan. The build
 * method first reads the plan uid and archive spec from the context provider, then the device
 * guid, the user uid and a newly allocated event uid. When an external payload is requested, the
 * file writer saves the event to disk, and that file is described under a path derived from the
 * event uid. The event's internal JSON is then checksummed as plain UTF-8 bytes, encrypted with
 * the plan's cipher pair and packed into a PlanDetectionEvent, wrapped together with the optional
 * external payload info. Each failure the method checks for is logged and returned as null rather
 * than thrown.
 */
package com.renrilin.detect;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.PlanDataCryptoUtil;
import com.renrilin.backup.manifest.BaseArchiveHashStrategyHandler;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.plan.planevent.PlanEventExternalPayloadInfo;
import com.renrilin.plan.planevent.PlanEventPayloadWrapper;
import com.renrilin.security.SecurityPlanEventPathCalculator;
import com.renrilin.security.detect.PlanDetectionEvent;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Utf8;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * This class is used to create PlanDetectionEvent s used to describe some sort of security related
 * detection. The internal payload is encrypted with the security plan's PlanArchiveSpec.
 */
public class PlanDetectionEventFactory {
    private static final Logger log = LoggerFactory.getLogger(PlanDetectionEventFactory.class);

    /**
     * Called only when build is asked for an external payload; the file it returns becomes that
     * payload's source file, and its size is recorded on the event.
     */
    private final PlanDetectionEventFileWriter externalPayloadWriter;
    /**
     * Supplies the plan, device, user and event identifiers that build reads on every call.
     */
    private final IDetectionContextProvider contextProvider;

    public PlanDetectionEventFactory(IDetectionContextProvider contextProvider,
        PlanDetectionEventFileWriter externalPayloadWriter) {
        // Null arguments fail here with a NullPointerException instead of surfacing later inside
        // build.
        Preconditions.checkNotNull(contextProvider);
        Preconditions.checkNotNull(externalPayloadWriter);

        this.contextProvider = contextProvider;
        this.externalPayloadWriter = externalPayloadWriter;
    }

    /**
     * Returns null in these cases: the security plan uid or archive spec is unavailable, the
     * external file could not be written, or checksumming, encryption or event construction fails.
     * Callers must check for null.
     */
    public PlanEventPayloadWrapper build(DetectionEvent detectionEvent, boolean requiresExternalPayload) {
        Optional<PlanUid> planUid = contextProvider.getMySecurityPlanUid();
        if (!planUid.isPresent()) {
            log.warn("Could not get security planUid!");
            return null;
        }

        PlanArchiveSpec planArchiveSpec;
        try {
            planArchiveSpec = contextProvider.getMySecurityPlanArchiveSpec();
        } catch (InvalidPlanArchiveSpecException e) {
            log.warn("Failed to get plan archive spec for security tools. message={}", e.getMessage());
            return null;
        }

        // These reads happen only after both plan lookups have succeeded, so a call that returns
        // early draws no event uid from the provider.
        ComputerGuid deviceGuid = contextProvider.getMyDeviceGuid();
        String userUid = contextProvider.getMyUserUid();
        EventUid eventUid = contextProvider.getNextEventUid();

        log.debug("building payloadWrapper for eventType={}, requiresExternalPayload={}",
            detectionEvent.getEventType(), requiresExternalPayload);

        Optional<PlanEventExternalPayloadInfo> externalPayloadInfo;
        FileId externalPayloadFileId;
        Long externalPayloadNumBytes;

        // With no external payload, the file id and byte count stay null, so the built event
        // carries no reference to external data.
        if (!requiresExternalPayload) {
            externalPayloadInfo = Optional.absent();
            externalPayloadFileId = null;
            externalPayloadNumBytes = null;
        } else {
            // There is some data that will go into the external payload that the consumer of this class has to provide.
            File externalPayloadFile = externalPayloadWriter.write(detectionEvent);

            if (externalPayloadFile == null) {
                log.warn("Batch requires an external payload, but none was provided. detectionEvent={}", detectionEvent);
                return null;
            }

            // The event path comes from the event uid, so the payload's file id and parent file id
            // are both tied to this one event.
            String eventPath = SecurityPlanEventPathCalculator.calculateEventPath(eventUid);
            externalPayloadFileId = FileId.getFileId(planUid.get(), eventPath);
            // Length is read after the writer has finished, so it is the size of the JSON as
            // stored on disk.
            externalPayloadNumBytes = externalPayloadFile.length();

            FileId externalPayloadParentFileId = FileId.getParentFileId(planUid.get(), eventPath);

            externalPayloadInfo = Optional.of(
                // The same eventUid is used for the PlanEvent created below, so
                // it will refer to the External Payload data saved out.
                new PlanEventExternalPayloadInfo.Builder()
                    .withDeviceGuid(deviceGuid)
                    .withEventPath(eventPath)
                    .withEventUid(eventUid)
                    .withFileId(externalPayloadFileId)
                    .withFileType(FileType.FILE)
                    .withParentFileId(externalPayloadParentFileId)
                    .withPlanUid(planUid.get())
                    .withSourceFile(externalPayloadFile)
                    .withUserUid(userUid)
                    .build());
        }

        // The internal payload is serialized separately from the external file, which the writer
        // produces with DetectionEventJSONAdapter.toJson instead.
        String unencryptedInternalPayload = DetectionEventJSONAdapter.toJsonInternal(detectionEvent);

        // The cipher code is stored on the event next to the ciphertext, so the event records
        // which cipher encrypted its payload.
        BackupCiphers.CipherCode encryptionCipherCode = planArchiveSpec.getCipherCode();

        // The checksum covers the unencrypted UTF-8 bytes, not the ciphertext, and uses the plan's
        // ciphers and hash strategy.
        MD5Value unencryptedInternalPayloadChecksum;
        try {
            unencryptedInternalPayloadChecksum = BaseArchiveHashStrategyHandler.generateSrcBlockChecksum(
                ByteBuffer.wrap(Utf8.getBytes(unencryptedInternalPayload)),
                planArchiveSpec.getBackupCiphers(),
                planArchiveSpec.getArchiveHashStrategy());
        } catch (CryptoException e) {
            log.warn("Failed to calculate internal payload checksum for detectionEvent={}", detectionEvent, e);
            return null;
        }

        byte[] encryptedInternalPayload;
        try {
            encryptedInternalPayload = PlanDataCryptoUtil.encryptData(
                unencryptedInternalPayload,
                planArchiveSpec.getCipherPair());
        } catch (CryptoException e) {
            log.warn("Failed to encrypt internal payload for detectionEvent={}", detectionEvent, e);
            return null;
        }

        // The detection timestamp is taken as milliseconds since the epoch, as the Date(long)
        // constructor expects.
        Date eventTs = new Date(detectionEvent.getTimestamp());
        IPlanEvent detectionPlanEvent;
        // Any exception thrown while building the event or the wrapper is logged and turned into
        // null, like the earlier failures.
        try {
            detectionPlanEvent = new PlanDetectionEvent.Builder()
                .deviceGuid(deviceGuid.asPrimitive())
                .encryptedInternalPayload(encryptedInternalPayload)
                .encryptionCipherCode(encryptionCipherCode)
                .unencryptedInternalPayloadChecksum(unencryptedInternalPayloadChecksum)
                .eventType(detectionEvent.getEventType().getPlanEventType())
                .eventUid(eventUid.asPrimitive())
                .eventTs(eventTs)
                .planUid(planUid.get().asPrimitive())
                .userUid(userUid)
                .externalPayloadId(externalPayloadFileId)
                .externalPayloadNumBytes(externalPayloadNumBytes)
                .build();

            return new PlanEventPayloadWrapper(detectionPlanEvent, externalPayloadInfo);
        } catch (Exception e) {
            log.warn("Failed to create a PlanEvent from detectionEvent={}", detectionEvent, e);
            return null;
        }
    }
}
