/*
 * A ViewGroup that places its children left to right and starts a new row when the next would pass
 * the content width. onMeasure and onLayout apply the same wrap rule to margin-inclusive widths,
 * so the measured height matches the rows laid out. Taps on words added by addWord go to the
 * single listener, if one is set.
 */
package com.landelor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lays its words out in rows, as text flows, each word a tappable view.
 */
public class FlowingText extends ViewGroup {
	/** Told of a tap on a word. */
	public interface TextClickListener {
		void onTextClick(TextView word);
	}

	private TextClickListener textClickListener;

	public FlowingText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextClickListener(TextClickListener listener) {
		textClickListener = listener;
	}

	/** Adds a word in the typeface and text appearance given, with the padding given. */
	public TextView addWord(String word, Typeface typeface, int style, int horizontalPadding, int verticalPadding) {
		final TextView view = new TextView(getContext());
		// The typeface is set after the appearance so it overrides any typeface the style names.
		view.setTextAppearance(style);
		view.setTypeface(typeface);
		view.setText(word);
		view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (textClickListener != null) {
					textClickListener.onTextClick(view);
				}
			}
		});
		// MarginLayoutParams is required, since onMeasure and onLayout cast every child's params
		// to it.
		addView(view, new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unspecified width means no wrapping; otherwise the row width is the spec's size less
		// horizontal padding.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int rowHeight = 0;
		int height = 0;
		int width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
			int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
			// x > 0 keeps at least one child per row, so a child wider than maxWidth sits alone.
			// With maxWidth 100 and widths 60 then 50, the second starts a new row.
			if (x > 0 && x + childWidth > maxWidth) {
				height += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			x += childWidth;
			width = Math.max(width, x);
			rowHeight = Math.max(rowHeight, childHeight);
		}
		// Adds the last row's height, which the loop never adds itself.
		height += rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int maxX = right - left - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
			if (x > getPaddingLeft() && x + childWidth > maxX) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			// Margins offset the child within its slot, and children are top-aligned in their row.
			child.layout(x + params.leftMargin, y + params.topMargin,
					x + params.leftMargin + child.getMeasuredWidth(), y + params.topMargin + child.getMeasuredHeight());
			x += childWidth;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
		}
	}
}
