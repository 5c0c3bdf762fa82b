/*
 * Binds rows of the last-update table to list items. For the row the cursor is on, bindView reads
 * the columns named in LastUpdateColumns and sets the text, colours, rotation and visibility of a
 * VehicleViewHolder. Holders are built once per inflated item layout and then reused, so the
 * optional views are hidden again in onViewRecycled and set explicitly in bindView. Each holder
 * keeps its row's _ID, and a tap on the item passes that id to the VehicleClickListener given to
 * the constructor.
 */
package br.com.lorveto.rastreamento;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.Locale;

import br.com.lorveto.rastreamento.data.RastreamentoContract.LastUpdateColumns;

public class VehicleListAdapter extends CursorRecyclerAdapter<VehicleListAdapter.VehicleViewHolder> {
    /**
     * Captured once at construction, and bindView formats all its numbers with it, so a later
     * change of the default locale does not reach this adapter.
     */
    private final Locale locale;
    /**
     * Shared by every holder; its onVehicleClick receives the _ID of the tapped row.
     */
    private final VehicleClickListener listener;

    VehicleListAdapter(Cursor cursor, VehicleClickListener listener) {
        super(cursor);

        this.locale = Locale.getDefault();
        this.listener = listener;
    }

    @Override
    public VehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the item view itself; passing parent
        // still lets the item root's layout params apply.
        View rootView = inflater.inflate(R.layout.vehicle_recycler_view_holder, parent, false);
        return new VehicleViewHolder(rootView);
    }

    @Override
    public void onViewRecycled(VehicleViewHolder holder) {
        // Resets the optional views when a holder leaves the screen.
        holder.batteryProgress.setVisibility(View.INVISIBLE);
        holder.driverText.setVisibility(View.INVISIBLE);
        holder.driverIcon.setVisibility(View.INVISIBLE);
        holder.referenceImage.setVisibility(View.INVISIBLE);
        holder.referenceText.setVisibility(View.INVISIBLE);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // Adds nothing to the parent's behaviour; onCreateViewHolder ignores viewType, so every
        // row uses the same layout.
        return super.getItemViewType(position);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void bindView(VehicleViewHolder holder, Cursor cursor) {
        // Stored first so the click handler set in the holder constructor, which reads itemId at
        // click time, reports this row and not the row the holder showed before.
        holder.setItemId(cursor.getLong(cursor.getColumnIndex(LastUpdateColumns._ID)));

        Date utc = new Date(cursor.getLong(cursor.getColumnIndex(LastUpdateColumns.UTC)));
        long timestamp = utc.getTime();

        Date now = new Date();
        long currentTimestamp = now.getTime();

        // A UTC value later than the device clock makes this negative. It then counts as under an
        // hour (green) and, since no unit is above zero, it reads Agora.
        long elapsedTime = currentTimestamp - timestamp;
        // Integer division truncates each unit. Example: an update 90 minutes old gives 5,400,000
        // ms, 90 minutes, 1 hour and 0 days, so the text is -1h in orange.
        long elapsedMinutes = (elapsedTime / 1000) / 60;
        long elapsedHours = elapsedMinutes / 60;
        long elapsedDays = elapsedHours / 24;

        // Colour by age of the last update: under 1 h, 4 h, 12 h, or older
        if (elapsedTime < 3600000) {
            holder.elapsedText.setTextColor(MapTheme.colorGreen);
            holder.directionImage.setImageResource(R.drawable.ic_direction_green);
        } else if (elapsedTime < 14400000) {
            holder.elapsedText.setTextColor(MapTheme.colorOrange);
            holder.directionImage.setImageResource(R.drawable.ic_direction_yellow);
        } else if (elapsedTime < 43200000) {
            holder.elapsedText.setTextColor(MapTheme.colorRed);
            holder.directionImage.setImageResource(R.drawable.ic_direction_red);
        } else {
            holder.elapsedText.setTextColor(MapTheme.colorBlack);
            holder.directionImage.setImageResource(R.drawable.ic_direction_black);
        }

        String timeInterval;

        // The largest non-zero unit is shown, so 26 hours gives -1d. An update 59 seconds old
        // gives 0 minutes and falls through to Agora.
        if (elapsedDays > 0) {
            timeInterval = String.format(locale, "-%1$dd", elapsedDays);
        } else if (elapsedHours > 0) {
            timeInterval = String.format(locale, "-%1$dh", elapsedHours);
        } else if (elapsedMinutes > 0) {
            timeInterval = String.format(locale, "-%1$dm", elapsedMinutes);
        } else {
            timeInterval = "Agora";
        }

        holder.elapsedText.setText(timeInterval);
        holder.identifierText.setText(cursor.getString(cursor.getColumnIndex(LastUpdateColumns.IDENTIFIER)));

        // Any positive stored value counts as on. Zero or a negative value greys both the icon and
        // the identifier.
        boolean ignitionOn = (cursor.getInt(cursor.getColumnIndex(LastUpdateColumns.IGNITION)) > 0);
        if (!ignitionOn) {
            holder.ignitionImage.setColorFilter(MapTheme.colorDarkGrey);
            holder.identifierText.setTextColor(MapTheme.colorDarkGrey);
        } else {
            holder.ignitionImage.setColorFilter(MapTheme.colorGreen);
            holder.identifierText.setTextColor(MapTheme.colorGreen);
        }

        holder.licenseText.setText(cursor.getString(cursor.getColumnIndex(LastUpdateColumns.LICENSE)));

        // The stored integer is used directly as the arrow's rotation in degrees; the arrow's
        // colour was already chosen above from the update's age.
        float deg = cursor.getInt(cursor.getColumnIndex(LastUpdateColumns.DIRECTION));
        holder.directionImage.setRotation(deg);

        String driver = cursor.getString(cursor.getColumnIndex(LastUpdateColumns.DRIVER));
        // A null or empty driver hides both views. INVISIBLE rather than GONE keeps the space they
        // take, so rows stay the same height.
        if (driver != null && !TextUtils.isEmpty(driver)) {
            holder.driverText.setText(driver);
            holder.driverText.setVisibility(View.VISIBLE);
            holder.driverIcon.setVisibility(View.VISIBLE);
        } else {
            holder.driverText.setVisibility(View.INVISIBLE);
            holder.driverIcon.setVisibility(View.INVISIBLE);
        }

        String reference = cursor.getString(cursor.getColumnIndex(LastUpdateColumns.REFERENCE));
        if (reference != null && !TextUtils.isEmpty(reference)) {
            holder.referenceImage.setVisibility(View.VISIBLE);
            holder.referenceText.setVisibility(View.VISIBLE);

            holder.referenceText.setText(reference);

            // Read with getInt even though the schema declares this column TEXT; SQLite converts
            // numeric text. A value outside 0 to 5 reaches default and leaves the filter and text
            // colour the holder had from an earlier binding.
            int refColor = cursor.getInt(cursor.getColumnIndex(LastUpdateColumns.REF_COLOR));
            switch (refColor) {
                case 0:
                    holder.referenceImage.setColorFilter(MapTheme.colorRed);
                    holder.referenceText.setTextColor(MapTheme.colorRed);
                    break;
                case 1:
                    holder.referenceImage.setColorFilter(MapTheme.colorBlue);
                    holder.referenceText.setTextColor(MapTheme.colorBlue);
                    break;
                case 2:
                    holder.referenceImage.setColorFilter(MapTheme.colorPink);
                    holder.referenceText.setTextColor(MapTheme.colorPink);
                    break;
                case 3:
                    holder.referenceImage.setColorFilter(MapTheme.colorGreen);
                    holder.referenceText.setTextColor(MapTheme.colorGreen);
                    break;
                case 4:
                    holder.referenceImage.setColorFilter(MapTheme.colorOrange);
                    holder.referenceText.setTextColor(MapTheme.colorOrange);
                    break;
                case 5:
                    holder.referenceImage.setColorFilter(MapTheme.colorPurple);
                    holder.referenceText.setTextColor(MapTheme.colorPurple);
                    break;
                default:
                    break;
            }
        } else {
            holder.referenceImage.setVisibility(View.INVISIBLE);
            holder.referenceText.setVisibility(View.INVISIBLE);
        }

        int speed = cursor.getInt(cursor.getColumnIndex(LastUpdateColumns.SPEED));
        // Speed is shown as a bare integer, formatted with the stored locale.
        String speedStr = String.format(locale, "%1$d", speed);
        holder.speedText.setText(speedStr);

        float supply = cursor.getFloat(cursor.getColumnIndex(LastUpdateColumns.SUPPLY));
        // One decimal place, with the stored locale's decimal separator. For example, 12.46
        // becomes 12.5.
        String supplyStr = String.format(locale, "%1$.1f", supply);
        holder.powerText.setText(supplyStr);

        int powerState = cursor.getInt(cursor.getColumnIndex(LastUpdateColumns.PWR_STATE));
        // Hidden first, so a holder reused from a row that showed the bar does not keep it when
        // this row's state does not call for it.
        holder.batteryProgress.setVisibility(View.INVISIBLE);
        // Bit 0x80 flags the alternate power state; the low 7 bits select whether the battery level is shown
        if ((powerState & 0x80) != 0) {
            holder.powerText.setTextColor(MapTheme.colorRed);

            // The battery bar is shown only for the low-7-bit codes 0, 1, 3, 5 and 6.
            int powerBits = (powerState & 0x7F);
            // Example: a state of 0x83 has low bits 3, so the bar shows the percent column. A
            // state of 0x82 gives 2, so the bar stays hidden, although the text is still red.
            if (powerBits == 0 || powerBits == 1 || powerBits == 3 || powerBits == 5 || powerBits == 6) {
                holder.batteryProgress.setVisibility(View.VISIBLE);

                int percentTensao = cursor.getInt(cursor.getColumnIndex(LastUpdateColumns.PERCENT_TENSAO));
                // ProgressBar clamps the value to its own range, which comes from the item layout.
                holder.batteryProgress.setProgress(percentTensao);
            }
        } else {
            holder.powerText.setTextColor(MapTheme.colorGreen);
        }
    }

    /**
     * An inner, non-static class so the click handler can reach the adapter's listener. Views are
     * looked up once here instead of on every bind.
     */
    class VehicleViewHolder extends RecyclerView.ViewHolder {
        final ImageView directionImage;
        final TextView elapsedText;
        final ImageView ignitionImage;
        final TextView identifierText;
        final TextView licenseText;
        final ImageView driverIcon;
        final TextView driverText;
        final ImageView referenceImage;
        final TextView referenceText;
        final TextView speedText;
        final TextView powerText;
        final ProgressBar batteryProgress;
        /**
         * Overwritten by setItemId on every bind; reading it at click time ties the tap to the row
         * currently shown.
         */
        private long itemId;

        VehicleViewHolder(final View itemView) {
            super(itemView);
            directionImage = itemView.findViewById(R.id.image_direction);
            elapsedText = itemView.findViewById(R.id.text_update_elapse);
            ignitionImage = itemView.findViewById(R.id.image_ignition);
            identifierText = itemView.findViewById(R.id.text_identifier);
            licenseText = itemView.findViewById(R.id.text_license);
            driverIcon = itemView.findViewById(R.id.image_driver);
            driverText = itemView.findViewById(R.id.text_driver);
            referenceImage = itemView.findViewById(R.id.image_reference);
            referenceText = itemView.findViewById(R.id.text_reference);
            speedText = itemView.findViewById(R.id.text_speed);
            powerText = itemView.findViewById(R.id.text_power);
            batteryProgress = itemView.findViewById(R.id.progress_battery);

            // One listener per holder for its whole life; rebinding changes only itemId.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onVehicleClick(itemId);
                }
            });
        }

        void setItemId(long itemId) {
            this.itemId = itemId;
        }
    }

    /**
     * Implemented by whoever creates the adapter. The id it receives is the _ID primary key from
     * LastUpdateColumns, not the ID text column.
     */
    public interface VehicleClickListener {
        void onVehicleClick(long itemId);
    }
}
