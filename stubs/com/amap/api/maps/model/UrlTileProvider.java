// Stand-in for the AMap 3D map SDK's UrlTileProvider, for running under Robolectric.
package com.amap.api.maps.model;

import java.net.URL;

/** A tile source that names each tile by URL. The stand-in fetches no tiles. */
public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The URL of tile (x, y) at the zoom level, or null if there is none. */
    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public int getTileWidth() {
        return width;
    }

    @Override
    public int getTileHeight() {
        return height;
    }
}
