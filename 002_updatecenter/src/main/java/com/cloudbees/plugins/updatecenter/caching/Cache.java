/*
 * A supplier of one value; Caches.lazy builds one that computes once.
 */
package com.cloudbees.plugins.updatecenter.caching;

public interface Cache<T> {
    T get();
}
