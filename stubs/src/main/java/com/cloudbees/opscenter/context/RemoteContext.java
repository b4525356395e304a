// Stand-in for the remote-masters server (written for this project): typed values sent to a connected master (Java-serialized and read back as the master would).
package com.cloudbees.opscenter.context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteContext {
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    /** What the master holds for the type, or null. */
    public <T> T getInstance(Class<T> type) {
        return type.cast(instances.get(type));
    }

    public <T> void setInstance(Class<T> type, T value) {
        if (value == null) {
            clearInstance(type);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                instances.put(type, type.cast(in.readObject()));
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot send " + type.getName() + " to the master", e);
        }
    }

    /** What the master itself reports: received, so kept as it is and not sent. */
    public <T> void receiveInstance(Class<T> type, T value) {
        if (value == null) {
            clearInstance(type);
        } else {
            instances.put(type, value);
        }
    }

    public void clearInstance(Class<?> type) {
        instances.remove(type);
    }
}
