/*
 * Shows an untitled dialog whose content is a square custom view for picking an ARGB colour. The
 * view keeps the chosen colour both as an int and as HSV. onDraw lays out five horizontal rows
 * (preview, hue, saturation, value and alpha) and records their centre Ys. onTouchEvent uses those
 * centres to map a touch's X to the matching component. Tapping the preview box stores the colour
 * on the dialog, dismisses it and notifies the listener.
 */
package jp.ne.tordavel.calpadpro;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

public class ColorPickerDialog extends Dialog {
	private OnColorChoosedListener listener;
	private static final String TAG = "calpadpro";
	private ColorPickerView view;
	private int color;

	public ColorPickerDialog(Context context, OnColorChoosedListener l, int color) {
		super(context);
		this.color = color;
		listener = l;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = new ColorPickerView(getContext(), color, this);
        // requestWindowFeature must be called before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
	}
	
	public interface OnColorChoosedListener {
        void onColorChoosed(int color);
    }
	
	private static class ColorPickerView extends View implements GestureDetector.OnGestureListener {
		private GestureDetector gd;
		/**
		 * padding is the total horizontal margin, split evenly between the two sides. strokeW, the
		 * row height, is set in onDraw.
		 */
		int padding = 10, strokeW;
		ColorPickerDialog dialog;
		int choosedColor;
		/**
		 * Mirrors choosedColor as hue, saturation and value; alpha is kept only in choosedColor.
		 */
		float[] choosedHsv = new float[3];
		int base;
		/**
		 * These row centres are computed in onDraw and read by the touch handlers.
		 */
		int hueY, saturationY, valueY, alphaY, chooseY;
		Paint whitePaint, blackPaint;

		public ColorPickerView(Context context, int initialColor, ColorPickerDialog dialog) {
			super(context);
			setColor(initialColor);
			gd = new GestureDetector(this);
			this.dialog = dialog;
			
			blackPaint = new Paint();
			blackPaint.setStyle(Paint.Style.FILL);
			blackPaint.setColor(Color.BLACK);
			
			whitePaint = new Paint();
			whitePaint.setStyle(Paint.Style.FILL);
			whitePaint.setColor(Color.WHITE);
		}
		
		private void setColor(int color) {
			choosedColor = color;
			Color.colorToHSV(color, choosedHsv);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        DisplayMetrics dm = getContext().getResources().getDisplayMetrics(); 
			// Ignores the measure specs and sizes a square at 4/5 of the shorter screen side; for
			// example, a 1080x1920 screen gives base 864.
			base = dm.widthPixels * 4/5;
			if(dm.widthPixels > dm.heightPixels) {
				base = dm.heightPixels * 4/5;
			}
			setMeasuredDimension(base, base);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// With base 864, strokeW is 86.
			strokeW = base / 10;
			int width = getWidth();
			// paddingを除いた */4 / 2で縦のピッチを計算
			int v = width - padding;
			// Rows sit two stroke heights apart. With strokeW 86 this gives pitch 172, chooseY 86,
			// hueY 258, saturationY 430, valueY 602 and alphaY 774, so the alpha bar ends at 817,
			// inside the 864 square.
			int pitch = strokeW * 4/2;
			// 一番上の行の中点
			int curr = strokeW/2;
			chooseY = curr + strokeW/2;
			hueY = chooseY + pitch;
			saturationY = hueY + pitch;
			valueY = saturationY + pitch;
			alphaY = valueY + pitch;
			// The cursor triangle is a third of the row height wide, for example 28 px.
			int cs = strokeW/3;
			// カーソルペイント
			Paint cp = new Paint();
			cp.setColor(Color.WHITE);
			cp.setStyle(Paint.Style.FILL);
			// 描画ペイント
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.0f);
			// 色相
			float[] hsv = new float[3];
			hsv[0] = 0f;
			hsv[1] = 1f;
			hsv[2] = 1f;
			// Draws one 1-px vertical line per column. The hue runs across v columns, so with v =
			// 854, column 427 has hue 180.
			for(int i=0; i<v; i++) {
				hsv[0] = 360f/v * i;
				paint.setColor(Color.HSVToColor(hsv));
				canvas.drawLine(
						padding/2+i, hueY - strokeW/2, 
						padding/2+i, hueY + strokeW/2, 
						paint);
			}
			// Places the cursor at the hue's share of the bar. The triangle's tip touches the top
			// edge of the bar and its base sits above the bar.
			canvas.drawPath(
					createCursor(padding/2 + choosedHsv[0] * v / 360, 
							hueY - strokeW/2, cs), cp);
			// 彩度
			int start = Color.HSVToColor(new float[]{choosedHsv[0], 0, choosedHsv[2]});
			int end = Color.HSVToColor(new float[]{choosedHsv[0], 1, choosedHsv[2]});
			Shader shader = new LinearGradient(0, 0, width - padding, 0, start, end, Shader.TileMode.CLAMP);
			paint.setStrokeWidth(strokeW);
			paint.setShader(null);
			paint.setShader(shader);
			canvas.drawLine(padding/2, saturationY, width - padding/2, saturationY, paint);
			canvas.drawPath(
					createCursor(padding/2 + choosedHsv[1] * v, 
							saturationY - strokeW/2, cs), cp);
			// 明度
			start = Color.HSVToColor(new float[]{choosedHsv[0], choosedHsv[1], 0});
			end = Color.HSVToColor(new float[]{choosedHsv[0], choosedHsv[1], 1});
			shader = new LinearGradient(0, 0, width - padding, 0, start, end, Shader.TileMode.CLAMP);
			paint.setShader(null);
			paint.setShader(shader);
			canvas.drawLine(padding/2, valueY, width - padding/2, valueY, paint);
			canvas.drawPath(
					createCursor(padding/2 + choosedHsv[2] * v, 
							valueY - strokeW/2, cs), cp);
			// 透明度
			{
				Rect bar = new Rect(padding/2, alphaY - strokeW/2, width - padding/2 - 1, alphaY + strokeW/2 - 1);
				// White plus a black checker pattern goes under the gradient so transparent shades
				// stay visible.
				canvas.drawRect(bar, whitePaint);
				drawCheck(canvas, bar);
				start = Utils.setColorAlpha(choosedColor, 0);
				end = Utils.setColorAlpha(choosedColor, 255);
				shader = new LinearGradient(0, 0, width - padding, 0, start, end, Shader.TileMode.CLAMP);
				paint.setShader(null);
				paint.setShader(shader);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(bar, paint);
				canvas.drawPath(
						createCursor(padding/2 + Color.alpha(choosedColor) * v / 256, 
								alphaY - strokeW/2, cs), cp);
			}
			// 色の確認ボタン
			{
				// The preview box spans from half width to the right edge; onSingleTapUp tests
				// nearly the same rectangle.
				Rect bar = new Rect(width/2, chooseY - strokeW/2, width - padding/2 - 1, chooseY + strokeW/2 - 1);
				canvas.drawRect(bar, whitePaint);
				drawCheck(canvas, bar);
				paint.setShader(null);
				paint.setColor(choosedColor);
				canvas.drawRect(bar, paint);
				// テキスト描画
				int s = strokeW/2;
				Paint textPaint = new Paint();
				textPaint.setColor(Color.WHITE);
				textPaint.setAntiAlias(true);
				textPaint.setTextSize(s);
				// 縦中央
				float y = Utils.baseLine(textPaint, chooseY - s/2);
				canvas.drawText("Choosed color:", padding, y, textPaint);
			}
		}

