/*
 * Lays out one string inside a padded rectangle and paints it over an optional background. Both
 * constructors end in setBounds, which derives the inner area inset by the padding and places the
 * text rectangle inside it according to Align. offsetTo moves the box and repeats that layout,
 * shrink trims the box to the text, and draw fills bounds and then draws the text clipped to the
 * inner area.
 */
package jp.ne.tordavel.calpadpro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * テキスト部分に配置調整とともに描画します
 */
public class TextDrawer {
	String text;
	Rect bounds, inner;
	Rect textBounds;
	int padding;
	Align align;
	Paint fgPaint, bgPaint;
	Paint.FontMetrics fm;
	
	enum Align { LEFT_TOP, CENTER_TOP, RIGHT_TOP,
		              LEFT_CENTER, CENTER, RIGHT_CENTER,
		              LEFT_BOTTOM, CENTER_BOTTOM, RIGHT_BOTTOM }

	public TextDrawer(String text, int fontSize, int padding, int fg, int bg, Align align) {
		this.text = text;
		this.padding = padding;
		this.align = align;
		
		bgPaint = new Paint();
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(bg);
		
		fgPaint = new Paint();
		fgPaint.setTextSize(fontSize);
		fgPaint.setAntiAlias(true);
		fgPaint.setColor(fg);
		
		fm = fgPaint.getFontMetrics();
		Rect rect = new Rect();
		fgPaint.getTextBounds(text, 0, text.length(), rect);
		// Negative inset grows the measured glyph box by padding on every side; its top is usually
		// negative because glyph bounds are relative to the baseline.
		rect.inset(-padding, -padding);
		
		setBounds(rect);
	}

	public TextDrawer(String text, Paint fg, Paint bg, Rect bounds, int padding, Align align) {
		this.text = text;
		this.padding = padding;
		this.align = align;

		fgPaint = fg;
		bgPaint = bg;
		
		fm = fgPaint.getFontMetrics();
		
		setBounds(bounds);
	}

	public void offsetTo(int newLeft, int newTop) {
		bounds.offsetTo(newLeft, newTop);
		setBounds(bounds);
	}

	public void setBounds(Rect rect) {
		// A null rect sizes the box from the measured width and font size; for example, width 40,
		// size 12 and padding 2 give 0,0,44,16.
		if (rect == null) {
			int w = (int) fgPaint.measureText(text);
			rect = new Rect(0, 0, padding*2 + w, (int) (fgPaint.getTextSize() + padding*2));
		}

		bounds = new Rect(rect);
		inner = new Rect(bounds);
		inner.inset(padding, padding);

		textBounds = new Rect();
		fgPaint.getTextBounds(text, 0, text.length(), textBounds);
		// Height is forced to the font size rather than the glyph extent, so only the width
		// measured by getTextBounds is kept.
		textBounds.bottom = textBounds.top + (int) fgPaint.getTextSize();
		
		if (align==Align.LEFT_TOP || align==Align.CENTER_TOP || align==Align.RIGHT_TOP) {
			textBounds.offsetTo(inner.left, inner.top);
		}
		if (align==Align.LEFT_CENTER || align==Align.CENTER || align==Align.RIGHT_CENTER) {
			// Example: inner top 10 and height 20 with text height 12 give a text top of 10 + 10 -
			// 6 = 14.
			textBounds.offsetTo(inner.left, inner.top + inner.height()/2 - textBounds.height()/2);
		}
		if (align==Align.LEFT_BOTTOM || align==Align.CENTER_BOTTOM || align==Align.RIGHT_BOTTOM) {
			textBounds.offsetTo(inner.left, inner.bottom - textBounds.height());
		}

		if (align==Align.LEFT_TOP || align==Align.LEFT_CENTER || align==Align.LEFT_BOTTOM) {
		}
		if (align==Align.CENTER_TOP || align==Align.CENTER || align==Align.CENTER_BOTTOM) {
			textBounds.offsetTo(inner.centerX() - textBounds.width()/2, textBounds.top);
		}
		if (align==Align.RIGHT_TOP || align==Align.RIGHT_CENTER || align==Align.RIGHT_BOTTOM) {
			textBounds.offsetTo(inner.right - textBounds.width(), textBounds.top);
		}
		
		Utils.log("setBounds: input=" + rect + " -> " + toString());
	}

	/**
	 * Keeps left and top, cuts inner to the measured text width by the font size, and extends
	 * bounds by padding only on the right and bottom; textBounds is not recomputed.
	 */
	public void shrink() {
		int w = (int) fgPaint.measureText(text);
		int h = (int) fgPaint.getTextSize();
		inner.right = inner.left + w;
		inner.bottom = inner.top + h;
		bounds.right = inner.right + padding;
		bounds.bottom = inner.bottom + padding;
	}

	public void draw(Canvas canvas) {
		if (bgPaint != null) {
			canvas.drawRect(bounds, bgPaint);
		}
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipRect(inner);
		// textBounds.top is the top of the line, so subtracting the negative ascent moves down to
		// the baseline that drawText expects.
		canvas.drawText(text, textBounds.left, textBounds.top - fm.ascent, fgPaint);
		canvas.restore();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("TextDrawer {");
		buf.append("text:"); buf.append(text); buf.append(" ");
		buf.append("bounds:"); buf.append(bounds); buf.append(" ");
		buf.append("inner:"); buf.append(inner); buf.append(" ");
		buf.append("textBounds:"); buf.append(textBounds); buf.append(" ");
		buf.append("align:"); buf.append(align) ; buf.append(" ");
		buf.append("font-size:"); buf.append(fm.descent-fm.top); buf.append(" ");
		buf.append("}");
		
		return buf.toString();
	}
	
}
