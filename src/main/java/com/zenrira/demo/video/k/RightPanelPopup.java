/*
 * Base for the wider right-hand panel used by MoreVideoPopup: a 300 dp wide, full-height
 * PopupWindow holding a vertical RecyclerView, inflated from the more-video layout. Subclasses set
 * an adapter and then call showAt. It is focusable and touchable outside with a transparent
 * background, so a tap outside dismisses it.
 */
package com.zenrira.demo.video.k;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrira.video.R;
import com.zenrira.warrior.core.utils.DensityUtils;

import java.lang.reflect.Field;

public class RightPanelPopup {
	private View contentView;
	private PopupWindow popupWindow;
	private RecyclerView recyclerView;

	public RightPanelPopup(@NonNull Context context) {
		this.context = context;
		// A different layout from RightMenuPopup, but the same view ids are looked up in
		// initViews.
		contentView = View.inflate(context, R.layout.bsyv_p_right_menu_layout_more_video, null);
		// 300 dp wide, wider than the 180 dp menu, to fit grouped child rows.
		int width = DensityUtils.dpToPx(context, 300f);
		popupWindow = new PopupWindow(contentView, width, LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.BSY_player_ui_popwin_anim_style);
		// Lets the panel lay out against the full screen, with clipping disabled below for the
		// same reason.
		setLayoutInScreen(popupWindow, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		popupWindow.setClippingEnabled(false);

		initViews();
	}

	/**
	 * Reflectively sets PopupWindow's private mLayoutInScreen on Lollipop and later; a missing or
	 * inaccessible field is only printed.
	 */
	public static void setLayoutInScreen(PopupWindow popup, boolean in) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				Field field = PopupWindow.class.getDeclaredField("mLayoutInScreen");
				field.setAccessible(in);
				field.set(popup, in);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	private void initViews() {
		recyclerView = contentView.findViewById(R.id.player_right_menu_rv);
		// Relies on context having been assigned in the constructor before initViews runs.
		recyclerView.setLayoutManager(new LinearLayoutManager(context));

		TextView titleView = contentView.findViewById(R.id.player_right_menu_title);

	}
	public void dismissPopup()
	{
		popupWindow.dismiss();
	}
	private Context context;



	/**
	 * Each call replaces the current adapter; call it before showAt.
	 */
	protected void setAdapter( RecyclerView.Adapter adapter) {
		recyclerView.setAdapter(adapter);
	}

	protected void showAt(@NonNull View anchorView) {
		// Shown at the right edge with zero offset; the anchor only provides the window token.
		popupWindow.showAtLocation(anchorView, Gravity.RIGHT,0,0);
	}

}
