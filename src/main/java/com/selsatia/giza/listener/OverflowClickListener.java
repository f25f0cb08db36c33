/*
 * Toggles a per-item overflow menu, using the adapter to remember which menu is open and which
 * overflow button opened it, so opening one menu closes the last. Tapping the same button again
 * closes its menu, while tapping another closes the old menu and opens this listener's menu.
 * setMenu must be called before a click.
 */
package com.selsatia.giza.listener;

import android.view.View;

import com.selsatia.giza.adapters.StatusAdapter;

public class OverflowClickListener implements View.OnClickListener {
    private View menu;
    private StatusAdapter adapter;

    public OverflowClickListener(StatusAdapter adapter){
        this.adapter = adapter;
    }

    public void setMenu(View menu){
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        View lastOverflow = adapter.getClickedOverflow();
        View visibleMenu = adapter.getVisibleMenu();
        if (lastOverflow != null && lastOverflow.equals(view))
        {
            hideLastMenu(visibleMenu,lastOverflow);
        }else
        {
            hideLastMenu(visibleMenu,lastOverflow);
            showMenu(view);
        }
    }

    private void hideLastMenu(View lastMenu,View lastOverflow){
        if (lastMenu != null)
        {
            lastMenu.setVisibility(View.GONE);
            adapter.setVisibleMenu(null);
        }
        if (lastOverflow != null)
        {
            adapter.setClickedOverFlow(null);
        }

    }

    private void showMenu(View overflow){
        menu.setVisibility(View.VISIBLE);
        adapter.setVisibleMenu(menu);
        adapter.setClickedOverFlow(overflow);
    }
}
