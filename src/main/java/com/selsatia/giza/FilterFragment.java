/*
 * Dialog for managing filter words stored as one string set under FILTER_WORDS in the SHARED_PREF
 * preferences. Adding a non-empty word writes the enlarged set and appends the word to the list.
 * Each row's delete button writes the set without its word and removes the row. The list is filled
 * from the stored set when the view is created, so its order follows the set's iteration order.
 */
package com.selsatia.giza;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterFragment extends DialogFragment {
    public static final String SHARED_PREF = "filterfragment";
    public static final String FILTER_WORDS = "filter_words";
    private SharedPreferences mSharedPref;
    private View mAddFilter;
    private View mCloseFilter;
    private ListView mFilterList;
    private FilterAdapter mFilterAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The same file that FilterAdapter's delete handler opens through SHARED_PREF.
        mSharedPref = activity.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filter, container, false);
        final EditText editText = (EditText) v.findViewById(R.id.filter_editor);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        mAddFilter = v.findViewById(R.id.filter_add);
        mAddFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable filter = editText.getText();
                // Empty input is ignored.
                if (filter.length() > 0) {
                    // Preferences keep the set they hand out, so a copy is changed.
                    Set<String> currentWords = new HashSet<>(mSharedPref.getStringSet(FILTER_WORDS,
                            new HashSet<String>()));
                    currentWords.add(filter.toString());
                    SharedPreferences.Editor editor = mSharedPref.edit();
                    // clear() removes every key in the file before the set is written back, so the
                    // file ends up holding only FILTER_WORDS.
                    editor.clear();
                    editor.putStringSet(FILTER_WORDS, currentWords);
                    editor.apply();
                    // The stored set keeps a word once, so the list shows it once too.
                    if (mFilterAdapter.getPosition(filter.toString()) < 0) {
                        mFilterAdapter.add(filter.toString());
                    }
                    mFilterAdapter.notifyDataSetChanged();
                    // Empties the editor for the next word.
                    editText.setText("");
                }
            }
        });
        mCloseFilter = v.findViewById(R.id.filter_close);
        mCloseFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mFilterList = (ListView) v.findViewById(R.id.filter_list);
        // The set is only read here, copied into a list for the adapter, so no copy is needed.
        Set<String> currentWords = mSharedPref.getStringSet(FILTER_WORDS, new HashSet<String>());
        ArrayList<String> words = new ArrayList<>();
        words.addAll(currentWords);
        // The resource id 0 goes unused because getView inflates row_filter itself.
        mFilterAdapter = new FilterAdapter(getActivity(), 0, words);
        mFilterList.setAdapter(mFilterAdapter);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAddFilter.setOnClickListener(null);
        mCloseFilter.setOnClickListener(null);
        // Detaches the adapter and click listeners from the views.
        mFilterList.setAdapter(null);
    }

    /**
     * Adapter whose rows show a word with a delete button that removes the word from both the
     * preferences and the list.
     */
    private static class FilterAdapter extends ArrayAdapter<String> {
        public FilterAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String word = getItem(position);
            View v = convertView;
            // Recycled rows are reused, and the delete listener is replaced on every bind so it
            // removes the word now shown.
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.row_filter, parent, false);
            }
            TextView tv = (TextView) v.findViewById(R.id.filter_text);
            tv.setText(word);
            View deleteWord = v.findViewById(R.id.filter_delete);
            deleteWord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The static adapter has no fragment, so the preferences are opened through
                    // the clicked view's context.
                    SharedPreferences sp = v.getContext().getSharedPreferences(FilterFragment.SHARED_PREF, Context
                            .MODE_PRIVATE);
                    Set<String> currentWords = new HashSet<>(sp.getStringSet(FilterFragment.FILTER_WORDS,
                            new HashSet<String>()));
                    // Removing a word that is no longer stored leaves the set unchanged.
                    currentWords.remove(word);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.clear();
                    editor.putStringSet(FILTER_WORDS, currentWords);
                    editor.apply();
                    // Takes the first matching entry out of the list, then redraws it.
                    remove(word);
                    notifyDataSetChanged();
                }
            });
            return v;
        }
    }
}
