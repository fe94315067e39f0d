package com.velnenor.accessories.iddprobe;

public class Utils {
    /**
     * Check if the Sony IDD API class is available, to determine
     * if the Sony Probes Library has been added to the project.
     *
     * @return returns true if library is found, else returns false
     */
    static boolean checkIfSonyProbesAreAvailable() {
        // Only ClassNotFoundException is caught; other linkage errors raised by the lookup
        // propagate to the caller.
        boolean flag = false;
        /* Check if the Sony IDD library exists in the application code. */
        try {
            // Loading by name avoids a hard reference that would fail when the library is absent.
            Class.forName("com.sonyericsson.idd.api.Idd");
            flag = true;
        } catch (ClassNotFoundException e) {
            flag = false;
        }
        return flag;
    }
}
