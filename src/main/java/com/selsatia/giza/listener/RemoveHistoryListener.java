/*
 * On a tap, asks the search fragment to remove one saved search by its id; the fragment is held
 * weakly, so once it has been collected the tap does nothing.
 */
package com.selsatia.giza.listener;

import android.view.View;

import com.selsatia.giza.SearchFragment;

import java.lang.ref.WeakReference;

public class RemoveHistoryListener implements View.OnClickListener{
    private  WeakReference<SearchFragment> weakFragment;
    private long savedId;

    public void setArguments(WeakReference<SearchFragment> weakFragment,long savedId){
        this.weakFragment = weakFragment;
        this.savedId = savedId;
    }

    @Override
    public void onClick(View view) {
        SearchFragment searchFragment = weakFragment.get();
        if(searchFragment != null)
            searchFragment.removeHistorySearch(savedId);
    }
}
