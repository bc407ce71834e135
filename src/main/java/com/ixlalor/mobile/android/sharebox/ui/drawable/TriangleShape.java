/*
 * Draws a triangle pointing north, south, east or west that fills the canvas clip, inset by the
 * stroke width. draw() builds two paths from getTrianglePath(). The first is a closed triangle
 * painted with the fill paint. The second is an open outline of only the two sides that meet at
 * the apex, painted with the stroke paint. Orientation and colours are set before drawing, either
 * directly or through buildTriangleShape().
 */
package com.ixlalor.mobile.android.sharebox.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TriangleShape extends Drawable {

    private static final boolean DEBUG = false;

    private static final String TAG = TriangleShape.class.getName();


    /**
     * Orientation codes read by getTrianglePath(); each name gives the direction the apex points.
     */
    public static final int SOUTH = 0;
    public static final int NORTH = 1;
    public static final int EAST = 2;
    public static final int WEST = 3;

    private int orientation = NORTH;

    private Paint paintStroke;
    private Paint paintFill;

    public TriangleShape() {
        super();
        buildPaintStroke();
        buildPaintFill();
    }

    public static TriangleShape buildTriangleShape(int orientation, int fillColor, int strokeColor) {
        TriangleShape triangle = new TriangleShape();
        triangle.setOrientation(orientation);
        triangle.setStrokeColor(strokeColor);
        triangle.setFillColor(fillColor);
        return triangle;
    }

    private void buildPaintStroke() {
        paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStroke.setStyle(Paint.Style.STROKE);
        // This width also sets the inset that getTrianglePath() applies to every point.
        paintStroke.setStrokeWidth(2f);
        paintStroke.setColor(Color.WHITE);
        // Round caps soften the open ends of the outline at the base corners.
        paintStroke.setStrokeCap(Paint.Cap.ROUND);
    }

    private void buildPaintFill() {
        paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.BLACK);
    }


    public void setStrokeWidth(float strokeWidth) {
        paintStroke.setStrokeWidth(strokeWidth);
    }

    public void setStrokeColor(int strokeColor) {
        paintStroke.setColor(strokeColor);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setFillColor(int fillColor) {
        paintFill.setColor(fillColor);
    }


    @Override
    public void draw(Canvas canvas) {

        // compute dimension
        final Rect bounds = getBounds();

        final float dx = bounds.width();
        final float dy = bounds.height();

        // Draw with opacity path with stroke
        canvas.drawPath(getTrianglePath(orientation, (int) dy, (int) dx, true), paintFill);
        canvas.drawPath(getTrianglePath(orientation, (int) dy, (int) dx, false), paintStroke);
    }



    /**
     * Places the base from p1 to p2 on one edge of the width x height box and the apex p3 at the
     * middle of the opposite edge, each moved inward by the stroke paint's width. For NORTH with
     * width 20, height 10 and stroke 2, this gives p1 (2,10), p2 (18,10) and p3 (10,2). Any
     * orientation other than the four constants leaves the points null, so moveTo throws
     * NullPointerException.
     */
    public Path getTrianglePath(int orientation, int height, int width, boolean withStroke) {
        final int halfWidth = width / 2;
        final int halfHeight = height / 2;
        final int strokeWidth = (int) paintStroke.getStrokeWidth();

        Point p1 = null; // up/left
        Point p2 = null; // up/right
        Point p3 = null; // down

        if (orientation == NORTH) {
            p1 = new Point(strokeWidth, height);
            p2 = new Point(width - strokeWidth, height);
            p3 = new Point(halfWidth, strokeWidth);
        } else if (orientation == SOUTH) {
            p1 = new Point(strokeWidth, 0);
            p2 = new Point(width - strokeWidth, 0);
            p3 = new Point(halfWidth, height - strokeWidth);
        } else if (orientation == EAST) {
            p1 = new Point(0, strokeWidth);
            p2 = new Point(0, height - strokeWidth);
            p3 = new Point(width - strokeWidth, halfHeight);
        } else if (orientation == WEST) {
            p1 = new Point(width, strokeWidth);
            p2 = new Point(width, height - strokeWidth);
            p3 = new Point(strokeWidth, halfHeight);
        }

        Path trianglePath = new Path();

        // true gives the closed triangle for filling. false gives two separate subpaths from the
        // apex and leaves the base undrawn, so the stroke outlines only the pointed sides.
        if (withStroke) {
            trianglePath.moveTo(p1.x, p1.y);
            trianglePath.lineTo(p2.x, p2.y);
            trianglePath.lineTo(p3.x, p3.y);
            trianglePath.lineTo(p1.x, p1.y);
        } else {
            trianglePath.moveTo(p3.x, p3.y);
            trianglePath.lineTo(p2.x, p2.y);
            trianglePath.moveTo(p3.x, p3.y);
            trianglePath.lineTo(p1.x, p1.y);
        }
        return trianglePath;
    }




    @Override
    public void setAlpha(int alpha) {
        // nothing to do
    }



    @Override
    public void setColorFilter(ColorFilter cf) {
        // nothing to do
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }



}
