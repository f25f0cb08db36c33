/*
 * When the toggle changes state, the count shown on the ToggleButton goes up or down by one. The
 * new value is written to both the on and off texts, so the two labels always match.
 */
package com.selsatia.giza.listener;

import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.selsatia.giza.tools.GizaHelper;

import java.text.DecimalFormat;

public class CountCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only plain counts are adjusted; abbreviated ones (with ".", K, M or B) stay as they are

        int count;
        ToggleButton button = (ToggleButton) buttonView;
        // The off text is read as the current count whatever the state, which works because both
        // texts are always set to the same value below.
        String countText = button.getTextOff().toString();

        if (!"".equals(countText) && !countText.contains(".") && !countText.contains("K") && !countText.contains("M") && !countText.contains("B")) {

            count = Integer.valueOf(countText);

            // For example, "41" becomes 42 when checked, and 40 when unchecked.
            if (isChecked) {
                count++;
            } else {
                // Unchecking never takes the count below zero.
                if (count > 0) {
                    count--;
                }
            }

            DecimalFormat formatter = new DecimalFormat("#,###");
            button.setTextOn(GizaHelper.numberFormat(formatter.format(count)));
            button.setTextOff(GizaHelper.numberFormat(formatter.format(count)));
        }
    }
}
