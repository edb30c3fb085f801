/*
 * Stand-in for the AMap search SDK's AMapException (com.amap.api:search), whose service cannot be
 * reached here: only the code that answers carry on success.
 */
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
}
