/*
 * Draws characters, strings, rectangles, lines and Images onto an Android Canvas, using one Paint
 * that bind supplies. Every drawing call uses that canvas and paint, so bind must come before any
 * of them. Settings such as color, fill or stroke style and text size stay on the paint and carry
 * over into later calls. Text and image positions go through the same anchor codes: alignOffset
 * turns an anchor point into a top-left corner. drawRotated applies the same codes to a clipped,
 * flipped or rotated frame.
 */
package com.galmelix.markup;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

public final class CanvasPainter {
    private android.graphics.Canvas canvas;
    private Paint paint;
    /**
     * Package-private, so code in this package can replace the style directly without calling
     * setStyle.
     */
    TextStyle       style        = new TextStyle();
    
    public CanvasPainter(){
    	
    }
    
    // align uses anchor bits: 1 hcenter, 2 vcenter, 4 left, 8 right, 16 top, 32 bottom
    private static int[] alignOffset
    (int x, int y,
     int w, int h,
     int align)
    {
        // Anchor codes are sums of the bits, with width and height halved by shifting. For
        // example, code 3 with w=10 and h=6 at (50,40) gives (45,37). An odd width rounds down, so
        // 11>>1 is 5.
        switch (align) {
        case 0:
        case 20:                             break;
        case 3:           x -= w >> 1;  y -= h >> 1; break;
        case 6:                         y -= h >> 1; break;
        case 10:          x -= w;       y -= h >> 1; break;
        case 17:          x -= w >> 1;               break;
        case 24:          x -= w;                    break;
        case 33:          x -= w >> 1;  y -= h;      break;
        case 36:                        y -= h;      break;
        case 40:          x -= w;       y -= h;      break;
        // Any other combination, such as 5 or 12, leaves the point unshifted, the same as 0 or 20.
        default:                                     break;
        }
        return new int[]{x, y};
    }
	public final TextStyle getStyle(){
    	return this.style;
    }
	public void drawChar(char ch, int x, int y, int align) {
		// setFlags replaces every flag on the shared paint, not only anti-aliasing.
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.LEFT);
		float size = getStyle().getTextSize();

		paint.setTextSize(size);
	
        Rect bounds = new Rect();
        paint.getTextBounds(ch+"", 0, 1, bounds);
        // The width comes from the glyph's ink bounds, not its advance, so it can differ from the
        // spacing the font would use.
        int textWidth = bounds.width();     
        Paint.FontMetrics metrics = paint.getFontMetrics();

        // metrics.top is negative, so subtracting it moves the baseline down. With top=-12,
        // y becomes the top of the line box and the baseline sits at y+12.
        float ascent = Math.abs(metrics.top);
        float descent = metrics.bottom;
        // The height spans from the top of the line box to its bottom and is truncated to an int.
        int textHeight = (int) (ascent + descent);
         
