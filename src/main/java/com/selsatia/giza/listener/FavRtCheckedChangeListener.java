package com.selsatia.giza.listener;

import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.selsatia.giza.tools.GizaHelper;

import java.text.DecimalFormat;

public class FavRtCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        ToggleButton toggleButton = (ToggleButton) compoundButton;
        String count = toggleButton.getTextOff().toString().trim();
        // Only plain integers are adjusted; abbreviated counts such as ones with ".", "K", "M" or
        // "B" are left alone.
        if (!"".equals(count) && !count.contains(".") && !count.contains("K") && !count.contains("M") && !count.contains("B")) {
            int count_val = Integer.valueOf(count);
            if (b)
                ++count_val;
            else {
                // Unchecking never drives the count below zero.
                if (count_val > 0)
                    --count_val;
            }
            // Both texts are set, so the toggle shows the same number in either state.
            toggleButton.setTextOn(GizaHelper.numberFormat(new DecimalFormat("#,###").format(count_val)));
            toggleButton.setTextOff(GizaHelper.numberFormat(new DecimalFormat("#,###").format(count_val)));
        }
    }
}
