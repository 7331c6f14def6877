/*
 * Draws a shape in three passes, each with its own Paint: a solid fill, the bitmap tiled over the
 * same outline, and an outline stroke on top.
 */
package com.igaworks.coupon.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * Fills a shape with fillColor, then with the bitmap repeated over it, then strokes its edge.
 */
public class RoundedRepeatShapDrawable extends ShapeDrawable {
	private final Paint tilePaint;
	private final Paint strokePaint;

	public RoundedRepeatShapDrawable(Shape s, int fillColor, int strokeColor, int strokeWidth, Bitmap bitmap) {
		super(s);
		getPaint().setColor(fillColor);
		getPaint().setStyle(Paint.Style.FILL);
		tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// REPEAT on both axes tiles a bitmap smaller than the shape in each direction, starting
		// from the canvas origin.
		tilePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(strokeColor);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		// The fill goes first so transparent tile pixels show fillColor, and the stroke goes last
		// so the edge sits above the tiles.
		shape.draw(canvas, paint);
		shape.draw(canvas, tilePaint);
		shape.draw(canvas, strokePaint);
	}
}
