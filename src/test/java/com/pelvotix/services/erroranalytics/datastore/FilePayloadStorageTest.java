package com.pelvotix.services.erroranalytics.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvotix.services.erroranalytics.Endpoint;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The report cache as the crash handler, the upload thread and the game's thread use it. */
@RunWith(RobolectricTestRunner.class)
public class FilePayloadStorageTest {

  /**
   * Each of 8 threads read-locks 2000 names of its own, 16000 in all, and never releases them.
   * Since they lock at the same time, a lock that one thread's acquire lost shows up in the check
   * below.
   */
  @Test
  public void aFileLockedOnOneThreadStaysLockedWhileOtherThreadsLockTheirFiles() throws Exception {
    List<Thread> threads = new ArrayList<>();
    for (int t = 0; t < 8; t++) {
      final int thread = t;
      threads.add(new Thread(() -> {
        for (int i = 0; i < 2000; i++) {
          try {
            FileLock.acquireReadLock("held-" + thread + "-" + i);
          } catch (InterruptedException e) {
            // Interruption ends this thread quietly, so its remaining names stay unlocked and fail
            // the check below.
            return;
          }
        }
      }));
    }
    threads.forEach(Thread::start);
    for (Thread thread : threads) {
      thread.join();
    }
    // Every file is still read-locked. With the interrupt set, a writer that has to wait gives up
    // at once rather than after its timeout, while one that gets the lock returns true.
    for (int t = 0; t < 8; t++) {
      for (int i = 0; i < 2000; i++) {
        Thread.currentThread().interrupt();
        try {
          assertFalse("held-" + t + "-" + i, FileLock.acquireWriteLock("held-" + t + "-" + i));
        } catch (InterruptedException expected) {
        } finally {
          // Clears the flag so the next name, and later tests, do not start interrupted.
          Thread.interrupted();
        }
      }
    }
  }

  @Test
  public void readingTheStoredReportsLeavesNoFileOpen() throws Exception {
    FilePayloadStorage storage = new FilePayloadStorage(Files.createTempDirectory("ea").toString());
    storage.store("{\"report\":1}", Endpoint.Error);
    // A first read before counting, so files opened once and kept open are counted in before and
    // not as leaks.
    storage.getAll();
    // Lists this process's open descriptors. This path exists only on Linux.
    File openFiles = new File("/proc/self/fd");
    int before = openFiles.list().length;
    for (int i = 0; i < 50; i++) {
      assertEquals("{\"report\":1}", storage.getAll().iterator().next().getContent());
    }

    // Each read that leaks a descriptor adds one, so 50 reads would show up to 50 more.
    assertEquals(before, openFiles.list().length);
  }
}
