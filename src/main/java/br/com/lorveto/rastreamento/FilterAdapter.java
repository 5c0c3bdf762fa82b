/*
 * Shows exactly two filter rows, one for ignition and one for driver, whose titles and subtitles
 * come from a Bundle the caller supplies. A click on a row passes that row's position to the
 * OnFilterClickListener given at construction, so the caller has to know that 0 is ignition and 1
 * is driver. setFilterArgs swaps in a new Bundle and redraws both rows from it.
 */
package br.com.lorveto.rastreamento;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private Bundle filterArgs;
    private final OnFilterClickListener listener;

    FilterAdapter(Bundle filterArgs, OnFilterClickListener listener) {
        this.filterArgs = filterArgs;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count is fixed at two, matching cases 0 and 1 in onBindViewHolder; the default
        // branch there never runs while this stays 2.
        return 2;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        // Holders are reused across positions, so the position is stored at every bind and the
        // click handler reports the row the holder shows now.
        holder.setPosition(position);
        switch (position) {

            case 0: {
                holder.titleView.setText(filterArgs.getString("ign_title"));
                holder.subtitleView.setText(filterArgs.getString("ign_sub_title"));
                break;
            }

            case 1: {
                holder.titleView.setText(filterArgs.getString("drv_title"));
                holder.subtitleView.setText(filterArgs.getString("drv_sub_title"));
                break;
            }

            default:
                break;
        }
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;
        View view = inflater.inflate(R.layout.filter_recycler_view_holder, parent, shouldAttachToParentImmediately);
        return new FilterViewHolder(view);
    }

    /**
     * notifyDataSetChanged makes both rows bind again, so they read their text from the new
     * Bundle.
     */
    void setFilterArgs(Bundle filterArgs) {
        this.filterArgs = filterArgs;
        notifyDataSetChanged();
    }

    public interface OnFilterClickListener {
        void onFilterSelected(int position);
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView subtitleView;
        private int position;

        FilterViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text_title);
            subtitleView = itemView.findViewById(R.id.text_subtitle);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position stored by the last setPosition call, not one fixed when
                    // the holder was created.
                    listener.onFilterSelected(position);
                }
            });
        }

        void setPosition(int position) {
            this.position = position;
        }
    }
}
