package br.com.lorveto.rastreamento.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Definitions for the content authority, base {@link Uri}, and
 * sub-classes for specific entity types that can be passed to
 * {@link android.content.ContentProvider} methods
 */
public class RastreamentoContract {

    /**
     * The content authority of the provider.
     */
    public static final String CONTENT_AUTHORITY = "br.com.lorveto.rastreamento.provider";

    /**
     * All provider URIs derive from this base, so the authority must match the one the provider is
     * registered with.
     */
    private static final Uri baseUri = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_LAST_UPDATE = "last_update";

    /**
     * Definitions for the {@link RastreamentoContract.LastUpdateColumns} content provider.
     */
    public static final class LastUpdateColumns implements BaseColumns {
        /**
         * The base {@link android.content.ContentProvider} {@link Uri} for this entity.
         */
        public static final Uri contentUri = baseUri.buildUpon().appendPath(PATH_LAST_UPDATE).build();

        /**
         * The name of the database table supporting this content provider.
         */
        public static final String TABLE_NAME = PATH_LAST_UPDATE;

        /**
         * The name for the primary key column.
         */
        public static final String _ID = BaseColumns._ID;

        /**
         * The name of the id column.
         */
        public static final String ID = "id";

        /**
         * The name of the identifier column.
         */
        public static final String IDENTIFIER = "identifier";

        /**
         * The name of the license column.
         */
        public static final String LICENSE = "license";

        /**
         * The name of the UTC column.
         */
        public static final String UTC = "utc";

        /**
         * The name of the direction column.
         */
        public static final String DIRECTION = "direction";

        /**
         * The name of the speed column.
         */
        public static final String SPEED = "speed";

        /**
         * The name of the power supply column.
         */
        public static final String SUPPLY = "supply";

        /**
         * The name of the power state column.
         */
        public static final String PWR_STATE = "pwr_state";

        /**
         * The name of the power percent column.
         */
        public static final String PERCENT_TENSAO = "percent";

        /**
         * The name of the driver name column.
         */
        public static final String DRIVER = "driver";

        /**
         * The name of the reference name column.
         */
        public static final String REFERENCE = "reference";

        /**
         * The name of the reference color column.
         */
        public static final String REF_COLOR = "ref_color";

        /**
         * The name of the reference elapsed column.
         */
        public static final String REF_ELAPSED = "ref_elapse";

        /**
         * The name of the ignition state column.
         */
        public static final String IGNITION = "ignition";

        /**
         * The name of the vehicle longitude column.
         */
        public static final String LONGITUDE = "longitude";

        /**
         * The name of the vehicle latitude column.
         */
        public static final String LATITUDE = "latitude";

        /**
         * Create a {@link android.net.Uri} for a specific row ID.
         */
        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }
    }
}
