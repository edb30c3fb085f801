/*
 * Button whose color background turns colorPrimaryDark while pressed and is colorPrimary
 * otherwise. It has only the constructor used when inflating from XML.
 */
package com.solvotro.common.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.solvotro.common.R;

/**
 * 按下时变色的按钮
 */
public class StateButton extends AppCompatButton {

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimaryDark)));
        // A StateListDrawable uses the first matching entry, and the empty state set matches any
        // state. This default must therefore come after the pressed entry.
        background.addState(new int[]{}, new ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimary)));
        setBackground(background);
        setTextColor(ContextCompat.getColor(context, R.color.title_text));
    }
}
