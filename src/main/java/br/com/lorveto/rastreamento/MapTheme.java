/*
 * Holds the two tile sources the map switches between and the colour constants used for status
 * bars and the route line. Both tile sources serve 256-pixel PNG tiles from zoom 4, the map one up
 * to 18 and the satellite one up to 17.
 */
package br.com.lorveto.rastreamento;

import android.graphics.Color;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

public final class MapTheme {

    public static final XYTileSource mapTileSource = new XYTileSource("TRACKER-MAP", 4, 18, 256, ".png", new String[]{"https://maps.tracker.example/map/"}, "TRACKER");

    /**
     * The satellite tiles need a URL in zoom/Y/X order, so this source builds each tile's URL
     * itself from the packed tile index.
     */
    public static final OnlineTileSourceBase satelliteTileSource = new OnlineTileSourceBase("TRACKER-SAT", 4, 17, 256, ".png", new String[]{"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"}) {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + mImageFilenameEnding;
        }
    };

    /**
     * Each colour is an opaque RGB int from Color.rgb, so it can be passed straight to
     * setBackgroundColor, setTextColor or a Paint.
     */
    static final int colorGreen = Color.rgb(76, 175, 80);
    static final int colorOrange = Color.rgb(255, 136, 0);
    static final int colorRed = Color.rgb(204, 0, 0);
    static final int colorBlack = Color.rgb(0, 0, 0);
    static final int colorBlue = Color.rgb(33, 150, 243);
    static final int colorPurple = Color.rgb(74, 20, 140);
    static final int colorPink = Color.rgb(255, 0, 127);
    static final int colorDarkGrey = Color.rgb(97, 97, 97);
    static final int colorGrey = Color.rgb(170, 170, 170);
    static final int colorWhite = Color.rgb(255, 255, 255);
    static final int colorOffWhite = Color.rgb(248, 248, 248);
    static final int colorLightGrey = Color.rgb(230, 230, 230);
}
