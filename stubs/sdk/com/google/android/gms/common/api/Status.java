package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status, the result of a request.
 */
public class Status {
}
