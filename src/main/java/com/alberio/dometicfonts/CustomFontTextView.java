/*
 * A TextView that sets its typeface from one of eight Gibson font files, chosen by an integer
 * style code. Both constructors read the code from the textStyleExt layout attribute, defaulting
 * to NORMAL, and pass it to setTextStyleExt. That method stores the code and applies the face that
 * selectTypeface returns. selectTypeface loads through FontCache, so each file name is read from
 * assets once and then reused.
 */
package com.alberio.dometicfonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontTextView extends TextView {

	/**
	 * Style codes for setTextStyleExt and the textStyleExt attribute. Codes 1 to 7 each pick a
	 * font file; 0 and any other value give the regular face.
	 */
	public static final int NORMAL = 0;
	public static final int BOLD = 1;
	public static final int ITALIC = 2;
	public static final int BOLD_ITALIC = 3;
	public static final int LIGHT = 4;
	public static final int SEMIBOLD = 5;
	public static final int LIGHT_ITALIC = 6;
	public static final int SEMIBOLD_ITALIC = 7;

	/**
	 * Holds the last code passed in, even one that fell back to regular, so getTextStyleExt
	 * returns it unchanged.
	 */
	private int mTextStyleExt;

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyCustomFont(context, attrs);
	}

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyCustomFont(context, attrs);
	}

	public int getTextStyleExt() {
		return mTextStyleExt;
	}

	public void setTextStyleExt(int textStyleExt) {
		setTextStyleExt(getContext(), textStyleExt);
	}

	public void setTextStyleExt(Context context, int textStyleExt) {
		mTextStyleExt = textStyleExt;
		setTypeface(selectTypeface(context, textStyleExt));
	}

	private void applyCustomFont(Context context, AttributeSet attrs) {
		// A missing attribute gives NORMAL. The array is recycled in finally before the typeface
		// is applied, so a failed read cannot leak it.
		TypedArray attrsArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, 0, 0);
		int textStyle;
		try {
			textStyle = attrsArray.getInteger(R.styleable.CustomFontTextView_textStyleExt, NORMAL);
		} finally {
			attrsArray.recycle();
		}
		setTextStyleExt(context, textStyle);
	}

	/**
	 * Protected so a subclass can map the same codes to other faces. For example, 9 reaches the
	 * default branch and gives Gibson-Regular.
	 */
	protected Typeface selectTypeface(Context context, int fontStyle) {
		Typeface typeface;
		switch (fontStyle) {
			case BOLD: {
				typeface = FontCache.getFont(context, "Gibson-Bold.otf");
				break;
			}
			case ITALIC: {
				typeface = FontCache.getFont(context, "Gibson-Italic.otf");
				break;
			}
			case BOLD_ITALIC: {
				typeface = FontCache.getFont(context, "Gibson-BoldItalic.otf");
				break;
			}
			case LIGHT: {
				typeface = FontCache.getFont(context, "Gibson-Light.otf");
				break;
			}
			case SEMIBOLD: {
				typeface = FontCache.getFont(context, "Gibson-SemiBold.otf");
				break;
			}
			case LIGHT_ITALIC: {
				typeface = FontCache.getFont(context, "Gibson-LightItalic.otf");
				break;
			}
			case SEMIBOLD_ITALIC: {
				typeface = FontCache.getFont(context, "Gibson-SemiBoldItalic.otf");
				break;
			}
			default:
				typeface = FontCache.getFont(context, "Gibson-Regular.otf");
		}
		return typeface;
	}
}
