/*
 * Draws a touch-test grid of 20 cells in 4 rows of 5, fills each cell once a touch lands in it,
 * and reports completion through isGridComplete. initDisplay must run before the view draws or
 * receives touches, since it creates the TouchRegions and stores the screen size. onDraw rewrites
 * every cell rectangle on each pass, and onTouchEvent hit-tests against those rectangles. The view
 * also draws usage text and a countdown that setRemainingTime updates.
 */
package com.symbol.selfdiagnostics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Drawing view for the touch test grid
 */

public class PaintView extends View {

	/**
	 * A move smaller than this many pixels on both axes does not extend the path.
	 */
	private static final float TOUCH_THRESHOLD = 4;

	Paint highlightPaint;
	TouchRegions  regions;
	private Paint paint;
	private Path path;
	private float lastX, lastY;

	private	ArrayList<Object> touchPoints = new ArrayList<Object>();
	private int screenHeight, screenWidth;
	private boolean touched = false;
	private int highlightedCell;
	private long remainingTime;

	public PaintView(Context context) {
		this(context, null);
	}

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setXfermode(null);
		paint.setAlpha(0xff);
	}

	private void startStroke(float x, float y) {
		path = new Path();
		path.reset();
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
	}
	
	/**
	 * Adds a quadratic segment ending midway between the previous and current points, which
	 * smooths the stroke. For example, starting from (100,100), a move to (102,103) is ignored,
	 * while a move to (106,100) curves to (103,100) and makes (106,100) the new anchor.
	 */
	private void extendStroke(float x, float y){
		for(int i = 0; i < 20; i++){
			if(regions.getRegion(i).contains((int)x, (int)y)){
				highlightedCell = i;
				touched = true;
				regions.setFlag(i, true);
			}
		} // end for loop
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		if (dx >= TOUCH_THRESHOLD || dy >= TOUCH_THRESHOLD) {
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
		}
	}
	
	private void finishStroke(){
		path.lineTo(lastX,  lastY);
	}
	
	public void resetStroke(){
		touchPoints.clear();
		invalidate();
	}
	
	/**
	 * Replacing the TouchRegions object here is the only way this view starts a new set of cell
	 * flags; elsewhere in the view flags are only ever set true.
	 */
	public void initDisplay(DisplayMetrics displayMetrics){
		regions = new TouchRegions();
		highlightPaint = new Paint(); 
		
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
		touched = false;
	}
	
	public boolean isGridComplete()
	{
		return regions.allFlagsSet();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int  top,  right,  bottom,  left;
		top = 0;
		// Cells are numbered row by row. Column width comes from the stored height and row height
		// from the stored width: heightPixels 1280 and widthPixels 720 give cells 256 wide and 180
		// tall, a grid spanning 1280 by 720.
		int cell = 0;
		//Width should calculate the height
		int width = screenHeight / 5;
		//Height should calculate the width
		int height = screenWidth / 4;
		
		paint.setStrokeWidth(2f);
		paint.setStyle(Style.FILL);
		
		bottom = height;
		for(int i = 0; i < 4; i++){
			//Start at 0 for middle and left position
			left = 0;
			//Equal to screen height / 5
			right = width;
			for(int j= 0; j < 5;j++){
				// Regions are recomputed on every draw, so touches are hit-tested against the most
				// recently drawn layout.
				regions.setRegion(cell, top, left, bottom, right);
				
				if(regions.isFlag(cell)){
					paint.setStyle(Style.FILL);
					paint.setColor(this.getContext().getResources().getColor(R.color.zebraBlue));
				} else {
					paint.setStyle(Style.STROKE);
					paint.setColor(this.getContext().getResources().getColor(R.color.zebraYellow));
				}
				
				canvas.drawRect(regions.getRegion(cell), paint);
				
				cell++;
				left += width;
				right += width;
			}//end inner for loop
			top += height;
			bottom += height;
		}//end outer for loop
		
		if(touched){
			//Outlines the last touched cell
			highlightPaint.setStyle(Style.STROKE);
			highlightPaint.setColor(getContext().getResources().getColor(R.color.zebraYellow));
			highlightPaint.setStrokeWidth(2f);
			canvas.drawRect(regions.getRegion(highlightedCell), highlightPaint);
		}
		
		paint.setStrokeWidth(4f);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Align.CENTER);
		if (screenWidth >= 720){
			paint.setTextSize(42f);
		}else{
			paint.setTextSize(18f);
		}
		paint.setColor(getResources().getColor(R.color.zebraBlack));
		canvas.drawText(getResources().getString(R.string.touch_usage_line1_string), canvas.getWidth() / 2, 100, paint);
		canvas.drawText(getResources().getString(R.string.touch_usage_line2_string), canvas.getWidth() / 2, 140, paint);
		paint.setColor(Color.BLACK);
		// Above 60 seconds the time is shown in whole minutes by integer division, so 150000 ms
		// shows 2 minutes; 60 seconds or less is shown in seconds.
		if((remainingTime / 1000) > 60){
			canvas.drawText(getResources().getString(R.string.touch_time_remaining) + " " + (remainingTime / 1000)/ 60 + 
					getResources().getString(R.string.touch_mins), canvas.getWidth() / 2, canvas.getHeight() / 2, paint);
		}else{
			canvas.drawText(getResources().getString(R.string.touch_time_remaining) + " " + (remainingTime / 1000) + 
					getResources().getString(R.string.touch_secs), canvas.getWidth() / 2, canvas.getHeight() / 2, paint);
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		// Every event type, not only moves, marks the cell under the touch point.
		for(int i = 0; i < 20; i++){
			if(regions.getRegion(i).contains((int)x, (int)y)){
				highlightedCell = i;
				touched = true;
				regions.setFlag(i, true);
			}
		} // end for loop
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startStroke(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				finishStroke();
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				extendStroke(x, y);
				invalidate();
				break;
			default:
				break;
		}

		super.onTouchEvent(event);
		// Returning true keeps this view receiving the rest of the gesture's move and up events.
		return true;
	}
	
	public void setRemainingTime(long remainingTime)
	{
		this.remainingTime = remainingTime;
		// resetStroke invalidates the view, so each time update redraws the countdown.
		resetStroke();
	}
}
