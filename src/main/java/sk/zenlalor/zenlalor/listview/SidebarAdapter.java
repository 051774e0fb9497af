/*
 * Lists PLC services in a sidebar and highlights the last chosen one. Every row gets the single
 * click listener given to the constructor. onItemClicked clears the highlight on the last
 * remembered row, records the chosen item and asks for that item's row to be rebound. Binding
 * marks a row selected when its item equals mSelectedItem and remembers that row's view in
 * mSelectedView, so the next click can clear it.
 */
package sk.zenlalor.zenlalor.listview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import sk.zenlalor.zenlalor.PlcService;
import sk.zenlalor.zenlalor.R;

public class SidebarAdapter extends RecyclerView.Adapter<SidebarAdapter.ViewHolder> {

    private ArrayList<PlcService> plcServices;
    private View.OnClickListener clickListener;

    /**
     * Set only while binding, to the last row view bound as selected.
     */
    View mSelectedView = null;
    /**
     * Compared with equals, so the selection carries over to an equal item after setPlcServices.
     */
    PlcService mSelectedItem = null;

    public SidebarAdapter(ArrayList<PlcService> plcServices, View.OnClickListener clickListener) {
        this.plcServices = plcServices;
        this.clickListener = clickListener;
    }

    public ArrayList<PlcService> getPlcServices() {
        return plcServices;
    }

    /**
     * Replaces the list and rebinds every row; the highlight stays on any new item equal to
     * mSelectedItem.
     */
    public void setPlcServices(ArrayList<PlcService> plcServices) {
        this.plcServices = plcServices;
        notifyDataSetChanged();
    }

    @Override
    public SidebarAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sidebar_item, parent, false);
        return new ViewHolder(v, clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final PlcService item = plcServices.get(position);
        holder.setupByPlcService(item);
    }

    @Override
    public int getItemCount() {
        return plcServices.size();
    }

    public void onItemClicked(View v, PlcService item) {
        // highlight clicked item
        if(mSelectedView != null){
            mSelectedView.setSelected(false);
        }

        // The rebind runs on a later layout pass, by which time mSelectedItem below already holds
        // the new item, so the row binds as selected.
        notifyItemChanged(plcServices.indexOf(item));

        mSelectedItem = item;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView plcNameTextView;
        private final View plcItemView;

        public ViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView);
            plcNameTextView = (TextView) itemView.findViewById(R.id.plcNameTextView);
            plcItemView = itemView;
            // The listener receives only the clicked row view; no position or item is passed to
            // it.
            itemView.setOnClickListener(onClickListener);
        }

        public void setupByPlcService(final PlcService item) {
            plcNameTextView.setText(item.getName());
            if (item.equals(mSelectedItem)) {
                plcItemView.setSelected(true);
                mSelectedView = plcItemView;
            } else {
                // The else branch is needed because recycled views may still carry an earlier
                // selected state.
                plcItemView.setSelected(false);
            }
        }
    }
}
