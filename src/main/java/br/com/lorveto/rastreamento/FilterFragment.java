/*
 * Shows two filter rows, ignition state and driver state, and lets the user pick a value for each
 * from a single-choice dialog. The picks are kept in the private "FILTER" preferences under "app"
 * and "usr" as array indexes. onCreate turns them into subtitles in the filterArgs bundle, and
 * that same bundle is handed to FilterAdapter, which reports row clicks back through
 * onFilterSelected. After a pick, the preference is saved, the subtitle in filterArgs is rewritten
 * and the bundle is passed to the adapter again. A FilterLoader fetches a JSON answer that
 * onLoadFinished parses.
 */
package br.com.lorveto.rastreamento;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterFragment extends Fragment implements LoaderManager.LoaderCallbacks<String>, FilterAdapter.OnFilterClickListener{

    private static final String TAG = "FLEETAPP-" + FilterFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private FilterAdapter adapter;
    private SharedPreferences prefs;
    /**
     * Holds "ign_title", "drv_title", "ign_sub_title" and "drv_sub_title". It is filled in
     * onCreate, which runs before onCreateView, so the adapter's first bundle is already filled.
     */
    private Bundle filterArgs;

    public FilterFragment() {
    }

    public static FilterFragment newInstance(){
        return new FilterFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses loader id 0 with no arguments. If a loader with this id already exists, as after a
        // configuration change, it is reused and its last result is delivered again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // The toolbar is only shown when hosted by its own activity
        if (activity instanceof FilterActivity){
            Toolbar toolbar = view.findViewById(R.id.filter_toolbar);
            toolbar.setVisibility(View.VISIBLE);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null){
                // Elevation is given in pixels, so the shadow depth varies with screen density.
                actionBar.setElevation(4);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        LinearLayoutManager manager = new LinearLayoutManager(getContext());

        recyclerView = view.findViewById(R.id.filter_recycler_view);
        recyclerView.setLayoutManager(manager);
        // With a fixed size, RecyclerView does not re-measure itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext()));

        // The adapter gets the same Bundle object that the dialogs later rewrite. setFilterArgs is
        // called again after each change so the rows show the new subtitle.
        adapter = new FilterAdapter(filterArgs, this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle must exist before the two update calls below, which write into it.
        filterArgs = new Bundle();
        filterArgs.putString("ign_title", getResources().getString(R.string.ignition_state));
        filterArgs.putString("drv_title", getResources().getString(R.string.driver_state));
        prefs = requireContext().getSharedPreferences("FILTER", Context.MODE_PRIVATE);
        // A missing preference gives index 0, the first entry of each array. Example: a saved
        // "app" of 2 makes "ign_sub_title" the third string of ignitionArray.
        updateIgnitionSubtitle(prefs.getInt("app", 0));
        updateDriverSubtitle(prefs.getInt("usr", 0));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; every call yields a new FilterLoader.
        return new FilterLoader(requireContext());
    }

    /**
     * Malformed JSON is only logged, so the screen keeps its current state. A missing "group" or
     * "operation" key also raises JSONException and stops the parsing. No answer (null) leaves the
     * screen as it is too.
     */
    @Override
    public void onLoadFinished(Loader<String> loader, String solution) {
        Log.d(TAG, "onLoadFinished");
        // FilterLoader returns null when the request fails, gets a non-OK status or reads an empty
        // body.
        if (solution == null){
            return;
        }

        try{
            JSONObject json = new JSONObject(solution);

            // Each element of both arrays must itself be an array holding at least two entries,
            // read as id and count. A shorter inner array also ends the parsing with
            // JSONException.
            JSONArray group = json.getJSONArray("group");
            JSONArray operation = json.getJSONArray("operation");

            // Entries are parsed into ContentValues but not stored anywhere
            for (int i = 0; i < group.length(); i++){
                JSONArray arr = group.getJSONArray(i);
                ContentValues cv = new ContentValues();
                cv.put("id", arr.getString(0));
                cv.put("count", arr.getString(1));
            }

            for (int i = 0; i < operation.length(); i++){
                JSONArray arr = operation.getJSONArray(i);
                ContentValues cv = new ContentValues();
                cv.put("id", arr.getString(0));
                cv.put("count", arr.getString(1));
            }


        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "JSONException error ", e);
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }

    @Override
    public void onFilterSelected(int position) {

        Log.d(TAG, "FilterAdapter.ClickListener : " + position);

        AlertDialog.Builder builder;

        switch (position){

            case 0:
                builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.ignition_state);
                // The stored index is preselected. Tapping an entry applies it at once and closes
                // the dialog, with no confirm button.
                builder.setSingleChoiceItems(R.array.ignitionArray, prefs.getInt("app", 0),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                SharedPreferences.Editor e = prefs.edit();
                                e.putInt("app", which);
                                // apply() writes to disk asynchronously, but the in-memory value
                                // changes at once, so a later getInt here already sees it.
                                e.apply();

                                // The subtitle must be written into filterArgs before the bundle
                                // is pushed to the adapter. Example: choosing the second entry
                                // (which = 1) stores "app" = 1 and sets "ign_sub_title" to
                                // ignitionArray[1].
                                updateIgnitionSubtitle(which);
                                adapter.setFilterArgs(filterArgs);

                                dialog.dismiss();
                            }
                        });
                // Cancel only closes the dialog, and the stored choice and subtitle stay as they
                // were.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create();
                // show() builds the dialog from the builder and displays it.
                builder.show();
                break;

            case 1:
                builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.driver_state);
                builder.setSingleChoiceItems(R.array.driverArray, prefs.getInt("usr", 0),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // These are the same steps as the ignition case, using the "usr"
                                // key, driverArray and "drv_sub_title".
                                SharedPreferences.Editor e = prefs.edit();
                                e.putInt("usr", which);
                                e.apply();

                                updateDriverSubtitle(which);
                                adapter.setFilterArgs(filterArgs);

                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
        adapter = null;
        filterArgs = null;
    }

    /**
     * prefsIndex must be a valid index of ignitionArray, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    private void updateIgnitionSubtitle(int prefsIndex){
        String value = getResources().getStringArray(R.array.ignitionArray)[prefsIndex];
        filterArgs.putString("ign_sub_title", value);
    }

    /**
     * prefsIndex must be a valid index of driverArray, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    private void updateDriverSubtitle(int prefsIndex){
        String value = getResources().getStringArray(R.array.driverArray)[prefsIndex];
        filterArgs.putString("drv_sub_title", value);
    }
}
