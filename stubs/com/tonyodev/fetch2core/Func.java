/*
 * Stand-in for Fetch 2 (com.tonyodev.fetch2core), which is not served here: a callback with a
 * result. See the README.
 */
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}
