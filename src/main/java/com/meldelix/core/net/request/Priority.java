package com.meldelix.core.net.request;

/**
 * Priority of a BaseRequest; requests compare by the order of these constants.
 */
public enum Priority {
    /**
     * The only constant, so every request compares equal by priority.
     */
    Normal
}
