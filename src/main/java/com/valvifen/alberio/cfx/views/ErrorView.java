/*
 * Builds a compound view: each constructor inflates error_view_layout into this LinearLayout, then
 * keeps its error_text TextView so setError_message can change the shown text.
 */
package com.valvifen.alberio.cfx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvifen.alberio.cfx.R;

public class ErrorView extends LinearLayout {

    TextView error_message;

    public ErrorView(Context context) {
        super(context);
        init(context);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View.inflate(context, R.layout.error_view_layout, this);
        // Keeps focus from reaching the inflated children, so the view takes focus as one unit.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        // Must follow the inflate call, since the TextView exists only once the layout is
        // attached.
        error_message = (TextView) findViewById(R.id.error_text);

    }

    public void setError_message(String error) {
        this.error_message.setText(error);
    }
}
