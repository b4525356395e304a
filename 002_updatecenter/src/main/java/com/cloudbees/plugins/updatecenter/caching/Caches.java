package com.cloudbees.plugins.updatecenter.caching;

public final class Caches {
    private Caches() {
    }

    /** Evaluates on the first get() and reuses the value (null included) from then on; thread-safe. */
    public static <T> Cache<T> lazy(final Function<T> function) {
        return new Cache<T>() {
            private boolean done;
            private T value;

            @Override
            public synchronized T get() {
                if (!done) {
                    value = function.evaluate();
                    done = true;
                }
                return value;
            }
        };
    }
}
