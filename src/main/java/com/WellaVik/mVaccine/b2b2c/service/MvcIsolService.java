/*
 * Exposes a callback, returned from onBind, that reads a per-process text file line by line and
 * reports whether it contains more than one hit from a fixed list of four target strings. The file
 * path comes from a format string filled with the current process ID. The targets array is shared
 * by every call and is only read. Progress, each match, the hit count and the final result are
 * logged through Logger under the class's simple name.
 */
package com.WellaVik.mVaccine.b2b2c.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import app.strings.StringDecoder;

import app.strings.AltStringDecoder;

import app.strings.CipherStrings;

import app.nativeload.Logger;

public final class MvcIsolService extends Service {
    private static final String TAG = MvcIsolService.class.getSimpleName();

    /**
     * There are four entries, taken alternately from two decoders. Their order does not change the
     * result, because only the total hit count is checked.
     */
    private String[] targets = {
            StringDecoder.decode(""),
            AltStringDecoder.decode(""),
            StringDecoder.decode(""),
            AltStringDecoder.decode("")
    };

    private final ScanContract.Callback binder = new ScanContract.Callback() {
        @Override
        public boolean scanProcessMaps() {
            boolean result = false;
            int pid = android.os.Process.myPid();

            String path = String.format(StringDecoder.decode(""), pid);
            File file = new File(path);

            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));

                int hit = 0;
                String line;
                while ((line = br.readLine()) != null) {
                    // Every matching target on a line counts as a separate hit
                    for (String target : targets) {
                        if (line.contains(target)) {
                            hit++;
                            Logger.log(TAG, CipherStrings.decode("") + target);
                        }
                    }
                }

                br.close();
                fis.close();

                Logger.log(
                        TAG,
                        StringDecoder.decode("") + hit
                );

                // More than one hit is needed. One line containing two targets gives hit 2 and
                // returns true. A single match anywhere in the file gives 1 and returns false.
                if (hit > 1) {
                    Logger.log(
                            TAG,
                            CipherStrings.decode("")
                    );
                    result = true;
                }
            } catch (IOException e) {
                Logger.log(TAG, CipherStrings.decode(""));
                e.printStackTrace();
                // A failure to open or read the file returns false at once, so the final result
                // log below is skipped.
                return false;
            }

            Logger.log(
                    TAG,
                    StringDecoder.decode("") +
                            result
            );
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
