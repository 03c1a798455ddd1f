package com.ixlatra.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.io.CopyJob;
import com.renrilin.io.FileCopierUtil;
import com.renrilin.io.NullFileCopierFreeSpaceCalculator;
import com.renrilin.queue.JobQueue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The copy queue's move of an archive folder, as the service runs it. */
class FileCopierWorkerTest {

    @Test
    void moveStoppedBeforeCommitCompletesAfterARestart(@TempDir Path dir) throws Exception {
        Path source = Files.createDirectories(dir.resolve("archive"));
        Files.writeString(source.resolve("cpbdf"), "blocks");
        Path destination = Files.createDirectories(dir.resolve("moved"));
        String queueFile = dir.resolve("copy.queue").toString();

        // The service stopped after the source was renamed into the temporary area, before commit.
        CopyJob job = new CopyJob(source.toString(), destination.toString(), CopyJob.Option.MOVE);
        CopyJob.CopyTask task = job.getFirstTask();
        File tmp = new FileCopierUtil().getTmpFile(task, job, source.toFile());
        assertTrue(tmp.getParentFile().mkdirs() && source.toFile().renameTo(tmp));
        job.addMoveRevertTask(task);
        JobQueue<CopyJob> saved = new JobQueue<CopyJob>(queueFile);
        saved.add(job);
        saved.save();

        JobQueue<CopyJob> queue = new JobQueue<CopyJob>(queueFile);
        queue.load();
        FileCopierWorker worker = new FileCopierWorker(queue, new NullFileCopierFreeSpaceCalculator());
        worker.start();
        queue.waitUntilCompleted();
        worker.stop();
        assertEquals("blocks", Files.readString(destination.resolve("archive/cpbdf")));
    }
}
