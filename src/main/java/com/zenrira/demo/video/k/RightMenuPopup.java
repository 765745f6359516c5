/*
 * Base for the narrow right-hand menus such as PlaylistMenu and SpeedMenu: a 180 dp wide,
 * full-height PopupWindow holding a vertical RecyclerView. Subclasses call setAdapter and then
 * showAt to display rows. The popup is focusable and touchable outside with a transparent
 * background, so a tap outside closes it.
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

public class RightMenuPopup {
	private View contentView;
	private PopupWindow popupWindow;
	private RecyclerView recyclerView;

	public RightMenuPopup(@NonNull Context context) {
		this.context = context;
		// Uses the menu layout shared with RightPanelPopup; only its RecyclerView is wired here.
		contentView = View.inflate(context, R.layout.bsyv_p_right_menu_layout, null);
		// Fixed 180 dp width converted to pixels; height follows the parent.
		int width = DensityUtils.dpToPx(context, 180f);
		popupWindow = new PopupWindow(contentView, width, LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.BSY_player_ui_popwin_anim_style);
		// Lets the popup lay out against the whole screen rather than the window's decor insets;
		// clipping is disabled further down to the same end.
		setLayoutInScreen(popupWindow, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		popupWindow.setClippingEnabled(false);

		initViews();
	}

	/**
	 * Sets PopupWindow's private mLayoutInScreen field through reflection, only on Lollipop and
	 * later; if the field is missing or inaccessible the exception is printed and the popup keeps
	 * its default.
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
		// Needs context, which the constructor assigns before calling initViews.
		recyclerView.setLayoutManager(new LinearLayoutManager(context));

		TextView titleView = contentView.findViewById(R.id.player_right_menu_title);

	}
	public void dismissPopup()
	{
		popupWindow.dismiss();
	}
	private Context context;



	/**
	 * Must be called before showAt for the list to have rows; each call replaces the previous
	 * adapter.
	 */
	protected void setAdapter( RecyclerView.Adapter adapter) {
		recyclerView.setAdapter(adapter);
	}

	protected void showAt(@NonNull View anchorView) {
		// Pinned to the right edge with no offset; the anchor view only supplies the window token.
		popupWindow.showAtLocation(anchorView, Gravity.RIGHT,0,0);
	}

}
