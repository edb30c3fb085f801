// Stand-in for the AMap 3D map SDK's TileOverlay, for running under Robolectric.
package com.amap.api.maps.model;

import java.util.List;

/** A layer of tiles over the base map. Its state is kept; no tiles are fetched or drawn. */
public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private final float zIndex;
    private boolean visible = true;

    /** Made by the map, which passes the list it keeps its tile overlays in. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.owner = owner;
        tileProvider = options.getTileProvider();
        zIndex = options.getZIndex();
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Takes the overlay off the map. */
    public void remove() {
        owner.remove(this);
    }
}
