/*
 * Backs the editable list of PLC services, where each row shows a name, a visibility toggle and an
 * edit button. The adapter works directly on the list passed to its constructor: drag moves and
 * visibility clicks change that list in place and then hand the same list object to
 * ChangeListener.plcsChanged. Edit clicks pass the bound item to showEditPlcDialog. Drag events
 * arrive through the ItemTouchHelperAdapter and ItemTouchHelperViewHolder methods.
 */
package sk.zenlalor.zenlalor.listview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import sk.zenlalor.zenlalor.PlcService;
import sk.zenlalor.zenlalor.R;

public class PlcSettingsAdapter extends RecyclerView.Adapter<PlcSettingsAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Shared with the caller and with ChangeListener; reorders and visibility changes are made on
     * this very list.
     */
    private final ArrayList<PlcService> plcServices;
    private final OnStartDragListener mDragStartListener;
    private final ChangeListener mChangeListener;

    public PlcSettingsAdapter(ArrayList<PlcService> plcServices, OnStartDragListener dragStartListener, ChangeListener changeListener) {
        mChangeListener = changeListener;
        mDragStartListener = dragStartListener;
        this.plcServices = plcServices;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PlcService item = plcServices.get(position);
        holder.setupByPlcService(item);
    }

    @Override
    public int getItemCount() {
        return plcServices.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Collections.swap exchanges only the two entries, e.g. moving 1 to 2 on [A, B, C] gives
        // [A, C, B], and notifyItemMoved animates the same change.
        Collections.swap(plcServices, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        // The listener is told on each move step of a drag, each time with the whole current
        // order.
        mChangeListener.plcsChanged(plcServices);
        // Every move is reported as done.
        return true;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Both methods receive the adapter's own objects, not copies, so edits made through them are
     * seen on the next bind.
     */
    public interface ChangeListener {
        void plcsChanged(ArrayList<PlcService> plcs);
        void showEditPlcDialog(PlcService plcService);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private final TextView plcNameTextView;
        private final View visibilityButton;
        private final View editButton;
        private final View plcItemView;

        public ViewHolder(View itemView) {
            super(itemView);
            plcNameTextView = (TextView) itemView.findViewById(R.id.plcNameTextView);
            visibilityButton = itemView.findViewById(R.id.visibilityButton);
            editButton = itemView.findViewById(R.id.editButton);
            plcItemView = itemView;
        }

        public void setupByPlcService(final PlcService item) {
            plcNameTextView.setText(item.getName());
            visibilityButton.setSelected(item.isVisible());

            visibilityButton.setOnClickListener(null);
            // Holders are recycled, so the listener is rebuilt on every bind to capture the item
            // now shown in this row.
            visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The model is toggled first and the button state is then read back from it,
                    // so the view always mirrors the stored value.
                    item.setVisibility(!item.isVisible());
                    visibilityButton.setSelected(item.isVisible());
                    mChangeListener.plcsChanged(plcServices);
                }
            });

            // Rebound each time for the same reason as the visibility listener.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mChangeListener.showEditPlcDialog(item);
                }
            });
        }

        @Override
        public void onItemSelected() {
            // Hover marks the row while it is being dragged; onItemClear resets it when the drag
            // ends.
            itemView.setHovered(true);
        }

        @Override
        public void onItemClear() {
            itemView.setHovered(false);
        }
    }
}
