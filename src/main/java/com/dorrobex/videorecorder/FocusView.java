/*
 * Draws a square focus marker of side mMaxSize at the view's top-left corner. If a bitmap was
 * supplied, it is scaled into that square. Otherwise an outlined square is stroked in the given
 * colour and width. initParams must run before the first draw, because both drawing paths rely on
 * mPaint and mMaxSize.
 */
package com.dorrobex.videorecorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.uzmap.pkg.uzkit.UZUtility;

public class FocusView extends View {
	
	private Paint mPaint;
	private Bitmap mBitmap;
	private int mMaxSize;
	
	public FocusView(Context context) {
		super(context);
	}
	
	public void initParams(int strokeWidth, int color, int maxSize, Bitmap bitmap){
		mPaint = new Paint();
		// The stroke width and the square's size both pass through UZUtility.dipToPix, so callers
		// give them in dip units.
		mPaint.setStrokeWidth(UZUtility.dipToPix(strokeWidth));
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE); 
		mBitmap = bitmap;
		mMaxSize = UZUtility.dipToPix(maxSize);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null){
			drawBoxIcon(canvas);
		}else{
			drawBox(canvas);
		}
	}
	
	private void drawBox(Canvas canvas){
		canvas.drawRect(0, 0, mMaxSize, mMaxSize, mPaint);
	}
	
	private void drawBoxIcon(Canvas canvas){
		// The whole bitmap is the source, and it is stretched to the square regardless of its
		// aspect ratio.
		Rect src = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		RectF dst = new RectF(0, 0, mMaxSize, mMaxSize);
		canvas.drawBitmap(mBitmap, src, dst, mPaint);
	}
	
}
