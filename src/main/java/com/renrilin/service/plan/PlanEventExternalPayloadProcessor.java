package com.renrilin.service.plan;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.plan.planevent.IPlanEventExternalPayloadProcessor;
import com.renrilin.plan.planevent.PlanDestinationEventTodoSet;
import com.renrilin.plan.planevent.PlanEventExternalPayload;
import com.renrilin.plan.planevent.PlanEventExternalPayloadInfo;
import com.renrilin.plan.planevent.PlanEventPayloadWrapper;
import com.renrilin.shareplan.planevent.IPlanFileEvent;
import com.renrilin.shareplan.planevent.PlanEventIdGenerator;
import com.renrilin.shareplan.planevent.PlanEventType;
import com.renrilin.shareplan.planevent.PlanFileEvent;
import com.renrilin.shareplan.planevent.coordination.ISharePlanTimeProvider;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Utf8;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Automatically creates any necessary parent PlanEvents (add to the PlanDestinationEventTodoSet), before creating the
 * PlanEventExternalPayload.
 * 
 */
public class PlanEventExternalPayloadProcessor implements IPlanEventExternalPayloadProcessor {

    private static final Logger log = LoggerFactory.getLogger(PlanEventExternalPayloadProcessor.class);

    private final PlanUid planUid;
    private final DestinationGuid destinationGuid;
    private final IPlanArchiveSpecProvider specProvider;
    private final ISharePlanTimeProvider spTime;
    /**
     * Supplies event uids for the directory events this class creates itself.
     */
    private final PlanEventIdGenerator planEventIdGenerator;
    /**
     * File holding the serialized parent id set; delete removes this same path.
     */
    private final String storagePath;
    /**
     * Ids of parent directories already queued or loaded from storage; every access except
     * toString takes this set's lock.
     */
    private final Set<FileId> parentFileIds = new HashSet<FileId>();

    /**
     * Not set by the constructor; stays null until setPlanDestinationEventTodoSet is called, and
     * preProcess requires it.
     */
    private PlanDestinationEventTodoSet todoSet;

    public PlanEventExternalPayloadProcessor(
            PlanUid planUid,
            DestinationGuid destinationGuid,
            IPlanArchiveSpecProvider specProvider,
            ISharePlanTimeProvider spTime,
            PlanEventIdGenerator planEventIdGenerator,
            String storagePath) {
        super();

        Preconditions.checkNotNull(planUid);
        Preconditions.checkNotNull(destinationGuid);
        Preconditions.checkNotNull(specProvider);
        Preconditions.checkNotNull(spTime);
        Preconditions.checkNotNull(planEventIdGenerator);
        Preconditions.checkNotNull(storagePath);

        this.planUid = planUid;
        this.destinationGuid = destinationGuid;
        this.specProvider = specProvider;
        this.spTime = spTime;
        this.planEventIdGenerator = planEventIdGenerator;
        this.storagePath = storagePath;
    }

    @Override
    public void setPlanDestinationEventTodoSet(PlanDestinationEventTodoSet todoSet) {
        this.todoSet = todoSet;
    }

    @VisibleForTesting
    public String getStoragePath() {
        return this.storagePath;
    }

    @Override
    public void open() {
        // Restores ids from earlier runs so that parents already queued are not queued again.
        loadParentFileIds();
    }

    @Override
    public void close() {
        // Writes the set once more; each addition has already been written, so this repeats the
        // most recent store.
        storeParentFileIds();
    }

    @Override
    public void delete() {
        // Removes only the stored file, not the in-memory set, so a later add or close writes the
        // file again.
        FileUtility.deleteAll(new File(this.storagePath));
    }

    @Override
    public void preProcess(PlanEventExternalPayloadInfo eventPayloadInfo) throws Exception {
        Preconditions.checkNotNull(todoSet);
        Preconditions.checkArgument(planUid.equals(eventPayloadInfo.getPlanUid()));

        addParentIfNecessary(eventPayloadInfo);
    }

    @Override
    public PlanEventExternalPayload process(PlanEventExternalPayloadInfo info) throws Exception {
        Preconditions.checkArgument(planUid.equals(info.getPlanUid()));

        return buildExternalPayload(info);
    }

