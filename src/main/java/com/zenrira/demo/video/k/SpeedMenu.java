/*
 * Shows a fixed list of playback speeds in the right-hand menu and reports a tapped one as its
 * string. show builds a SpeedAdapter marked with the current speed, attaches it and opens the
 * popup.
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

public class SpeedMenu extends RightMenuPopup{
	private SpeedAdapter adapter;
	/**
	 * Speeds are kept as strings and both shown and reported as given, so the current speed must
	 * match one exactly: "1" does not mark "1.0".
	 */
	private final String[] speeds = new String[]{
			"0.5",
			"0.8",
			"1.0",
			"1.25",
			"1.5",
			"2.0"
	};

	private SpeedMenu.OnSpeedSelectedListener listener;

	public SpeedMenu(@NonNull Context context) {
		super(context);
	}

	/**
	 * No null check: a null currentSpeed simply leaves every row unhighlighted, and a null
	 * listener makes taps do nothing.
	 */
	public void show(@NonNull View anchorView, String currentSpeed, OnSpeedSelectedListener listener) {
		this.listener = listener;
		adapter = new SpeedAdapter(currentSpeed);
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
	class SpeedAdapter extends RecyclerView.Adapter<ItemHolder> {
		private String currentSpeed;

		public SpeedAdapter(String currentSpeed) {
			this.currentSpeed = currentSpeed;
		}

		@Override
		public void onBindViewHolder(@NonNull ItemHolder holder, final int position) {
			holder.label.setOnClickListener(v->onItemClick(position, v));
			// Shown with a prefix, e.g. "x 1.25", while the listener gets the bare "1.25".
			holder.label.setText("x " + speeds[position]);
			boolean selected = speeds[position].equals(currentSpeed);
			holder.label.setTextColor(selected?Color.parseColor("#00CAFF"):Color.WHITE);
		}

		@NonNull
		@Override
		public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = View.inflate(parent.getContext(), R.layout.bsyv_p_item_right_menu, null);
			return new ItemHolder(view);
		}

		@Override
		public int getItemCount() {
			return speeds.length;
		}

		/**
		 * Reports the string at the captured position; the popup is not dismissed here.
		 */
		private void onItemClick(int position, View v) {
			if (listener != null) {
				listener.onSpeedSelected(speeds[position]);
			}
		}
	}


	public interface OnSpeedSelectedListener {

		void onSpeedSelected(String speed);
	}
}
