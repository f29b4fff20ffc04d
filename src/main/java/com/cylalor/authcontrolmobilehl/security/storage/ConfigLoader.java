/*
 * Keeps a client id in a one-line file under the app's files directory and hands it to
 * ProvisioningManager. prepare runs first and can delete the file. fetchConfig then either loads a
 * stored id or reports none, and in that case initializeStorage creates and stores a fresh random
 * UUID.
 */
package com.cylalor.authcontrolmobilehl.security.storage;

import android.content.Context;

import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Keeps the client id, which is the key of the configuration database, in a file in the app's
 * private files directory. Once stored, the same id is read back on every start.
 */
public class ConfigLoader {

    private static final String CLIENT_ID_FILE = "client_id";

    /**
     * Make the storage ready for use.
     * @param context the application context
     * @param reset true to delete the stored client id
     * @return true if the files directory can be used
     */
    public boolean prepare(Context context, boolean reset) {
        File dir = context.getFilesDir();
        if (dir == null) {
            return false;
        }
        if (reset) {
            // The result of delete is ignored, so a reset with no stored file still goes on to the
            // directory check.
            new File(dir, CLIENT_ID_FILE).delete();
        }
        return dir.isDirectory();
    }

    /**
     * Read the stored client id into ProvisioningManager.
     * @param context the application context
     * @return true if a client id is stored, i.e. the device was provisioned
     * @throws IOException if the stored id cannot be read
     */
    public boolean fetchConfig(Context context) throws IOException {
        File file = new File(context.getFilesDir(), CLIENT_ID_FILE);
        if (!file.exists()) {
            return false;
        }
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String clientId = reader.readLine();
            // An empty first line counts as not provisioned, and ProvisioningManager is then left
            // as it was.
            if (clientId == null || clientId.isEmpty()) {
                return false;
            }
            ProvisioningManager.setClientId(clientId);
            return true;
        } finally {
            // Runs on both returns and on a read failure, so the reader is always closed.
            reader.close();
        }
    }

    /**
     * Create a new random client id, store it and hand it to ProvisioningManager.
     * @param context the application context
     * @throws IOException if the id cannot be written
     */
    public void initializeStorage(Context context) throws IOException {
        String clientId = UUID.randomUUID().toString();
        // FileOutputStream truncates an existing file, so a second call replaces the stored id
        // rather than appending to it. The id is written with no line end, and readLine in
        // fetchConfig still returns it whole.
        OutputStream out = new FileOutputStream(new File(context.getFilesDir(), CLIENT_ID_FILE));
        try {
            out.write(clientId.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        // Set only after the write and close succeed, so a failed write throws before
        // ProvisioningManager sees an id that was never stored.
        ProvisioningManager.setClientId(clientId);
    }
}
