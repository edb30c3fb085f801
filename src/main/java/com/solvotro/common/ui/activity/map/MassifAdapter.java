/*
 * RecyclerView adapter with one row per MassifInfo, showing its unique id as text and forwarding
 * taps to a listener. It stores the list it is given by assignment. The owner therefore changes
 * that same list and then calls refresh, which redraws every row.
 */
package com.solvotro.common.ui.activity.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvotro.common.R;
import com.solvotro.common.model.MassifInfo;

import java.util.List;

/**
 * 地块列表；持有传入的列表，数据变化后 refresh
 */
public class MassifAdapter extends RecyclerView.Adapter<MassifAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(MassifInfo data);
    }

    private final Context context;
    private List<MassifInfo> list;
    private OnItemClickListener listener;

    public MassifAdapter(Context context) {
        this.context = context;
    }

    public void setList(List<MassifInfo> list) {
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_massif, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Each row's click handler captures the item bound at that moment. The listener is read at
        // tap time, so it may be set after binding.
        MassifInfo data = list.get(position);
        holder.tvName.setText(data.getUniqueId());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(data);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Until setList is called, the adapter reports no rows.
        return list == null ? 0 : list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView tvName;

        Holder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }
}
