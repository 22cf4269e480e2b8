package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.LocalStorage;

/**
 * Acknowledges a player message in local storage on a background thread.
 */
class EconomyManager$10 extends Thread {
    final EconomyManager economyManager;
    final String code;

    EconomyManager$10(EconomyManager economyManager, String code) {
        this.economyManager = economyManager;
        this.code = code;
    }

    public void run()
    {
        // This runs off the calling thread, so the acknowledgement may land in local storage after
        // the caller returns.
        LocalStorage.getInstance().acknowledgePlayerMessage(code);
    }
}
