/*
 * Callback whose single method receives a Promise<T> when an update is reported.
 */
package com.lanrodex.api.promise;

public interface PromiseListener<T> {

    void onPromiseUpdate(Promise<T> promise);
}
