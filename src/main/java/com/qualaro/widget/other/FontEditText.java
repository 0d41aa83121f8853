/*
 * Sets AppConfig.TYPEFACE_DEFAULT at construction, so a typeface assigned to that field later does
 * not reach views that already exist. The one-argument constructor passes to the two-argument one.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import core.app.model.AppConfig;

/**
 * An edit text in the app's default typeface.
 */
public class FontEditText extends AppCompatEditText {
    public FontEditText(Context context) {
        this(context, null);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(AppConfig.TYPEFACE_DEFAULT);
    }
}