        int[] offsets =
            alignOffset(x,
                    y-((int)metrics.top),  // top of the text to baseline
                    textWidth, textHeight, align);
		canvas.drawText(""+ch, offsets[0], offsets[1], paint);
	}
	public void setColor(int color) {
		// Adds a full alpha byte, so a 0xRRGGBB value paints opaque. For example, 0x00FF00 becomes
		// 0xFF00FF00.
		color = (255 << 24) + color;

		this.paint.setColor(color);
	}
	public void setColorRgb(int red, int green, int blue) {
		// Each component is added, not masked, so each must be between 0 and 255 or it spills into
		// the next channel.
		final int argb = (255 << 24) + (red << 16) + (green << 8) + blue;
		this.paint.setColor(argb);
	}
	public void strokeRect(int x, int y, int width, int height) {
		// The stroke style stays on the paint until fillRect or another call changes it.
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x+width, y+height, paint );
	}
	public void bind(android.graphics.Canvas nativeCanvas, Paint paint) {
		// Only the first bind takes effect. Later calls, even with a different canvas or paint,
		// are ignored.
		if(this.canvas==null){
			this.canvas = nativeCanvas;
			this.paint = paint;
		}
	}
	
	public void setStyle(TextStyle style){
		this.style = style;
	}

	public void drawScaled(Image image, float scale) {
        // The matrix only scales, so the image is drawn from the canvas origin.
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        image.draw(canvas, paint, m);
	}
	public void drawScaledXY(Image image, float scaleX, float scaleY) {
		Matrix m = new Matrix();
		m.setScale(scaleX, scaleY);
		image.draw(canvas, paint, m);
	}
	public void drawDoubled(Image image, int x, int y) {
		// Code 33 anchors the doubled image at its bottom center. A 10x8 image at (50,100) becomes
		// 20x16, with its top-left at (40,84).
		int xy[] = alignOffset(x, y, (int)(image.bitmap.getWidth()*2f), (int)(image.bitmap.getHeight()*2f), 33);
		Matrix m = new Matrix();
		m.setScale(2, 2);
		// The translation comes after the scale, so the offset is in canvas pixels and is not
		// doubled.
		m.postTranslate(xy[0], xy[1]);
		image.draw(canvas, paint, m);
	}
	public void drawAligned(Image image, int x, int y, int alignment) {
		int xy[] = alignOffset(x, y, image.bitmap.getWidth(), image.bitmap.getHeight(), alignment);
		canvas.drawBitmap(image.bitmap, xy[0], xy[1], paint);
	}
	// transform is a sprite transform code: 0 none, 1 mirror+rot180, 2 mirror,
	// 3 rot180, 4 mirror+rot270, 5 rot90, 6 rot270, 7 mirror+rot90.
	public void drawRotated(Image image, int ox, int clipWidth, int clipHeight, int transform, int x, int y, int alignment) {
   		// save and restore limit the clipRect below to this one draw.
   		canvas.save();
		Matrix matrix = new Matrix();
		int width = image.bitmap.getWidth();
		int height = image.bitmap.getHeight();
		int rotW;
		int rotH = clipHeight;

		// ox picks the frame's horizontal start within the source bitmap.
		int oTranslateX = ox;
		int oTranslateY;

		switch(transform){
		case 0:
			oTranslateY = 0;
			rotW = clipWidth;
			break;
		case 1:
			matrix.setScale(-1f, 1f, 0, 0);
			matrix.postRotate(180f);
			matrix.postTranslate(0, height);
			oTranslateY = 0;
			rotW = clipWidth;
			break;
		case 2:
			matrix.setScale(-1f, 1f, 0, 0);
			matrix.postTranslate(width, 0);
			oTranslateY = 0;
			rotW = clipWidth;
			break;
		case 3:
			matrix.postRotate(180);
			matrix.postTranslate(width, height);
			oTranslateY = 0;
			rotW = clipWidth;
			break;
		case 4:
			matrix.setScale(-1f, 1f, width>>1, 0);
			matrix.postRotate(270f);
			matrix.postTranslate(0, width);
			// For the quarter-turn codes, the source offset ends up along y and the clip's width
			// and height swap.
			oTranslateY = oTranslateX;
			oTranslateX = 0;
			rotW = clipHeight;
			rotH = clipWidth;
			break;
		case 5:
			matrix.postRotate(90);
			matrix.postTranslate(height, 0);
			oTranslateY = oTranslateX;
			oTranslateX = 0;
			rotW = clipHeight;
			rotH = clipWidth;
			break;
		case 6:
			matrix.postRotate(270, 0, 0);
			matrix.postTranslate(0, width);
			oTranslateY = oTranslateX;
			oTranslateX = 0;
			rotW = clipHeight;
			rotH = clipWidth;
			break;
		case 7:
			matrix.setScale(-1f, 1f, width>>1, 0);
			matrix.postRotate(90f);
			matrix.postTranslate(height, 0);
			oTranslateY = oTranslateX;
			oTranslateX = 0;
			rotW = clipHeight;
			rotH = clipWidth;
			break;
		default:
			oTranslateY = 0;
			rotW = clipWidth;
			break;
		}

		// Subtracting the offset makes source column ox land at x. For code 0 with ox=32 and
		// x=100, translateX is 68.
		int translateX = x - oTranslateX;
		int translateY = y - oTranslateY;

		// The clip corner and the translation shift by the same amount, so the frame stays inside
		// its clip.
		switch (alignment) {
		case 3:
			translateX -= rotW >> 1;
			x -= rotW >> 1;
			translateY -= rotH >> 1;
			y -= rotH >> 1;
			break;
		case 6:
			y -= rotH >> 1;
			translateY -= rotH >> 1;
			break;
		case 10:
			translateX -= rotW;
			x -= rotW;
			translateY -= rotH >> 1;
			y -= rotH >> 1;
			break;
		case 17:
			translateX -= rotW >> 1;
			x -= rotW >> 1;
			break;
		case 20:
			break;
		case 24:
			translateX -= rotW;
			x -= rotW;
			break;
		case 33:
			translateX -= rotW >> 1;
			x -= rotW >> 1;
			translateY -= rotH;
			y -= rotH;
			break;
		case 36:
			y -= rotH;
			translateY -= rotH;
			break;
		case 40:
			translateX -= rotW;
			x -= rotW;
			translateY -= rotH;
			y -= rotH;
			break;
		default:
			break;
		}

    	// The clip keeps the draw to a single rotW by rotH frame, hiding the rest of the bitmap.
    	canvas.clipRect(x, y, rotW + x, rotH + y);
		
		// This translation runs after any flip or rotation, so it places the transformed frame in
		// canvas space.
		matrix.postTranslate(translateX, translateY);

		image.draw(canvas, paint, matrix);
		canvas.restore();
	}
	public void drawText(String text, int x, int y, int align) {
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.LEFT);
		float size = getStyle().getTextSize();

		paint.setTextSize(size);
	 
        Rect bounds = new Rect();
        // The measured bounds cover the whole string, so the anchor code positions the string as
        // one block.
        paint.getTextBounds(text, 0, text.length(), bounds);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int textWidth = bounds.width();     
        float ascent = Math.abs(metrics.top);
        float descent = metrics.bottom;
        int textHeight = (int) (ascent + descent);
         
        int[] offsets =
            alignOffset(x,
                    y -  ((int)metrics.top),  // top of the text to baseline
                    textWidth, textHeight, align);
		canvas.drawText(text, offsets[0], offsets[1], paint);
	}
	/**
	 * Returns null until bind has been called.
	 */
	public Canvas getCanvas() {
		return canvas;
	}
	public void fillRect(int x, int y
            ,int width, int height)
    {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x+width, y+height, paint );	
	}
	
	  public void clipRect(int x, int y
              ,int width, int height) {
		  // REPLACE discards the current clip instead of intersecting with it, so this rectangle
		  // can extend past an earlier clip.
		  canvas.clipRect(x, y, x+width, y+height, Region.Op.REPLACE);
	}
	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1, y1, x2, y2, paint);
	}
}
