/*
 * Shows the available video definitions in the right-hand menu and reports a tapped one to the
 * listener. show copies the list into a PlaylistAdapter, attaches it and opens the popup; the
 * entry passed as selected is drawn in a highlight color.
 */
package com.zenrira.demo.video.k;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrira.video.R;

import java.util.ArrayList;
import java.util.List;

import app.model.VideoDefinition;

public class PlaylistMenu extends RightMenuPopup{
	private PlaylistAdapter adapter;

	private PlaylistMenu.OnItemSelectedListener
			listener;

	public PlaylistMenu(@NonNull Context context) {
		super(context);
	}

	public void show(@NonNull View anchorView,List<VideoDefinition> definitionList, VideoDefinition selectedItem,
					 OnItemSelectedListener listener) {
		// A null list shows nothing and keeps the old listener.
		if (definitionList == null ) return;
		// Shared by all rows through onItemClick; replaced on each show.
		this.listener = listener;
		adapter = new PlaylistAdapter(definitionList,selectedItem);
		super.setAdapter(adapter);
		super.showAt(anchorView);
	}
	class ItemHolder extends RecyclerView.ViewHolder {
		private TextView label;

		public ItemHolder(@NonNull View itemView) {
			super(itemView);
			label = itemView.findViewById(R.id.player_item_right_menu_tv);

		}
	}
	class PlaylistAdapter extends RecyclerView.Adapter<ItemHolder> {
		List<VideoDefinition> items;
		private VideoDefinition selected;

		public PlaylistAdapter(List<VideoDefinition> items,VideoDefinition selectedItem ) {
			// Copies the list, so later changes to the caller's list do not reach the open menu.
			this.items = new ArrayList<>();
			this.items.addAll(items);
			this.selected = selectedItem;
		}

		@Override
		public void onBindViewHolder(@NonNull ItemHolder holder, final int position) {
			// The lambda captures the bind position, so the row index at bind time decides which
			// definition is reported.
			holder.label.setOnClickListener(v->onItemClick(position, v));
			holder.label.setText(items.get(position).getDisplayName());
			// Compares by identity: the selected definition must be the same instance as one in
			// the list, or no row is highlighted.
			holder.label.setTextColor(selected==items.get(position)?Color.parseColor("#00CAFF"):Color.WHITE);
		}

		@NonNull
		@Override
		public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = View.inflate(parent.getContext(), R.layout.bsyv_p_item_right_menu, null);
			return new ItemHolder(view);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * With no listener the tap is ignored; the popup is not dismissed here either way.
		 */
		private void onItemClick(int position, View v) {
			if (listener != null) {
				VideoDefinition item = items.get(position);
				listener.onItemSelected(item);
			}
		}
	}


	public interface OnItemSelectedListener {

		void onItemSelected(VideoDefinition definition);
	}
}
