/*
 * Round-trips objects through Java serialization in memory. serialize writes one object graph to a
 * byte array, and deserialize reads the first object back from such an array. Each stream is
 * closed in a finally block even when writing or reading fails.
 */
package com.zenrivio.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class SerializationUtils {
    public static final byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            try {
                oos.writeObject(obj);
            } finally {
                oos.close();
            }
            // toByteArray runs after oos.close so that all buffered object data has been flushed
            // into bos.
            return bos.toByteArray();
        } finally {
            bos.close();
        }
    }
    
    @SuppressWarnings("unchecked")
    public static final <T> T deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {
            ObjectInputStream ois = new ObjectInputStream(bis);
            try {
                // The cast is unchecked, so a wrong T shows up as ClassCastException at the
                // caller, not here.
                return (T) ois.readObject();
            } finally {
                ois.close();
            }
        } finally {
            bis.close();
        }
    }
}
