package com.meldelix.sdk.economy.model.json;

/**
 * Marks the classes that take part in the model's JSON writing.
 */
public interface JsonSerializingConstants {
}
