/*
 * Converts one Serializable object graph to bytes with Java object streams, and reads such bytes
 * back into a new object. The two methods are inverses: deserialize expects exactly what serialize
 * produced.
 */
package com.meldelix.sdk.economy.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns serializable objects into bytes and back, with Java serialization.
 */
public class SerializationUtils {

	public static byte[] serialize(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream stream = new ObjectOutputStream(bytes);
		try {
			stream.writeObject(object);
		} finally {
			// Closing in finally flushes the object stream's buffered data into the byte buffer,
			// so toByteArray sees the complete output.
			stream.close();
		}
		return bytes.toByteArray();
	}

	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		// The constructor reads the stream header, so empty or foreign bytes fail here with an
		// IOException.
		ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			// The caller must cast the result; a class missing at run time raises
			// ClassNotFoundException.
			return stream.readObject();
		} finally {
			stream.close();
		}
	}
}
