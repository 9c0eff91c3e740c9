/*
 * Overlay view that draws two vertical and two horizontal lines splitting a given rectangle into a
 * 3 by 3 grid, with its stroke width and color taken from resources.
 */
package com.sydevo.editpack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import top.app.moviemaker.anniversaryvideomaker.R;

public class IGridLines extends View{
	private RectF gridBounds;
	
	Paint gridPaint = new Paint();
	
	public IGridLines(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		gridPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.grid_line_width));
		gridPaint.setColor(getResources().getColor(R.color.photo_frame_bg));
	}
	
	private void setDrawBounds(RectF gridBounds){
		// The bounds are copied, so later edits to the caller's RectF do not move the lines, and a
		// redraw is requested right away.
		this.gridBounds = new RectF(gridBounds);

		invalidate();
	}
	
	public void setGridBounds(RectF gridBounds){
		setDrawBounds(gridBounds);
	}
	
	@Override
	public void onDraw(Canvas c){
		super.onDraw(c);
		
		// Nothing is drawn until bounds have been set.
		if(gridBounds != null){
			float w = gridBounds.width();
			float h = gridBounds.height();
			
			float colWidth = w / 3;
			float rowHeight = h / 3;
			
			// Each pass draws one vertical and one horizontal line: for bounds 300 px wide
			// starting at left 10, the vertical lines fall at x 110 and 210.
			for(int i = 1; i < 3; i++){
				float x = colWidth * i;
				c.drawLine(gridBounds.left + x, gridBounds.top, gridBounds.left + x, gridBounds.bottom, gridPaint);
				float y = rowHeight * i;
				c.drawLine(gridBounds.left, gridBounds.top + y, gridBounds.right, gridBounds.top + y, gridPaint);
			}			
		}
	}
}