    /**
     * Queues only the direct parent of this event; the queued parent's payload info names that
     * parent's own parent id in turn.
     */
    private void addParentIfNecessary(PlanEventExternalPayloadInfo eventPayloadInfo) throws Exception {
        FileId parentFileId = eventPayloadInfo.getParentFileId();

        // The parent is the plan root.
        if (FileId.isPlanRoot(parentFileId, planUid)) {
            return;
        }

        // We've already created this directory.
        if (containsParentFileId(parentFileId)) {
            return;
        }

        createParent(
                eventPayloadInfo.getEventPath(),
                parentFileId,
                eventPayloadInfo.getUserUid(),
                eventPayloadInfo.getDeviceGuid());
    }

    /**
     * The event path's parent directory becomes the new directory event. For example, eventPath
     * a/b/c.txt gives grandparentPath a/b, whose id must equal the event's parent id, and a/b's
     * parent a supplies the new event's parent id. For a/c.txt, the directory a has no parent, so
     * the plan root id is used.
     */
    private void createParent(String eventPath, FileId expGrandparentFileId, String userUid, ComputerGuid deviceGuid) throws Exception {
        Path grandparentPath = Paths.get(eventPath).getParent();

        String parentPath = grandparentPath.toString();
        // The safe form of the path is what gets logged, encrypted and stored, while file ids are
        // computed from the unmodified Path.
        parentPath = com.renrilin.io.path.Path.getSafePath(parentPath);

        FileId parentFileId = FileId.getFileId(planUid, grandparentPath);
        // Checks that the id derived from the path matches the parent id the caller supplied; a
        // mismatch throws IllegalArgumentException before anything is queued.
        Preconditions.checkArgument(parentFileId.equals(expGrandparentFileId));

        log.debug("Create parent. eventPath={}, fileId={}, {}", parentPath, parentFileId, this);

        Path greatGrandparentPath = grandparentPath.getParent();
        FileId greatGrandparentFileId = null;
        if (greatGrandparentPath != null) {
            greatGrandparentFileId = FileId.getFileId(planUid, greatGrandparentPath);
        }
        else {
            greatGrandparentFileId = FileId.getFileIdRoot(planUid);
        }

        IPlanFileEvent parentPlanFileEvent = buildPlanFileEvent(parentPath, parentFileId, userUid, deviceGuid);
        PlanEventExternalPayloadInfo parentPayloadInfo = buildPayloadInfo(
                parentPlanFileEvent.getEventUid(),
                parentPath,
                parentFileId,
                greatGrandparentFileId,
                userUid,
                deviceGuid);

        // The directory's file event and its payload info are queued together, with the info
        // wrapped in Optional.of.
        todoSet.addEvents(new PlanEventPayloadWrapper(
                parentPlanFileEvent,
                Optional.of(parentPayloadInfo)));

        // Recorded only after queueing succeeds, so if any step above throws, the id stays absent
        // and the next event under that folder tries again.
        addParentFileId(parentFileId);
    }

    /**
     * Builds the directory-created event with zero bytes, version 0 and no metadata; the event
     * time and last-modified time share a single reading of the shared-plan clock.
     */
    private IPlanFileEvent buildPlanFileEvent(String parentEventPath, FileId parentFileId, String userUid, ComputerGuid deviceGuid) throws Exception {
        PlanFileEvent.Builder builder = new PlanFileEvent.Builder();

        Date now = spTime.currentTime();

        builder.planUid(planUid.asPrimitive());
        builder.eventUid(planEventIdGenerator.nextId());
        builder.eventType(PlanEventType.FILE_CREATED);
        builder.userUid(userUid);
        builder.deviceGuid(deviceGuid.asPrimitive());

        builder.eventTs(now);

        builder.fileId(parentFileId);
        builder.encryptedPath(getEncryptedPath(parentEventPath));
        builder.fileType(FileType.DIR);

        builder.numBytes(0L);
        builder.lastModTs(now);
        builder.version(0);
        builder.metadataAvailable(false);

        IPlanFileEvent result = builder.build();

        return result;
    }

