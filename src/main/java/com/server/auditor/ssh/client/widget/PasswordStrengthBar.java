/*
 * Shows a password score as a row of four coloured segments. On construction the layout is
 * inflated into this view, and the four segment views are collected and painted a neutral
 * translucent colour. setStrength then repaints every segment from the score alone. Calls can
 * therefore come in any order, and each one fully replaces the previous display.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;

import debug.log.DebugLogger;

public class PasswordStrengthBar extends LinearLayout {

    private View[] strengthViews;

    public PasswordStrengthBar(Context context) {
        super(context);
        initViews();
    }

    public PasswordStrengthBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PasswordStrengthBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.password_strength_bar_layout, this);

        // The segment count is fixed at four, and the loops use the array length. Adding a segment
        // needs both a new view id here and a matching view in the layout.
        strengthViews = new View[4];
        strengthViews[0] = rootView.findViewById(R.id.view1);
        strengthViews[1] = rootView.findViewById(R.id.view2);
        strengthViews[2] = rootView.findViewById(R.id.view3);
        strengthViews[3] = rootView.findViewById(R.id.view4);
        for (int i = 0; i < strengthViews.length; i++) {
            strengthViews[i].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_alpha_12));
        }
    }

    public void setStrength(int score) {
        DebugLogger.debug("password score: %d", score);

        // Each segment is first reset to neutral and then coloured. A score of 0 marks only the
        // first segment in the red accent. A score n colours segments 0 to n-1 with the alternate
        // accent. For example, score 2 colours the first two and leaves two neutral. A score above
        // 4 colours all four, and a negative score colours none.
        for (int i = 0; i < strengthViews.length; i++) {
            strengthViews[i].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_alpha_12));

            if (i == 0 && score == 0) {
                strengthViews[0].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.termius_red_accent));

            } else if (i < score) {
                strengthViews[i].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.alt_accent));
            }
        }
    }
}
