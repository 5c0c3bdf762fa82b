package br.com.lorveto.rastreamento;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter backed by a Cursor; rows must have an "_id" column, which supplies the
 * stable ids.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;
    private boolean dataValid;
    private int idColumn;

    CursorRecyclerAdapter(Cursor cursor) {
        if (cursor != null) {
            dataValid = true;
            this.cursor = cursor;
            // Throws at construction if "_id" is absent, before any id lookup.
            idColumn = cursor.getColumnIndexOrThrow("_id");
        } else {
            dataValid = false;
            this.cursor = null;
            idColumn = -1;
        }
        setHasStableIds(true);
    }

    /**
     * <p>Used to populate an unused view recycled by a {@code RecyclerView.Adapter }.</p>
     *
     * @param viewHolder {@link RecyclerView.ViewHolder} instance to use to populate
     * @param cursor     the cursor to use
     */
    public abstract void bindView(VH viewHolder, Cursor cursor);

    /**
     * <p>Swap in a new {@link Cursor}, returning the old {@link Cursor}.
     * Unlike {@link #changeCursor(Cursor)}, the returned old {@link Cursor} is <em>not</em> closed.</p>
     *
     * @param cursor The new cursor to be used.
     * @return Returns the previously set {@link Cursor}, or null if there was not one.
     * If the given new {@link Cursor} is the same instance as the previously set
     * {@link Cursor}, null is also returned.
     */
    private Cursor swapCursor(Cursor cursor) {
        // Returning null for the same cursor stops changeCursor from closing the cursor still in
        // use.
        if (cursor == this.cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        if (cursor != null) {
            dataValid = true;
            idColumn = this.cursor.getColumnIndexOrThrow("_id");
            /*
             * When we have a Cursor, refresh the data and notify the adapter
             * that the data is new.
             */
            notifyDataSetChanged();

        } else {
            // The rows removed are those of the old cursor, which changeCursor closes only after
            // this returns.
            idColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyItemRangeRemoved(0, oldCursor.getCount());
        }
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when the row can't be reached instead of throwing.
        if (hasStableIds() && dataValid && cursor != null) {
            if (cursor.moveToPosition(position)) {
                return cursor.getLong(idColumn);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Moves the cursor to the given position and binds that row to the holder.
     *
     * @param holder   The {@link RecyclerView.ViewHolder} which should be updated to represent
     *                 the contents of the item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // RecyclerView should not bind when getItemCount is 0, so reaching this with no valid data
        // is a state error.
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        cursor.moveToPosition(position);
        bindView(holder, cursor);
    }

    /**
     * Unlike swapCursor, closes the replaced cursor; the adapter owns every cursor passed in.
     */
    void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }
}
