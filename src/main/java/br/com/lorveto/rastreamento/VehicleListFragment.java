/*
 * Lists vehicles from the local content provider using two loaders: loader 100 runs a
 * LastUpdateLoader to sync the latest positions, and loader 101 queries LastUpdateColumns with a
 * filter. Swipe-to-refresh restarts both loaders. Loader 101's filter comes either from the
 * "FILTER" preferences (ignition and driver) or from a search query passed in through
 * filterVehicles. The host activity must implement OnVehicleListListener, which receives vehicle
 * clicks and the row count after each query.
 */
package br.com.lorveto.rastreamento;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

import br.com.lorveto.rastreamento.data.RastreamentoContract;

public class VehicleListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        VehicleListAdapter.VehicleClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "TRACKER-" + VehicleListFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private SharedPreferences filterPreferences;
    private TextView statusView;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnVehicleListListener listener;
    private VehicleListAdapter adapter;

    @Override
    public void onRefresh() {
        // Loader 101 is restarted with null args, so onCreateLoader builds its selection from the
        // filter preferences.
        LoaderManager.getInstance(this).restartLoader(100, null, this);
        LoaderManager.getInstance(this).restartLoader(101, null, this);
    }

    @Override
    public void onVehicleClick(long vehicleId) {
        listener.onVehicleSelected(vehicleId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement OnVehicleListListener; any other host makes attaching
        // throw.
        if (context instanceof OnVehicleListListener) {
            listener = (OnVehicleListListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");

        // 100 synchronizes the latest positions, 101 queries the local vehicle list
        if (id == 100) {

            // The status bar and the refresh spinner both show syncing here; onLoadFinished for
            // loader 100 resets them.
            statusView.setBackgroundColor(MapTheme.colorOrange);
            statusView.setTextColor(MapTheme.colorWhite);
            statusView.setText(R.string.syncing);
            swipeRefresh.setRefreshing(true);
            return new LastUpdateLoader(getContext());

        } else {
            // A non-empty Bundle carries a search selection from filterVehicles; null or an empty
            // Bundle means the preference filters are used.
            if (args != null && !args.isEmpty()) {
                String selection = args.getString("selection");
                String[] selectionArgs = args.getStringArray("selectionArgs");
                return new CursorLoader(
                        requireContext(),
                        RastreamentoContract.LastUpdateColumns.contentUri,
                        null,
                        selection,
                        selectionArgs,
                        null);
            } else {
                String selection;
                // For both keys, 0 means no filter and 1 or 2 choose a condition; any other value
                // adds nothing for that key. With app = 1 and usr = 2 the selection is "ignition =
                // 1 AND driver IS NULL "; with both 0 it is an empty string.
                int filterApplication = filterPreferences.getInt("app", 0);
                int filterUser = filterPreferences.getInt("usr", 0);
                StringBuilder stringBuilder = new StringBuilder();
                if (filterApplication != 0) {
                    if (filterApplication == 1) {
                        stringBuilder.append("ignition = 1 ");
                    } else if (filterApplication == 2) {
                        stringBuilder.append("ignition = 0 ");
                    }
                }
                if (filterUser != 0) {
                    if (filterApplication != 0) {
                        stringBuilder.append("AND ");
                    }
                    if (filterUser == 1) {
                        stringBuilder.append("driver IS NOT NULL ");
                    } else if (filterUser == 2) {
                        stringBuilder.append("driver IS NULL ");
                    }
                }
                selection = stringBuilder.toString();

                return new CursorLoader(
                        requireContext(),
                        RastreamentoContract.LastUpdateColumns.contentUri,
                        null,
                        selection,
                        null,
                        null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter preferences are read here so that onCreateLoader can build its selection
        // later.
        filterPreferences = requireContext().getSharedPreferences("FILTER", Context.MODE_PRIVATE);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vehicle_list, container, false);

        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView = rootView.findViewById(R.id.vehicle_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext()));
        recyclerView.setLayoutManager(layoutManager);
        // A view made again after its old one was destroyed shows the adapter that already holds
        // the rows; the first view gets it in onLoadFinished.
        recyclerView.setAdapter(adapter);

        statusView = rootView.findViewById(R.id.text_view_last_update);

        // initLoader reconnects to loaders that already exist, so the sync does not run again when
        // only the view is recreated; loader 101 starts with an empty Bundle, which selects the
        // preference filters.
        LoaderManager.getInstance(this).initLoader(100, null, this);
        LoaderManager.getInstance(this).initLoader(101, new Bundle(), this);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // The loaders are destroyed when the fragment detaches from its activity, along with the
        // listener reference.
        LoaderManager.getInstance(this).destroyLoader(100);
        LoaderManager.getInstance(this).destroyLoader(101);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        Log.d(TAG, "onLoadFinished " + id);

        if (id == 100) {
            // The spinner stops whether the sync succeeded or not.
            swipeRefresh.setRefreshing(false);
            if (data != null) {
                // Only whether this cursor is null matters, so it is closed straight away.
                data.close();
                // The provider's change notice can come before loader 101's cursor listens for
                // it, which would leave the list on the old rows, so 101 is told once more here.
                LoaderManager.getInstance(this).getLoader(101).onContentChanged();
                statusView.setBackgroundColor(MapTheme.colorOffWhite);
                statusView.setTextColor(MapTheme.colorGrey);

                Date date = new Date();
                // The time shown is the device time when the sync finished; the leading space in
                // the pattern separates it from the "updated" label.
                SimpleDateFormat sdf = new SimpleDateFormat(" dd/MM/yyyy HH:mm:ss");
                String syncDate = getResources().getString(R.string.updated) + sdf.format(date);
                statusView.setText(syncDate);

            } else {
                statusView.setBackgroundColor(MapTheme.colorRed);
                statusView.setTextColor(MapTheme.colorWhite);
                statusView.setText(R.string.failed);
            }

        } else if (id == 101 && data != null) {
            // The first cursor creates the adapter and attaches it; later cursors go to
            // changeCursor, which swaps in the new cursor and closes the one it replaces.
            if (adapter == null) {
                adapter = new VehicleListAdapter(data, this);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.changeCursor(data);
            }
            // The count reflects the current filter or search, not the full vehicle list.
            listener.onCountChanged(data.getCount());
        }
    }

    public interface OnVehicleListListener {
        void onVehicleSelected(long vehicleId);

        void onCountChanged(int count);
    }

    /**
     * A non-empty query is trimmed, wrapped in % and bound four times, so "  abc " becomes "%abc%"
     * and matches any driver, reference, license or identifier that contains "abc". A null or
     * empty query restarts loader 101 with an empty Bundle, which brings back the preference
     * filters.
     */
    public void filterVehicles(String query) {
        if (!TextUtils.isEmpty(query)) {
            String trim = query.trim();
            query = "%" + trim + "%";
            String selection = "driver LIKE ? OR reference LIKE ? OR license LIKE ? OR identifier LIKE ?";
            String[] selectionArgs = {query, query, query, query};
            Bundle args = new Bundle();
            args.putString("selection", selection);
            args.putStringArray("selectionArgs", selectionArgs);
            LoaderManager.getInstance(this).restartLoader(101, args, this);
        } else {
            LoaderManager.getInstance(this).restartLoader(101, new Bundle(), this);
        }
    }
}
