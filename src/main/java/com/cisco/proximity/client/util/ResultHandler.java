/*
 * Callback that receives a single result of type T through result.
 */
package com.cisco.proximity.client.util;

public interface ResultHandler<T> {
    public void result(T t);
}
