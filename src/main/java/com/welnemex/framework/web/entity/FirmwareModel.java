package com.welnemex.framework.web.entity;

import com.google.gson.annotations.Expose;

/**
 * A node model record from the web API; field names are the JSON keys.
 */
public class FirmwareModel {
    @Expose
    private FirmwareRelease current_firmware_release;

    /**
     * @return The current_firmware_release
     */
    public FirmwareRelease getCurrent_firmware_release() {
        return current_firmware_release;
    }

    /**
     * A firmware release, nested under "current_firmware_release".
     */
    public static class FirmwareRelease {
        @Expose
        private String version;

        /**
         * @return The version
         */
        public String getVersion() {
            return version;
        }
    }
}
