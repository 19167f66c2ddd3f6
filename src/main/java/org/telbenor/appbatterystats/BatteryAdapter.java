/*
 * Shows PowerEntry rows in a RecyclerView, each with a name, usage in mAh and an icon, and passes
 * a tapped row's entry to a listener. setItems swaps in a new list and redraws every row. Each
 * view holder reads from the adapter's current list at tap time, so a click always maps into the
 * list being shown.
 */
package org.telbenor.appbatterystats;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BatteryAdapter extends RecyclerView.Adapter<BatteryAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(PowerEntry entry);
    }

    /**
     * Starts empty so getItemCount is 0 before setItems; setItems stores the caller's list itself
     * rather than a copy.
     */
    private List<PowerEntry> items = new ArrayList<>();
    private final OnItemClickListener listener;

    public BatteryAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<PowerEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_battery_row, parent, false);
        // The holder indexes into the adapter's current list when it is tapped.
        return new ViewHolder(view, listener, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PowerEntry entry = items.get(position);
        holder.name.setText(entry.name);
        // One decimal place, so 12.345 shows as "12.3 mAh"; the default locale decides the decimal
        // separator.
        holder.mah.setText(String.format("%.1f mAh", entry.mah));
        holder.icon.setImageDrawable(entry.icon);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, mah;
        ImageView icon;

        ViewHolder(View v, OnItemClickListener listener, BatteryAdapter adapter) {
            super(v);
            name = v.findViewById(R.id.app_name);
            mah = v.findViewById(R.id.app_mah);
            icon = v.findViewById(R.id.app_icon);
            v.setOnClickListener(x -> {
                // Taps that arrive while the holder has no bound position, such as during a data
                // reload, are dropped instead of indexing the list.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(adapter.items.get(getAdapterPosition()));
                }
            });
        }
    }
}
