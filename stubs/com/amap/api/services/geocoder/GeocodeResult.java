/*
 * Stand-in for the AMap search SDK's GeocodeResult (com.amap.api:search), whose service cannot be
 * reached here: the app never geocodes, the type only appears in the listener.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
