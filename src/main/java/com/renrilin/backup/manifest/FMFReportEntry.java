/*
 * Holds one row of an FMF report as public final fields, filled one-for-one by the constructor
 * from a FMFReportEntryBuilder. Callers chain the builder's setters and then call build, and since
 * every field is final and either primitive or String, the entry cannot change afterwards. The
 * newArchiveFormat flag decides which fields toString prints: fhPosition and fhLen for the older
 * layout, and planUid, creatorGuid and userUid otherwise.
 */
package com.renrilin.backup.manifest;

/**
 * <p>
 * Title: FMFReportEntry
 * </p>
 * <p>
 * Description: An entry record for an FMF report.
 * </p>
 */

public final class FMFReportEntry {

  public final String planUid;

  public final String fileId;

  public final String parentFileId;

  public final byte fileType;

  public final String path;

  public final int pathLength;

  public final long timestamp;

  public final long sourceLastModified;

  public final long sourceLength;

  public final String sourceChecksum;

  public final long fhPosition;

  public final long fhLen;

  public final long creatorGuid;

  public final String userUid;

  public final boolean newArchiveFormat;

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder("FMFReportEntry[");
    buffer.append("fileId = ").append(fileId);
    buffer.append(", parentFileId = ").append(parentFileId);
    buffer.append(", fileType = ").append(fileType);
    buffer.append(", path = ").append(path);
    buffer.append(", pathLength = ").append(pathLength);
    buffer.append(", timestamp = ").append(timestamp);
    buffer.append(", sourceLastModified = ").append(sourceLastModified);
    buffer.append(", sourceLength = ").append(sourceLength);
    buffer.append(", sourceChecksum = ").append(sourceChecksum);
    // The two branches never mix, so an old-format entry hides planUid, creatorGuid and userUid
    // even when they were set, and a new-format entry hides fhPosition and fhLen.
    if (!newArchiveFormat) {
      buffer.append(", fhPosition = ").append(fhPosition);
      buffer.append(", fhLen = ").append(fhLen);
    } else {
      buffer.append(", planUid = ").append(planUid);
      buffer.append(", creatorGuid = ").append(creatorGuid);
      buffer.append(", userUid = ").append(userUid);
    }
    buffer.append("]");
    return buffer.toString();
  }

  /**
   * Every builder field is copied here, so adding a field means adding it to the builder, to this
   * constructor and, if it should be printed, to toString.
   */
  FMFReportEntry(final FMFReportEntryBuilder b) {
    this.planUid = b.planUid;
    this.fileId = b.fileId;
    this.parentFileId = b.parentFileId;
    this.fileType = b.fileType;
    this.path = b.path;
    this.pathLength = b.pathLength;
    this.timestamp = b.timestamp;
    this.sourceLastModified = b.sourceLastModified;
    this.sourceLength = b.sourceLength;
    this.sourceChecksum = b.sourceChecksum;
    this.fhPosition = b.fhPosition;
    this.fhLen = b.fhLen;
    this.creatorGuid = b.creatorGuid;
    this.userUid = b.userUid;
    this.newArchiveFormat = b.newArchiveFormat;
  }

  static FMFReportEntryBuilder newBuilder() {
    return new FMFReportEntryBuilder();
  }

  public static final class FMFReportEntryBuilder {

    /**
     * planUid defaults to an empty string rather than null, so toString prints "planUid = " with
     * nothing after it when it was never set, whereas fileId, parentFileId, path, sourceChecksum
     * and userUid default to null and numbers default to 0.
     */
    private String planUid = "";

    private String fileId;

    private String parentFileId;

    private byte fileType;

    private String path;

    private int pathLength;

    private long timestamp;

    private long sourceLastModified;

    private long sourceLength;

    private String sourceChecksum;

    private long fhPosition;

    private long fhLen;

    private long creatorGuid;

    private String userUid;

    /**
     * Defaults to false, so toString treats an entry as the older layout unless
     * setIsNewArchiveFormat(true) was called.
     */
    private boolean newArchiveFormat;

    public FMFReportEntryBuilder setPlanUid(final String planUid) {
      this.planUid = planUid;
      return this;
    }

    public FMFReportEntryBuilder setFileId(final String fileId) {
      this.fileId = fileId;
      return this;
    }

    public FMFReportEntryBuilder setParentFileId(final String parentFId) {
      this.parentFileId = parentFId;
      return this;
    }

    public FMFReportEntryBuilder setFileType(final byte fType) {
      this.fileType = fType;
      return this;
    }

    public FMFReportEntryBuilder setPath(final String path) {
      this.path = path;
      return this;
    }

    /**
     * The length is stored exactly as given and is neither derived from nor checked against path.
     */
    public FMFReportEntryBuilder setPathLength(final int pathLen) {
      this.pathLength = pathLen;
      return this;
    }

    public FMFReportEntryBuilder setTimestamp(final long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    public FMFReportEntryBuilder setSourceLastModified(final long lastModified) {
      this.sourceLastModified = lastModified;
      return this;
    }

    public FMFReportEntryBuilder setSourceLength(final long sourceLength) {
      this.sourceLength = sourceLength;
      return this;
    }

    public FMFReportEntryBuilder setSourceChecksum(final String sourceChecksum) {
      this.sourceChecksum = sourceChecksum;
      return this;
    }

    public FMFReportEntryBuilder setFhPosition(final long fhPosition) {
      this.fhPosition = fhPosition;
      return this;
    }

    public FMFReportEntryBuilder setFhLen(final long fhLength) {
      this.fhLen = fhLength;
      return this;
    }

    public FMFReportEntryBuilder setCreatorGuid(final long creatorGuid) {
      this.creatorGuid = creatorGuid;
      return this;
    }

    public FMFReportEntryBuilder setUserUid(final String userUid) {
      this.userUid = userUid;
      return this;
    }

    public FMFReportEntryBuilder setIsNewArchiveFormat(final boolean newFormat) {
      this.newArchiveFormat = newFormat;
      return this;
    }

    /**
     * Each call makes a new entry from the builder's current values, so one builder can produce
     * several entries, and later setter calls do not touch entries already built.
     */
    public FMFReportEntry build() {
      return new FMFReportEntry(this);
    }
  }

}