		private void drawCheck(Canvas canvas, Rect bar) {
			// Clipping keeps the last, partly covered square inside the bar; restore undoes the
			// clip before later drawing.
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(bar);
			// Squares of half the bar height alternate between the top and bottom halves. For
			// example, a bar 853 wide and 86 high uses 43-px squares and ceil(853/43) = 20 of
			// them.
			int ps = bar.height()/2;
			int pattern = (int)Math.ceil(bar.width()/(double)ps);
			for(int i=0; i<pattern; i++) {
				if(i % 2 == 0) {
					canvas.drawRect(
							bar.left + i * ps, 
							bar.top, 
							bar.left + i * ps + ps, 
							bar.top + ps, blackPaint);
				} else {
					canvas.drawRect(
							bar.left + i * ps, 
							bar.top + ps, 
							bar.left + i * ps + ps, 
							bar.bottom, blackPaint);
				}
			}
			canvas.restore();
		}

		/**
		 * Builds a triangle with its tip at (x, y) and its base SIZE above; filling it closes the
		 * path.
		 */
		private Path createCursor(float x, int y, int SIZE) {
			Path path = new Path();
			path.moveTo(x, y);
			path.lineTo(x - SIZE/2, y - SIZE);
			path.lineTo(x + SIZE/2, y - SIZE);
			return path;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean ret = false;
			float y = event.getY();
			// A touch in the hue band resets saturation and value to 1 so the hue shows at full
			// strength. For example, x 432 on a width of 864 gives (432-5)*360/854 = 180.
			if(y > hueY - strokeW/2 && y < hueY + strokeW/2) {
				float h = (event.getX()-padding/2)*360 / (getWidth() - padding);
				if(h > 360) { h = 360; }
				if(h < 0) { h = 0; }
				choosedHsv[0] = h;
				choosedHsv[1] = 1;
				choosedHsv[2] = 1;
				// HSVToColor returns an opaque colour, so any hue, saturation or value touch
				// resets alpha to 255.
				choosedColor = Color.HSVToColor(choosedHsv);
				invalidate();
				ret = true;
			} else {
				// Turns the touch X into a fraction of the bar from 0 to 1, clamped at both ends,
				// for the three bars below.
				float x = (event.getX()-padding/2) / (getWidth() - padding);
				if(x > 1) { x = 1; }
				if(x < 0) { x = 0; }
				if(y > saturationY - strokeW/2 && y < saturationY + strokeW/2) {
					choosedHsv[1] = x;
					choosedColor = Color.HSVToColor(choosedHsv);
					invalidate();
					ret = true;
				} else if(y > valueY - strokeW/2 && y < valueY + strokeW/2) {
					choosedHsv[2] = x;
					choosedColor = Color.HSVToColor(choosedHsv);
					invalidate();
					ret = true;
				} else if(y > alphaY - strokeW/2 && y < alphaY + strokeW/2) {
					// For example, a touch halfway across gives round(127.5) = 128.
					int alpha = Math.round(255 * x);
					choosedColor = Utils.setColorAlpha(choosedColor, alpha);
					invalidate();
					ret = true;
				} else {
					// Touches outside the bars go to the GestureDetector. Because onDown returns
					// true, the detector follows the whole gesture and can report a tap on the
					// preview box.
					if(gd.onTouchEvent(event)) {
						ret = true;
					} else {
						ret = super.onTouchEvent(event);
					}
				}
			}
			return ret;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, 
				float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, 
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Acts on the tap even though it returns false.
			Rect button = new Rect(getWidth()/2, chooseY - strokeW/2, getWidth()-1, chooseY + strokeW/2);
			if(button.contains((int)e.getX(), (int)e.getY())) {
				dialog.color = choosedColor;
				dialog.dismiss();
				// The dialog is dismissed even when no listener was given.
				if(dialog.listener != null) {
					dialog.listener.onColorChoosed(dialog.color);
				}
			}
			return false;
		}
	}
}
