/*
 * Keeps unsent payloads as one file each in an ea_cache_android folder under the given path. Each
 * file is named after its endpoint plus a random UUID, so the endpoint can be recovered from the
 * name alone. Writes and deletions take the write lock for that file name and reads take the read
 * lock, so within this process a file is not read while it is being written or deleted. Failures
 * are logged instead of thrown. getAll returns whatever it could read and uses each file name as
 * the payload's handle for a later delete.
 */
package com.pelvotix.services.erroranalytics.datastore;

import android.util.Log;

import com.pelvotix.services.erroranalytics.Endpoint;
import com.pelvotix.services.erroranalytics.tools.Tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

/**
 * Class for managing storage of unsent Payloads
 */
public class FilePayloadStorage implements IPayloadStorage {

    private static final String DATA_PATH = "ea_cache_android";
    private File cacheDir;

    public FilePayloadStorage(String cachePath) {
        try {
            // Only the path is built here; the folder itself is created on the first store.
            cacheDir = new File(cachePath, DATA_PATH);
        } catch (Exception e) {
            Tools.logException(e, "constructor/1");
        }
    }

    @Override
    public void store(String content, Endpoint endpoint) {
        String prefix = prefixForEndpoint(endpoint);

        if (prefix != null) {
            // A name looks like start-<uuid>. The UUID has hyphens of its own, which does no harm
            // because endpointForFilename reads only the text before the first hyphen.
            String filename = prefix + "-" + UUID.randomUUID().toString();
            File newFile = null;
            try {
                newFile = new File(cacheDir, filename);

                // The lock is keyed by the bare file name, the same key that getAll and delete use
                // for this file.
                if(FileLock.acquireWriteLock(filename)) {

                    try {

                        // Failures to create the folder or the file, or to make it writable, are
                        // only logged. If the file truly cannot be written, the FileWriter below
                        // fails with an IOException.
                        if (!newFile.getParentFile().exists() && !newFile.getParentFile().mkdirs()) {
                            Log.w(Tools.LOG_TAG, "Can't create dirs for: " + newFile);
                        }

                        if (!newFile.createNewFile()) {
                            Log.w(Tools.LOG_TAG, "Unable to create new file: " + newFile);
                        }

                        if (!newFile.setWritable(true)) {
                            Log.w(Tools.LOG_TAG, "Unable to set writable on file: " + newFile);
                        }

                        FileWriter writer = new FileWriter(newFile);
                        try {
                            writer.write(content);
                        } finally {
                            writer.close();
                        }

                    } finally {
                        FileLock.unlockWriteLock(filename);
                    }

                } else {
                    Log.e(Tools.LOG_TAG, "Unable to acquire write lock for storing: " + filename);
                }

            } catch (IOException e) {

                Tools.logException(e, "store/1");

                // Deleting here removes a half-written or empty file, so a later getAll does not
                // pick it up.
                try {
                    // Something went wrong, prevent the creation of an empty file through deletion
                    if (!newFile.delete()) {
                        Log.w(Tools.LOG_TAG, "Unable to delete file after exception: " + newFile);
                    }
                } catch (Exception e1) {
                    Tools.logException(e1, "store/2");
                }
            } catch (Exception e) {
                Tools.logException(e, "store/3");
            }
        }
    }

    @Override
    public Set<StoredPayload> getAll() {
        HashSet<StoredPayload> payloads = new HashSet<StoredPayload>();

        try {
            // listFiles returns null when the folder does not exist yet, and the result is then an
            // empty set.
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    try {

                        String name = file.getName();

                        if (FileLock.acquireReadLock(name)) {
                            try {

                                String content = readFile(file);
                                Endpoint endpoint = endpointForFilename(name);

                                // Files whose name has no known prefix are skipped and left on
                                // disk.
                                if (endpoint != null) {
                                    StoredPayload payload = new StoredPayload(content, endpoint, name);
                                    payloads.add(payload);
                                }

                            } finally {
                                FileLock.unlockReadLock(file.getName());
                            }

                        } else {
                            Log.e(Tools.LOG_TAG, "Unable to acquire read lock for reading: " + name);
                        }


                    } catch (IOException e) {
                        // An IOException, such as the file vanishing between listing and reading,
                        // deletes the file. Other exceptions only log and keep it, including the
                        // NoSuchElementException that readFile raises on an empty file.
                        Tools.logException(e, "getAll/1");
                        // Something went wrong, purge files which throw IOExceptions
                        if (!file.delete()) {
                            Log.w(Tools.LOG_TAG, "Unable to delete file after exception: " + file);
                        }
                    } catch (Exception e) {
                        Tools.logException(e, "getAll/2");
                    }
                }
            }
        } catch (Exception e) {
            Tools.logException(e, "getAll/3");
        }

        return payloads;
    }

    private Endpoint endpointForFilename(String filename) {
        Endpoint endpoint = null;

        // For start-<uuid> the first piece is start. A name made only of hyphens splits to an
        // empty array, which the length check turns into a null endpoint.
        String[] split = filename.split("-");
        if (split.length != 0) {
            String prefix = split[0];
            if (prefix.equals("error")) {
                endpoint = Endpoint.Error;
            } else if (prefix.equals("start")) {
                endpoint = Endpoint.Start;
            } else {
                Log.e(Tools.LOG_TAG, "Strange filename: " + filename);
            }
        }
        return endpoint;
    }

    private String prefixForEndpoint(Endpoint endpoint) {
        String prefix;
        switch (endpoint) {
            case Error:
                prefix = "error";
                break;
            case Start:
                prefix = "start";
                break;
            default:
                Log.e(Tools.LOG_TAG, "Unknown endpoint: " + endpoint.toString());
                prefix = null;
        }

        return prefix;
    }

    @Override
    public void delete(StoredPayload payload) {
        // The handle is the bare file name that getAll put into the payload.
        String srcFilename = (String) payload.getHandle();
        try {
            File src = new File(cacheDir, srcFilename);

            // Taking the write lock first waits for any reader of the same file to finish.
            if (FileLock.acquireWriteLock(srcFilename)) {

                try {

                    if (!src.delete()) {
                        Log.e(Tools.LOG_TAG, "Unable to delete file: " + src);
                    }

                } finally {
                    FileLock.unlockWriteLock(srcFilename);
                }
            } else {
                Log.e(Tools.LOG_TAG, "Unable to acquire write lock for deleting: " + srcFilename);
            }

        } catch (Exception e) {
            Tools.logException(e, "delete/1");
        }
    }

    private String readFile(File file) throws IOException {
        Scanner scanner = new Scanner(file);
        try {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as a single token.
            return scanner.useDelimiter("\\A").next();
        } finally {
            scanner.close();
        }
    }
}
