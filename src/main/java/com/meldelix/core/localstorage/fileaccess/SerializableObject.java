package com.meldelix.core.localstorage.fileaccess;

import java.io.Serializable;

/**
 * An object FileAccess writes and reads whole; it is told before it is written and after it is
 * read back.
 */
public abstract class SerializableObject implements Serializable {
    /**
     * Kept at 1 so objects already written stay readable; after a change, old files read back as
     * null.
     */
    private static final long serialVersionUID = 1L;

    /** Called before the object is written. */
    public abstract void preSerialize();

    /** Called after the object is read back. */
    public abstract void postInflation();
}
