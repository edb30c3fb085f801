// Stand-in for the AMap 3D map SDK's AMapPara, for running under Robolectric.
package com.amap.api.maps.model;

/** Drawing parameters shared by overlays. */
public final class AMapPara {

    private AMapPara() {
    }

    /** How the corners of a polygon's outline are joined. */
    public enum LineJoinType {
        LineJoinRound
    }
}
