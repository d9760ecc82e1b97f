/*
 * Play services stand-in (a device service, not rebuilt): told the result of a call.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
