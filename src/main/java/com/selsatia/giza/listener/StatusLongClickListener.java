/*
 * Opens a per-row menu on long press, using the adapter to hold the one visible menu and the view
 * that opened it. A long press on the view that opened the open menu just closes it. A long press
 * elsewhere closes the old menu and shows this listener's menu.
 */
package com.selsatia.giza.listener;

import android.view.View;

import com.selsatia.giza.adapters.StatusAdapter;
import com.selsatia.giza.tools.GizaHelper;

public class StatusLongClickListener implements View.OnLongClickListener {
	private View menu;
	private StatusAdapter adapter;

	public StatusLongClickListener(StatusAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public void setMenu(View menu) {
		this.menu = menu;
	}

	@Override
	public boolean onLongClick(View v) {
		GizaHelper.setLongClick(true);
		View clickedOverFlow = adapter.getClickedOverflow();
		View visibleMenu = adapter.getVisibleMenu();
		if (clickedOverFlow != null && clickedOverFlow.equals(v)) {
			hideLastMenu(visibleMenu, clickedOverFlow);
		} else {
			hideLastMenu(visibleMenu, clickedOverFlow);
			// setMenu must have been called first, since showMenu uses the menu field directly.
			showMenu(v);
		}
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

	private void hideLastMenu(View visibleMenu, View clickedOverflow) {
		if (visibleMenu != null) {
			visibleMenu.setVisibility(View.GONE);
			adapter.setVisibleMenu(null);
		}
		if (clickedOverflow != null) {
			adapter.setClickedOverFlow(null);
		}
	}

	private void showMenu(View v) {
		// set visible menu
		menu.setVisibility(View.VISIBLE);
		adapter.setVisibleMenu(menu);
		adapter.setClickedOverFlow(v);
	}
}