    /**
     * Looks up the spec on every call and encrypts the UTF-8 path with the plan's cipher pair, the
     * same way PlanEventExternalPayloadBuilder encrypts event paths.
     */
    private byte[] getEncryptedPath(String eventPath) throws Exception {
        PlanArchiveSpec spec = specProvider.getPlanArchiveSpec(planUid);

        BackupCiphers backupCiphers = spec.getBackupCiphers();
        BackupCiphers.CipherCode planCipherCode = spec.getCipherCode();
        ICipherPair planCipher = backupCiphers.getCipherPair(planCipherCode);

        return planCipher.encrypt(Utf8.getBytes(eventPath));
    }

    /**
     * Sets no source file and marks the type DIR, so buildPayload's check for a non-empty FILE
     * source does not apply.
     */
    private PlanEventExternalPayloadInfo buildPayloadInfo(
            EventUid eventUid,
            String eventPath,
            FileId fileId,
            FileId parentFileId,
            String userUid,
            ComputerGuid deviceGuid) {
        PlanEventExternalPayloadInfo.Builder builder = new PlanEventExternalPayloadInfo.Builder();

        builder.withEventUid(eventUid);

        builder.withFileId(fileId);
        builder.withParentFileId(parentFileId);
        builder.withPlanUid(planUid);
        builder.withUserUid(userUid);
        builder.withDeviceGuid(deviceGuid);

        builder.withEventPath(eventPath);
        builder.withFileType(FileType.DIR);

        PlanEventExternalPayloadInfo result = builder.build();

        return result;
    }

    private PlanEventExternalPayload buildExternalPayload(PlanEventExternalPayloadInfo info) throws Exception {
        PlanArchiveSpec spec = specProvider.getPlanArchiveSpec(info.getPlanUid());
        // A null spec becomes an Exception that names the info, instead of a failure deeper inside
        // the builder.
        if (spec == null) {
            throw new Exception("PlanArchiveSpec is missing! info=" + info);
        }

        PlanEventExternalPayload result = PlanEventExternalPayloadBuilder.buildPayload(spec, info);

        return result;
    }

    @VisibleForTesting
    boolean containsParentFileId(FileId parentFileId) {
        boolean result = false;

        // The lock keeps this read from overlapping an update made by addParentFileId or
        // loadParentFileIds.
        synchronized (parentFileIds) {
            result = parentFileIds.contains(parentFileId);
        }

        return result;
    }

    @VisibleForTesting
    void addParentFileId(FileId parentFileId) {
        synchronized (parentFileIds) {
            parentFileIds.add(parentFileId);
        }

        // Rewrites the whole set on every addition, outside the lock. A write failure is only
        // logged, so the in-memory set can hold more ids than the file.
        storeParentFileIds();
    }

    @SuppressWarnings("unchecked")
    private void loadParentFileIds() {
        try {

            // No file yet means there is nothing stored, and the set is left as it is.
            if (new File(storagePath).exists() == false) {
                return; // nothing to load
            }

            byte[] data = FileUtility.readBytes(storagePath);
            // The cast assumes the file holds what storeParentFileIds wrote: a serialized Set of
            // FileId.
            Set<FileId> fileIds = (Set<FileId>) Serializer.unserialize(data);

            synchronized (parentFileIds) {
                // Clearing before adding replaces any ids gathered before open with the stored
                // ones.
                parentFileIds.clear();
                parentFileIds.addAll(fileIds);
            }

            log.debug("Parent file ids loaded. {}", this);
        }
        catch (Exception e) {
            log.warn("Exception loading parent file ids! {}", this, e);
        }
    }

    private void storeParentFileIds() {
        try {

            byte[] data = null;

            // Serializing under the lock takes a consistent snapshot; the file write happens after
            // the lock is released.
            synchronized (parentFileIds) {
                data = Serializer.serialize(parentFileIds);
            }

            FileUtility.writeBytes(storagePath, data);

            log.debug("Parent file ids stored. {}", this);
        }
        catch (Exception e) {
            log.warn("Exception storing parent file ids! {}", this, e);
        }
    }

    @Override
    public String toString() {
        return "PlanEventExternalPayloadProcessor [planUid=" + planUid + ", destinationGuid=" + destinationGuid + ", specProvider=" + specProvider + ", storagePath=" + storagePath + ", parentFileIds.size()=" + parentFileIds.size() + "]";
    }
}
