package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Development mode, turned on by the server config: the SDK logs.
 */
class DevelopmentModeController {

    static void start() {
        // This only turns logging on; nothing here turns it off again.
        AdLog.setEnabled(true);
    }
}
