package com.cloudbees.plugins.updatecenter.caching;

/** A computation that {@link Caches#lazy(Function)} runs at most once. */
public abstract class Function<T> {
    public abstract T evaluate();
}
