package com.renrilin.jna.inotify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilin.io.filewatcher.FileWatcher;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HandlerThreadTest {

    @TempDir
    File dir;

    @Test
    void deletedSubdirectoryIsReportedAsDirectory() throws Exception {
        File sub = new File(dir, "sub");
        sub.mkdir();
        final BlockingQueue<String> deleted = new LinkedBlockingQueue<String>();
        FileWatcher watcher = new FileWatcher(new JNAInotifyFileWatcherDriver(f -> true)) {
            public void fileCreated(String filename, Boolean isDirectory) {
            }

            public void fileModified(String filename, Boolean isDirectory) {
            }

            public void fileDeleted(String filename, Boolean isDirectory) {
                deleted.add(filename + " " + isDirectory);
            }

            public void finished() {
            }
        };
        watcher.startWatching(dir, false);
        JNAInotifyFileWatcherDriver driver = (JNAInotifyFileWatcherDriver) watcher.getDriver();
        for (int i = 0; i < 50 && driver.getWatchCount() == 0; i++) {
            Thread.sleep(100);
        }

        sub.delete();
        assertEquals(sub.getAbsolutePath() + " true", deleted.poll(5, TimeUnit.SECONDS));
        watcher.stop();
    }
}
