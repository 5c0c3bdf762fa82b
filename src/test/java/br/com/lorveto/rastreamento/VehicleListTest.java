/*
 * Robolectric tests for the vehicle list in MainActivity and for the content provider behind it.
 * Each list test seeds StandIn with vehicles, launches the activity and waits through
 * StandIn.synced for the sync to end. It then reads the row views. The tests cover the update time
 * and count, the failed state, per-row ages, colors, icons and battery, a refresh, a view rebuilt
 * after detach, search, and what a tap opens on narrow and wide screens. The last test drives the
 * provider through a ContentResolver without any screen.
 */
package br.com.lorveto.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import br.com.lorveto.rastreamento.data.RastreamentoContract.LastUpdateColumns;
import tracking.AppLauncher;

@RunWith(RobolectricTestRunner.class)
public class VehicleListTest {

    /**
     * Taken once so every utc a test builds is offset from the same instant.
     */
    private final long now = System.currentTimeMillis();
    private static final long MINUTE = 60000;
    private StandIn standIn;

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    private MainActivity launch(JSONObject... vehicles) throws Exception {
        // The server starts before the activity, since setup already begins the sync.
        standIn = new StandIn(vehicles);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View row(RecyclerView list, int position, int id) {
        // Goes by adapter position, so the row must be laid out; otherwise the view holder lookup
        // returns null.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position, id)).getText().toString();
    }

    @Test
    public void startListsTheVehiclesWithTheSyncTimeAndCount() throws Exception {
        MainActivity activity = launch(StandIn.vehicle("1", now), StandIn.vehicle("2", now));
        RecyclerView list = StandIn.synced(activity, 2);

        TextView status = activity.findViewById(R.id.text_view_last_update);
        // Only the shape is checked, since the time is whenever the sync ended.
        assertTrue(status.getText().toString(),
                status.getText().toString().matches("Atualizado em \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("2 veículos", activity.getSupportActionBar().getSubtitle());
        assertEquals("V1", text(list, 0, R.id.text_identifier));
        assertEquals("L2", text(list, 1, R.id.text_license));
    }

    @Test
    public void startWithoutAnAnswerShowsTheFailureInRed() throws Exception {
        standIn = new StandIn();
        // Created and stopped at once: the sync gets no answer, and standIn is still set for the
        // @After hook.
        standIn.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.text_view_last_update);
        AppLauncher.idleUntil(() -> status.getText().toString().equals(activity.getString(R.string.failed)), 20000);

        assertEquals(activity.getString(R.string.failed), status.getText().toString());
        // The failure also shows as a red ColorDrawable behind the status text.
        assertEquals(MapTheme.colorRed, ((ColorDrawable) status.getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void rowsShowAgeDirectionIgnitionDriverReferenceAndBattery() throws Exception {
        MainActivity activity = launch(
                StandIn.vehicle("1", now - 10 * MINUTE).put("ignition", true).put("direction", 90)
                        .put("driver", "Ana").put("drv_elapse", now).put("reference", "Porto")
                        .put("ref_color", 1).put("ref_elapse", 0).put("pwr_state", 0x81).put("percent", 64),
                StandIn.vehicle("2", now - 130 * MINUTE),
                StandIn.vehicle("3", now - 300 * MINUTE).put("reference", "Base").put("ref_color", 5)
                        .put("ref_elapse", 0).put("pwr_state", 0x82),
                StandIn.vehicle("4", now - 3 * 24 * 60 * MINUTE));
        RecyclerView list = StandIn.synced(activity, 4);

        // Ages keep only the largest unit: 130 minutes shows as -2h, 300 minutes as -5h and three
        // days as -3d. The text color and the direction icon step through the same four bands.
        String[] ages = {"-10m", "-2h", "-5h", "-3d"};
        int[] colors = {MapTheme.colorGreen, MapTheme.colorOrange, MapTheme.colorRed, MapTheme.colorBlack};
        int[] icons = {R.drawable.ic_direction_green, R.drawable.ic_direction_yellow, R.drawable.ic_direction_red,
                R.drawable.ic_direction_black};
        for (int i = 0; i < 4; i++) {
            assertEquals(ages[i], text(list, i, R.id.text_update_elapse));
            assertEquals(colors[i], ((TextView) row(list, i, R.id.text_update_elapse)).getCurrentTextColor());
            ImageView direction = (ImageView) row(list, i, R.id.image_direction);
            // getCreatedFromResId gives the drawable resource the icon was loaded from.
            assertEquals(icons[i], shadowOf(direction.getDrawable()).getCreatedFromResId());
        }
        // direction 90 rotates the icon by 90 degrees.
        assertEquals(90f, row(list, 0, R.id.image_direction).getRotation(), 0);

        // Ignition on tints the icon green with SRC_ATOP. Ignition off tints it dark grey and
        // greys the identifier too.
        assertEquals(new PorterDuffColorFilter(MapTheme.colorGreen, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) row(list, 0, R.id.image_ignition)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(MapTheme.colorDarkGrey, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) row(list, 1, R.id.image_ignition)).getColorFilter());
        assertEquals(MapTheme.colorDarkGrey, ((TextView) row(list, 1, R.id.text_identifier)).getCurrentTextColor());

        // A driver shows the name and its icon. Without a driver or reference those texts stay in
        // the layout but invisible.
        assertEquals("Ana", text(list, 0, R.id.text_driver));
        assertEquals(View.VISIBLE, row(list, 0, R.id.image_driver).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1, R.id.text_driver).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1, R.id.text_reference).getVisibility());
        // ref_color 1 gives blue and 5 gives purple. DetailTest expects 4 to give orange.
        assertEquals(MapTheme.colorBlue, ((TextView) row(list, 0, R.id.text_reference)).getCurrentTextColor());
        assertEquals(MapTheme.colorPurple, ((TextView) row(list, 2, R.id.text_reference)).getCurrentTextColor());

        // pwr_state 0x81 shows the battery bar at the percent field, 64, and paints the supply
        // red. 0x82 hides the bar. The default 0 shows the supply 12.5 in green.
        ProgressBar battery = (ProgressBar) row(list, 0, R.id.progress_battery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(64, battery.getProgress());
        assertEquals(MapTheme.colorRed, ((TextView) row(list, 0, R.id.text_power)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, row(list, 2, R.id.progress_battery).getVisibility());
        assertEquals(MapTheme.colorGreen, ((TextView) row(list, 1, R.id.text_power)).getCurrentTextColor());
        assertEquals("12.5", text(list, 1, R.id.text_power));
    }

    @Test
    public void pullToRefreshSyncsTheChangedData() throws Exception {
        MainActivity activity = launch(StandIn.vehicle("1", now).put("pwr_state", 0x81).put("percent", 64));
        StandIn.synced(activity, 1);

        // One vehicle changes and one is added in the file, so the refresh must both update and
        // insert rows.
        standIn.data.getJSONArray("vehicles").getJSONObject(0).put("speed", 77).put("pwr_state", 0);
        standIn.data.getJSONArray("vehicles").put(StandIn.vehicle("2", now));
        standIn.write();
        ((VehicleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_vehicle_list)).onRefresh();
        // onRefresh is called directly in place of the pull gesture. Waiting for two rows covers
        // the new vehicle before the speed and battery checks.
        RecyclerView list = StandIn.synced(activity, 2);

        assertEquals("77", text(list, 0, R.id.text_speed));
        assertEquals(View.INVISIBLE, row(list, 0, R.id.progress_battery).getVisibility());
        assertEquals("2 veículos", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void aListViewMadeAgainShowsTheRowsAndDroppingTheCursorRemovesThem() throws Exception {
        MainActivity activity = launch(StandIn.vehicle("1", now), StandIn.vehicle("2", now));
        StandIn.synced(activity, 2);
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.fragment_vehicle_list);
        // Detaching and reattaching rebuilds the fragment's view on the same fragment instance, so
        // the new RecyclerView must be filled again.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        RecyclerView list = StandIn.synced(activity, 2);
        assertEquals("V2", text(list, 1, R.id.text_identifier));

        int[] removed = new int[1];
        // Registered before the cursor swap so it catches the removal.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0] = itemCount;
            }
        });
        ((VehicleListAdapter) list.getAdapter()).changeCursor(null);
        // Dropping the cursor is expected to report both rows removed in one range.
        assertEquals(2, removed[0]);
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void searchMatchesEachFieldAndEmptyTextGoesBackToTheSavedFilter() throws Exception {
        MainActivity activity = launch(StandIn.vehicle("1", now).put("driver", "Maria").put("drv_elapse", now),
                StandIn.vehicle("2", now).put("reference", "Porto").put("ref_color", 0).put("ref_elapse", 0),
                StandIn.vehicle("3", now).put("license", "XYZ9A99").put("ignition", true),
                StandIn.vehicle("4", now).put("identifier", "Caminhão"));
        StandIn.synced(activity, 4);
        // The saved filter keeps only vehicles with ignition on. It does not limit search results,
        // and it applies again once the box is empty.
        activity.getSharedPreferences("FILTER", Context.MODE_PRIVATE).edit().putInt("app", 1).commit();

        Toolbar bar = activity.findViewById(R.id.action_bar);
        // The search item is expanded before setting text, as a user would open it before typing.
        bar.getMenu().findItem(R.id.main_action_search).expandActionView();
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.main_action_search).getActionView();
        // Each query is a lowercase fragment of one field (driver, reference, license or
        // identifier), so matching is by substring and ignores case. The expected text is the
        // identifier the row shows.
        String[][] matches = {{"mari", "V1"}, {"port", "V2"}, {"xyz9", "V3"}, {"minh", "Caminhão"}};
        for (String[] match : matches) {
            search.setQuery(match[0], false);
            assertEquals(match[1], StandIn.shown(activity, match[1]));
            // The subtitle follows the filtered count, which is one for each query.
            assertEquals("1 veículos", activity.getSupportActionBar().getSubtitle());
        }
        // Empty text brings back the saved filter, under which only vehicle 3 has ignition on.
        search.setQuery("", false);
        assertEquals("V3", StandIn.shown(activity, "V3"));
    }

    @Test
    public void tappingARowOpensTheDetailWithItsId() throws Exception {
        MainActivity activity = launch(StandIn.vehicle("1", now), StandIn.vehicle("2", now));
        RecyclerView list = StandIn.synced(activity, 2);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // The extra named position holds the adapter's item id for the tapped row, not its index.
        assertEquals(list.getAdapter().getItemId(1), intent.getLongExtra("position", -1));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void onAWideScreenTheDetailShowsBesideTheListAndFollowsTheTaps() throws Exception {
        MainActivity activity = launch(StandIn.vehicle("1", now), StandIn.vehicle("2", now));
        RecyclerView list = StandIn.synced(activity, 2);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The fragment arrives through a committed transaction, so the wait lets it attach and
        // inflate its views.
        AppLauncher.idleUntil(() -> activity.findViewById(R.id.text_view_identifier) != null, 2000);
        DetailFragment detail = (DetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.detail_container);
        // The first tap passes the row id in the fragment's arguments under position.
        assertEquals(list.getAdapter().getItemId(0), detail.getArguments().getLong("position"));
        TextView shown = activity.findViewById(R.id.text_view_identifier);
        AppLauncher.idleUntil(() -> shown.getText().toString().equals("V1"), 5000);
        assertEquals("V1", shown.getText().toString());

        // A second tap goes through loadVehicle on the same fragment. The pane changes vehicle,
        // the fragment instance stays, and no activity is started.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppLauncher.idleUntil(() -> shown.getText().toString().equals("V2"), 5000);
        assertEquals("V2", shown.getText().toString());
        assertSame(detail, activity.getSupportFragmentManager().findFragmentById(R.id.detail_container));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void providerSkipsABrokenRowRejectsUnknownUrisReturnsOneRowByIdAndTellsOfDeletes() throws Exception {
        // Created only so the @After hook has a server to stop; this test uses the provider
        // directly.
        standIn = new StandIn();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues[] rows = new ContentValues[3];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            // Every listed column gets the row's index as text, so row 2 carries id 2.
            for (String column : ("id descriptor device utc ignition speed rpm movement odometer hourmeter identifier"
                    + " license gps_state longitude latitude direction pwr_state supply gsm_state signal daily_max_spd"
                    + " daily_avg_spd daily_odo daily_hour block").split(" ")) {
                rows[i].put(column, String.valueOf(i));
            }
        }
        // Row 1 lacks license, so bulkInsert is expected to skip it and count 2 rows.
        rows[1].remove(LastUpdateColumns.LICENSE);

        assertEquals(2, resolver.bulkInsert(LastUpdateColumns.contentUri, rows));
        try (Cursor all = resolver.query(LastUpdateColumns.contentUri, null, null, null, null)) {
            assertEquals(2, all.getCount());
            // The last row is row 2. Its first column feeds uriForId, which queries that one row.
            all.moveToLast();
            try (Cursor one = resolver.query(LastUpdateColumns.uriForId(all.getLong(0)), null, null, null, null)) {
                assertEquals(1, one.getCount());
                one.moveToFirst();
                assertEquals("2", one.getString(one.getColumnIndex(LastUpdateColumns.ID)));
            }
        }
        // An unknown path must throw UnsupportedOperationException, with a message containing
        // unknown uri.
        try {
            resolver.query(Uri.parse("content://br.com.lorveto.rastreamento.provider/other"), null, null, null, null);
            throw new AssertionError("unknown uri accepted");
        } catch (UnsupportedOperationException expected) {
            assertTrue(expected.getMessage().contains("unknown uri"));
        }

        boolean[] told = new boolean[1];
        // The observer watches the table uri without descendants, so the delete must notify that
        // exact uri.
        resolver.registerContentObserver(LastUpdateColumns.contentUri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                told[0] = true;
            }
        });
        assertEquals(2, resolver.delete(LastUpdateColumns.contentUri, null, null));
        // Idling the main looper lets a notification queued there arrive before told is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told[0]);
    }
}
