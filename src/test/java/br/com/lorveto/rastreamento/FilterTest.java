/*
 * Robolectric tests for the filter screen and for the saved filter it leaves in the FILTER
 * preferences. A @Before syncs MainActivity's list with four vehicles covering each mix of
 * ignition and driver. The tests then change the preferences through the filter screen's dialogs
 * or directly, and check which rows the list shows. Two tests look at FilterLoader: its raw answer
 * from the server, and the screen's rows when no answer comes.
 */
package br.com.lorveto.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import tracking.AppLauncher;

/**
 * synced waits for four laid-out children, so the screen needs the height to hold four rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class FilterTest {

    private StandIn standIn;
    private ActivityController<MainActivity> main;

    /** Vehicle 1: ignition on, driver; 2: on, none; 3: off, driver; 4: off, none. */
    @Before
    public void startList() throws Exception {
        long now = System.currentTimeMillis();
        standIn = new StandIn(
                StandIn.vehicle("1", now).put("ignition", true).put("driver", "Ana").put("drv_elapse", now),
                StandIn.vehicle("2", now).put("ignition", true),
                StandIn.vehicle("3", now).put("driver", "Rui").put("drv_elapse", now),
                StandIn.vehicle("4", now));
        // setup runs the activity through resume, so the list starts syncing at once; synced then
        // waits for all four rows.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.synced(main.get(), 4);
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Taps a filter row, checks the saved item is checked in its dialog, and picks another. */
    private void choose(RecyclerView rows, int row, int saved, int choice) {
        // The click opens a single-choice dialog. The checked position shows the row read its
        // current value from the saved preference.
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(saved, items.getCheckedItemPosition());
        // The choice is passed as both position and id. Idling the main looper lets the click's
        // handling save the value and rebind the rows.
        items.performItemClick(null, choice, choice);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void filterScreenSavesTheChoicesAndTheListAppliesThemOnReturn() throws Exception {
        // Saves ignition choice 2 before the screen opens, so the first row must start on Ignição
        // desligada with item 2 checked.
        main.get().getSharedPreferences("FILTER", Context.MODE_PRIVATE).edit().putInt("app", 2).commit();
        shadowOf(main.get()).clickMenuItem(R.id.main_action_filter);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Stopping MainActivity here makes the later restart call onRestart, which filters the
        // list again with the new choices.
        main.pause().stop();
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, filter.findViewById(R.id.filter_toolbar).getVisibility());
        assertEquals("Filtro", filter.getSupportActionBar().getTitle());
        RecyclerView rows = filter.findViewById(R.id.filter_recycler_view);
        assertEquals("Estado da ignição", text(rows, 0, R.id.text_title));
        assertEquals("Ignição desligada", text(rows, 0, R.id.text_subtitle));
        assertEquals("Estado do motorista", text(rows, 1, R.id.text_title));
        assertEquals("Todos", text(rows, 1, R.id.text_subtitle));

        // Row 0 goes from 2 to 1 (ignition on) and row 1 from 0 to 2 (no driver); the preference
        // reads below confirm both are stored.
        choose(rows, 0, 2, 1);
        choose(rows, 1, 0, 2);
        assertEquals("Ignição ligada", text(rows, 0, R.id.text_subtitle));
        assertEquals("Sem motorista", text(rows, 1, R.id.text_subtitle));
        Context prefs = filter;
        assertEquals(1, prefs.getSharedPreferences("FILTER", Context.MODE_PRIVATE).getInt("app", -1));
        assertEquals(2, prefs.getSharedPreferences("FILTER", Context.MODE_PRIVATE).getInt("usr", -1));

        // The home item goes through onSupportNavigateUp, which finishes the screen.
        shadowOf(filter).clickMenuItem(android.R.id.home);
        assertTrue(filter.isFinishing());
        main.restart().start().resume();
        // Ignition on with no driver leaves only vehicle 2, so the subtitle counts 1.
        assertEquals("V2", StandIn.shown(main.get(), "V2"));
        assertEquals("1 veículos", main.get().getSupportActionBar().getSubtitle());
    }

    @Test
    public void savedFilterRulesPickTheMatchingVehicles() {
        // Each pair is {app, usr}. app 1 keeps ignition on (V1V2) and 2 keeps it off (V3V4). usr 1
        // keeps vehicles with a driver (V1V3) and 2 those without (V2V4). The rules combine, so
        // {2, 1} gives V3, and {0, 0} keeps all four.
        int[][] filters = {{1, 0}, {2, 0}, {0, 1}, {0, 2}, {2, 1}, {0, 0}};
        String[] expected = {"V1V2", "V3V4", "V1V3", "V2V4", "V3", "V1V2V3V4"};
        VehicleListFragment list = (VehicleListFragment) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_vehicle_list);
        for (int i = 0; i < filters.length; i++) {
            main.get().getSharedPreferences("FILTER", Context.MODE_PRIVATE).edit()
                    .putInt("app", filters[i][0]).putInt("usr", filters[i][1]).commit();
            // null means no search text, so only the saved preferences decide the rows.
            list.filterVehicles(null);
            assertEquals(expected[i], StandIn.shown(main.get(), expected[i]));
        }
    }

    @Test
    public void filterScreenStartsFilterLoaderWhichFetchesTheFilterWithTheAccountValues() throws Exception {
        // A filter with one group pair and no operations is stored so the loader's answer can be
        // compared with it as exact text.
        standIn.data.put("filter", new JSONObject().put("group", new JSONArray().put(new JSONArray().put("1").put("2")))
                .put("operation", new JSONArray()));
        standIn.write();
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        Fragment fragment = filter.getSupportFragmentManager().findFragmentById(android.R.id.content);

        // loadInBackground runs directly on the test thread, so the answer is checked without
        // waiting for the loader's callback.
        String answer = ((FilterLoader) LoaderManager.getInstance(fragment).<String>getLoader(0)).loadInBackground();

        assertEquals(standIn.data.getJSONObject("filter").toString(), answer);
    }

    @Test
    public void filterScreenWithoutAnAnswerKeepsItsRows() {
        // With the server stopped, the loader's request gets no answer.
        standIn.stop();
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        Fragment fragment = filter.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Waits for the loader to finish so the check runs after its failure has been handled.
        AppLauncher.idleUntil(() -> !LoaderManager.getInstance(fragment).hasRunningLoaders(), 10000);

        assertTrue(!LoaderManager.getInstance(fragment).hasRunningLoaders());
        // The rows do not depend on the answer, so the driver row's title is still shown.
        assertEquals("Estado do motorista", text(filter.findViewById(R.id.filter_recycler_view), 1, R.id.text_title));
    }
}
