// Stand-in for the AMap 3D map SDK's TileProvider, for running under Robolectric.
package com.amap.api.maps.model;

/** A source of map tiles for a tile overlay. */
public interface TileProvider {
    int getTileWidth();

    int getTileHeight();
}
