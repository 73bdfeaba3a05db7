/*
 * Builds a full-width popup menu from layout_custom_menu and wires its five items (about, update,
 * setting, feedback, exit) to one click listener, so the caller tells them apart by view id. The
 * caller also supplies the touch interceptor and the key listener. Each call inflates a new view
 * and replaces the static pop reference, which keeps only the most recently built window.
 */
package com.wj.factory;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.wj.market.R;

public final class MyMenu {
	private static PopupWindow pop = null;
	public static PopupWindow getMenu(Activity activity, OnClickListener itemsOnClick, OnTouchListener popTouch, OnKeyListener popKey){
		LayoutInflater inflater = activity.getLayoutInflater();
		View menuView = inflater.inflate(R.layout.layout_custom_menu, null);
		pop=new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		//设置动画效果
		pop.setAnimationStyle(R.style.pop_anim_style);
		pop.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.pop_menu_bg));
		// Focusable lets the popup take key events. Outside touchable lets touches outside the
		// window reach it.
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);
		// The content view must be able to take focus in touch mode for popKey to receive key
		// presses.
		menuView.setFocusableInTouchMode(true);
		//设置拦截
		pop.setTouchInterceptor(popTouch);
		menuView.setOnKeyListener(popKey);
		LinearLayout amenu = (LinearLayout)menuView.findViewById(R.id.menu_about);
		LinearLayout umenu = (LinearLayout)menuView.findViewById(R.id.menu_update);
		LinearLayout smenu = (LinearLayout)menuView.findViewById(R.id.menu_setting);
		LinearLayout fmenu = (LinearLayout)menuView.findViewById(R.id.menu_feedback);
		LinearLayout emenu = (LinearLayout)menuView.findViewById(R.id.menu_exit);
		amenu.setOnClickListener(itemsOnClick);
		umenu.setOnClickListener(itemsOnClick);
		smenu.setOnClickListener(itemsOnClick);
		emenu.setOnClickListener(itemsOnClick);
		fmenu.setOnClickListener(itemsOnClick);
		return pop;
	}
}
