/*
 * Keeps the number shown on a toggle button in step with its checked state, raising it by one on
 * check and lowering it by one on uncheck.
 */
package com.selsatia.giza.listener;

import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.selsatia.giza.tools.GizaHelper;

import java.text.DecimalFormat;

public class FavRtCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ToggleButton toggleButton = (ToggleButton) compoundButton;
        String count = toggleButton.getTextOff().toString().trim();
        // Only a plain number read from the off text is changed; text with ".", "K", "M" or "B" is
        // left as it is, so "12" checked becomes 13 while "1.2K" stays.
        if (!"".equals(count) && !count.contains(".") && !count.contains("K") && !count.contains("M") && !count.contains("B")) {
            int countValue = Integer.valueOf(count);
            if (isChecked)
                ++countValue;
            else {
                // Unchecking at 0 keeps 0 rather than going negative.
                if (countValue > 0)
                    --countValue;
            }
            toggleButton.setTextOn(GizaHelper.numberFormat(new DecimalFormat("#,###").format(countValue)));
            toggleButton.setTextOff(GizaHelper.numberFormat(new DecimalFormat("#,###").format(countValue)));
        }
    }
}
