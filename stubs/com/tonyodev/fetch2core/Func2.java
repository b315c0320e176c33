/*
 * Stand-in for Fetch 2 (com.tonyodev.fetch2core), which is not served here: a callback with a
 * result that may be null. See the README.
 */
package com.tonyodev.fetch2core;

public interface Func2<R> {
    void call(R result);
}
