/*
 * Play services stand-in (a device service, not rebuilt): the result of a call.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
