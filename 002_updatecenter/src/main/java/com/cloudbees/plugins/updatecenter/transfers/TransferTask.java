/*
 * Base of queued transfers: subclasses supply the values and transfer(), and createExecutable
 * wraps transfer() so that any failure surfaces as an IllegalStateException naming the task.
 * Equality covers the exact class, the center's identity and every string field, with two nulls
 * counting as equal.
 */
package com.cloudbees.plugins.updatecenter.transfers;

import com.cloudbees.plugins.updatecenter.UpdateCenter;
import hudson.model.Queue;
import java.util.Objects;

/** A queued file transfer into a center; equal tasks (same class, center and values) are queued once. */
public abstract class TransferTask implements Queue.Task {
    protected final UpdateCenter center;
    protected final String url;
    protected final String name;
    protected final String version;
    protected final String sha1;
    protected final String sha256;
    protected final String sha512;

    protected TransferTask(UpdateCenter center, String url, String name, String version, String sha1, String sha256,
            String sha512) {
        this.center = center;
        this.url = url;
        this.name = name;
        this.version = version;
        this.sha1 = sha1;
        this.sha256 = sha256;
        this.sha512 = sha512;
    }

    /** Does the transfer. */
    protected abstract void transfer() throws Exception;

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public Queue.Executable createExecutable() {
        return () -> {
            try {
                transfer();
            } catch (Exception e) {
                // Catching InterruptedException cleared the thread's interrupt flag; setting it
                // again lets the executing thread still see the interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException(getName() + " failed", e);
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        // Requiring the exact class keeps a core task and a plugin task with equal values apart.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TransferTask t = (TransferTask) o;
        return center == t.center && Objects.equals(url, t.url) && Objects.equals(name, t.name)
                && Objects.equals(version, t.version) && Objects.equals(sha1, t.sha1)
                && Objects.equals(sha256, t.sha256) && Objects.equals(sha512, t.sha512);
    }

    @Override
    public int hashCode() {
        // equals compares centers by identity, so their identity hash is used here to keep
        // hashCode consistent with it.
        return Objects.hash(System.identityHashCode(center), url, name, version, sha1, sha256, sha512);
    }
}
