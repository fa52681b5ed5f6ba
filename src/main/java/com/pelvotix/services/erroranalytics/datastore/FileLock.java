/*
 * Keeps one read/write lock per identifier string in a static map, so code in this process that
 * uses the same identifier is serialized: many readers together, or one writer alone. The storage
 * uses file names as identifiers. Acquiring first tries without waiting and then waits up to 500
 * ms. Callers must pair each successful acquire with the matching unlock. Entries are never
 * removed from the map, so it grows by one lock per distinct identifier.
 */
package com.pelvotix.services.erroranalytics.datastore;

import android.util.Log;

import com.pelvotix.services.erroranalytics.tools.Tools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Helper class to lock Files in order to prevent Read/Write-Race-Conditions in App using File-Storage
 */
public class FileLock {

    private static Map<String, ReentrantReadWriteLock> lockMap = new HashMap<String, ReentrantReadWriteLock>();

    /**
     * Synchronized so that two threads asking for a new identifier at the same moment get one
     * shared lock object instead of two separate ones.
     */
    private static synchronized ReentrantReadWriteLock getOrCreateLock(String identifier) {
        ReentrantReadWriteLock lock;
        if (lockMap.containsKey(identifier)) {
            lock = lockMap.get(identifier);
        } else {
            lock = new ReentrantReadWriteLock();
            lockMap.put(identifier, lock);
        }

        return lock;
    }

    public static boolean acquireReadLock(String identifier) throws InterruptedException {
        try {
            ReentrantReadWriteLock lockObject = getOrCreateLock(identifier);
            ReentrantReadWriteLock.ReadLock readLock = lockObject.readLock();

            if (!readLock.tryLock()) {
                Log.d(Tools.LOG_TAG, "Waiting for read-lock for file: " + identifier);
                // Returns false if a writer still holds the lock after 500 ms, and the caller then
                // skips that file.
                return readLock.tryLock(500 /*milliseconds*/, TimeUnit.MILLISECONDS);

            }

            return true;
        } catch (InterruptedException e) {
            // An interruption is passed on to the caller. Any other failure is logged, and the
            // method falls through to the final return true.
            throw e;
        } catch (Exception e) {
            Tools.logException(e, "acquireReadLock/1");
        }

        return true;
    }

    public static boolean acquireWriteLock(String identifier) throws InterruptedException {
        try {
            ReentrantReadWriteLock lockObject = getOrCreateLock(identifier);
            ReentrantReadWriteLock.WriteLock writeLock = lockObject.writeLock();

            if (!writeLock.tryLock()) {
                Log.d(Tools.LOG_TAG, "Waiting for write-lock for file: " + identifier);
                return writeLock.tryLock(500 /*milliseconds*/, TimeUnit.MILLISECONDS);

            }

            return true;
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            Tools.logException(e, "acquireWriteLock/1");
        }

        return true;
    }

    public static void unlockReadLock(String identifier) {
        try {
            ReentrantReadWriteLock lockObject = getOrCreateLock(identifier);
            ReentrantReadWriteLock.ReadLock readLock = lockObject.readLock();

            // Unlocking a lock this thread does not hold throws IllegalMonitorStateException,
            // which lands in the catch below and is only logged.
            readLock.unlock();
        } catch (Exception e) {
            Tools.logException(e, "unlockReadLock/1");
        }
    }

    public static void unlockWriteLock(String identifier) {
        try {
            ReentrantReadWriteLock lockObject = getOrCreateLock(identifier);
            ReentrantReadWriteLock.WriteLock writeLock = lockObject.writeLock();

            writeLock.unlock();
        } catch (Exception e) {
            Tools.logException(e, "unlockWriteLock/1");
        }
    }
}
