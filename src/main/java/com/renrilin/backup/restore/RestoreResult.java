/*
 * Carries the outcome of restoring one file: whether it succeeded, the requested output path and
 * the path where the file finally landed. Each problem setter records its reason flag and also
 * clears ok, so isOk is false whenever any flag is set. No method sets ok back to true, and the
 * setters return this so flags can be chained.
 */
package com.renrilin.backup.restore;

public class RestoreResult {

    /**
     * Both constructors reach the two-argument one, which always replaces this value; the
     * one-argument form passes true.
     */
    private boolean ok = true;
    private final String outputPath;

    // Restore is a two step process:
    // 1) File is downloaded/decrypted/decompressed to some staging (temp) directory
    // 2) Then we attempt to extract/move temp file -> outputPath (user specified)
    //
    private String actualOutputPath;

    // Error specific flags
    //
    private boolean skippingUnsupportedFile;
    private boolean problemChecksumFailed;
    private boolean problemUnableToReplaceOriginal;
    private boolean problemUnknown;

    public RestoreResult(final String outputPath) {
        this(true /* ok */, outputPath);
    }

    /**
     * A result built with false reports failure while every reason flag stays false.
     */
    public RestoreResult(final boolean ok, final String outputPath) {
        super();
        this.ok = ok;
        this.outputPath = outputPath;
    }

    public boolean isOk() {
        return this.ok;
    }

    public String getOutputPath() {
        return this.outputPath;
    }

    /*
     * Where we ended up storing the restore files (might have been moved / renamed)
     */
    public String getActualOutputPath() {
        return this.actualOutputPath;
    }

    /**
     * Unlike the problem setters, this leaves ok unchanged; until it is called,
     * getActualOutputPath returns null.
     */
    public RestoreResult setActualOutputPath(final String actualOutputPath) {
        this.actualOutputPath = actualOutputPath;
        return this;
    }

    public boolean isSkippingUnsupportedFile() {
        return this.skippingUnsupportedFile;
    }

    /**
     * Example: new RestoreResult("out").setSkippingUnsupportedFile().setProblemUnknown() gives
     * isOk false with both flags true.
     */
    public RestoreResult setSkippingUnsupportedFile() {
        this.ok = false;
        this.skippingUnsupportedFile = true;
        return this;
    }

    public boolean isProblemChecksumFailed() {
        return this.problemChecksumFailed;
    }

    public RestoreResult setProblemChecksumFailed() {
        this.ok = false;
        this.problemChecksumFailed = true;
        return this;
    }

    public boolean isProblemUnableToReplaceOriginal() {
        return this.problemUnableToReplaceOriginal;
    }

    public RestoreResult setProblemUnableToReplaceOriginal() {
        this.ok = false;
        this.problemUnableToReplaceOriginal = true;
        return this;
    }

    public boolean isProblemUnknown() {
        return this.problemUnknown;
    }

    public RestoreResult setProblemUnknown() {
        this.ok = false;
        this.problemUnknown = true;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("RestoreResult[");
        b.append("ok = ").append(this.ok);
        b.append(", outputPath = ").append(this.outputPath);
        b.append(", actualOutputPath = ").append(this.actualOutputPath);
        b.append(", skippingUnsupportedFile = ").append(this.skippingUnsupportedFile);
        b.append(", problemChecksumFailed = ").append(this.problemChecksumFailed);
        b.append(", problemUnableToReplaceOriginal = ").append(this.problemUnableToReplaceOriginal);
        b.append(", problemUnknown = ").append(this.problemUnknown);
        b.append("]");
        return b.toString();
    }
}
