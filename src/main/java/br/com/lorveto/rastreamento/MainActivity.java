/*
 * Wires the list fragment's callbacks to the rest of the app. A chosen vehicle either opens a
 * detail screen or, when the layout has a detail container, fills that pane. The row count goes to
 * the action bar subtitle. The search box and the filter menu item both drive the list's
 * filtering. The search view exists only after the options menu is built, and the list is filtered
 * again each time this screen restarts.
 */
package br.com.lorveto.rastreamento;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

/**
 * Launcher: hosts the vehicle list, and on a wide screen the detail beside it.
 */
public class MainActivity extends AppCompatActivity implements VehicleListFragment.OnVehicleListListener {

    /**
     * Placeholder account sent as "usr" and "app" with every request to the tracking service.
     */
    static final String USR = "demo";
    static final String APP = "rastreamento";

    /**
     * Looked up by id in activity_main. Every search and filter call below goes through it and
     * assumes the layout holds that fragment.
     */
    private VehicleListFragment listFragment;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onRestart checks it before reading
     * the query.
     */
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listFragment = (VehicleListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_vehicle_list);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from FilterActivity: the saved filter applies at once, unless a search is typed.
        listFragment.filterVehicles(searchView == null ? null : searchView.getQuery().toString());
    }

    /**
     * The id is the adapter's row id, as VehicleListTest checks against getItemId. It travels
     * under the key position in both branches.
     */
    @Override
    public void onVehicleSelected(long vehicleId) {
        // The wide layout holds a detail container beside the list.
        if (findViewById(R.id.detail_container) == null) {
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("position", vehicleId);
            startActivity(intent);
            return;
        }
        // The first tap in the wide layout finds no fragment and adds one with the id in its
        // arguments. Later taps call loadVehicle on that same fragment, so the pane is not
        // replaced.
        DetailFragment detail = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.detail_container);
        if (detail == null) {
            Bundle args = new Bundle();
            args.putLong("position", vehicleId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_container, DetailFragment.newInstance(args)).commit();
        } else {
            detail.loadVehicle(vehicleId);
        }
    }

    @Override
    public void onCountChanged(int count) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The count fills the vehicles format string, so 2 rows read as 2 veículos in the
            // tests.
            actionBar.setSubtitle(getString(R.string.vehicles, count));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        // Kept in a field so onRestart can reapply whatever text is typed.
        searchView = (SearchView) menu.findItem(R.id.main_action_search).getActionView();
        // Typing and submitting both filter at once. An emptied box passes the empty string, which
        // the tests show falls back to the saved filter.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listFragment.filterVehicles(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                listFragment.filterVehicles(newText);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_action_filter) {
            startActivity(new Intent(this, FilterActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
