package com.meldelix.sdk.economy.model;

/**
 * A purchase made through a store, as handed to the restore callbacks.
 */
public interface PurchaseInterface {
}
