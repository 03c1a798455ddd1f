/*
 * Writes a DetectionEvent as UTF-8 JSON into a new, uniquely named ".pe" file under a fixed
 * directory, and returns that file or null. generateProcessedFile creates the empty file first,
 * and write then fills it, so a null from either step ends the call.
 */
package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Utf8;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PlanDetectionEventFileWriter {

    public static final String PROCESSED_EVENT_FILE_EXTENSION = ".pe";

    private static final Logger log = LoggerFactory.getLogger(PlanDetectionEventFileWriter.class);

    /**
     * The directory's existence is not checked here; if it is missing, file creation fails and
     * write returns null.
     */
    private final String processedEventsDirectory;

    public PlanDetectionEventFileWriter(String processedEventsDirectory) {
        Preconditions.checkNotNull(processedEventsDirectory);

        this.processedEventsDirectory = processedEventsDirectory;
    }

    public File write(DetectionEvent event) {
        File processedFile = generateProcessedFile();

        if (processedFile == null) {
            log.warn("Failed to generate a temporary proccessed file name for event={}", event);
            return null;
        }

        String json = DetectionEventJSONAdapter.toJson(event);

        try {
            // Files.write with no options creates or truncates the file, so it overwrites the
            // empty file made by generateProcessedFile.
            Files.write(processedFile.toPath(), Utf8.getBytes(json));
            return processedFile;
        } catch (IOException e) {
            log.warn("Failed to write processed event file ({}): ", processedFile, e);
        }

        return null;
    }

    private File generateProcessedFile() {
        try {
            // createTempFile creates a new empty file whose name did not exist before, so
            // concurrent writes never share a file.
            return File.createTempFile(
                "c42_",
                PROCESSED_EVENT_FILE_EXTENSION,
                new File(processedEventsDirectory));
        } catch (IOException e) {
            log.warn("Failed to create processed event file ({}): ", processedEventsDirectory, e);
            return null;
        }
    }
}
