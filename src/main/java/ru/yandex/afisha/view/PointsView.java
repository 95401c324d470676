/*
 * Draws a page indicator of dot bitmaps: the points fill centred rows as wide as the screen
 * allows, and the current point is drawn with a second bitmap. setPointCount computes how many
 * points fit in a row, the number of full rows and the remainder; onMeasure and onDraw both read
 * those values, so it must be called before layout. currentPoint is 1-based, and with a single
 * point nothing is drawn.
 */
package ru.yandex.afisha.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ru.yandex.afisha.R;

public class PointsView extends View {

    private int pointsCount = 1;
    private Bitmap iconOff;
    private Bitmap iconOver;
    /**
     * Starts at -1, which matches no point, so no dot is highlighted until setCurrentPoint is
     * called.
     */
    private int currentPoint = -1;
    private int gapBetweenPoints;
    private Paint paint;
    private int pointsCountInOneRow;
    private int wholeRows;
    private int mod;
    private int verticalShiftBetweenPoints;

    public PointsView(Context context) {
        super(context);
        init();
    }

    public PointsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        iconOff = BitmapFactory.decodeResource(getResources(), R.drawable.dot_off);
        iconOver = BitmapFactory.decodeResource(getResources(), R.drawable.dot_over);
        paint = new Paint();
        paint.setAntiAlias(true);
		gapBetweenPoints = (int) getResources().getDimension(R.dimen.gap_between_points);
		verticalShiftBetweenPoints = (int) getResources().getDimension(R.dimen.vertical_gap_between_points);
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect canvasBounds = canvas.getClipBounds();
        int shift;
        if (pointsCount != 1) {
            if (pointsCount <= pointsCountInOneRow) {
                // Starts the row so that its total width, n dot widths plus n - 1 gaps, is
                // centred: five 20-pixel dots with 10-pixel gaps span 140, so with centre 240 the
                // row begins at 170.
                shift = (canvasBounds.centerX()
                        - (pointsCount * iconOff.getWidth() + (pointsCount - 1) * gapBetweenPoints) / 2
                );
                makeOneRow(canvas, gapBetweenPoints, shift, shift, 0, pointsCount, 0);
            } else {
                // With several rows, every row, the last included, starts at the left edge of a
                // centred full row, so the partial last row is left-aligned under the others.
                shift = (canvasBounds.centerX()
                        - (pointsCountInOneRow * iconOff.getWidth() + (pointsCountInOneRow - 1) * gapBetweenPoints) / 2
                );
                int shift2 = shift;
                int verticalShift = 0;
                for (int i = 0; i < wholeRows; i++) {
                    makeOneRow(canvas, gapBetweenPoints, shift, shift2, verticalShift, pointsCountInOneRow, i);
                    verticalShift += verticalShiftBetweenPoints;
                }
                shift = shift2;
                // Remainder dots are numbered after all full rows: with 14 per row and 2 full
                // rows, j = 1 is point 29.
                for (int j = 1; j <= mod; j++) {
                    if (currentPoint != wholeRows * pointsCountInOneRow + j) {
                        // Dots sit one off-icon height below the row's vertical offset.
                        canvas.drawBitmap(iconOff, shift, verticalShift + 0 + iconOff.getHeight(), paint);
                    } else {
                        // The highlighted icon is raised by half the height difference so it stays
                        // centred on the off icon's position.
                        canvas.drawBitmap(iconOver, shift, 0 + iconOff.getHeight() - (iconOver.getHeight() - iconOff.getHeight()) / 2 + verticalShift, paint);
                    }
                    shift += gapBetweenPoints + iconOff.getWidth();
                }
            }
        }
    }

    /**
     * Draws itemsInRow dots left to right from shift; cycleName is the row index and numbers the
     * dots from cycleName * itemsInRow + 1.
     */
    private void makeOneRow(Canvas canvas, int gap, int shift, int startPoint, int verticalShift, int itemsInRow, int cycleName) {
        for (int i = 1; i <= itemsInRow; i++) {
            if (cycleName * itemsInRow + i != currentPoint) {
                canvas.drawBitmap(iconOff, shift,
                    verticalShift + 0
                            + iconOff.getHeight(), paint);
            } else {
                canvas.drawBitmap(iconOver, shift,
                    0
                            + iconOff.getHeight() - (iconOver.getHeight() - iconOff.getHeight()) / 2 + verticalShift, paint);
            }
            shift += gap + iconOff.getWidth();
        }
    }

    /**
     * @param count - pointsCount
     */
    public void setPointCount(int count) {
        if (count > 0) {
            this.pointsCount = count;
        } else {
            throw new IllegalArgumentException("points count should be > 0");
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Six gaps are reserved as margin. Example: screen 480 with gap 10 leaves 420; with
        // 20-pixel dots a row fits (420 + 10) / 30 = 14 points, so 30 points make 2 full rows and
        // a remainder of 2.
        int availableWidthForPoints = screenWidth - gapBetweenPoints * 6;
        // (x - 1)*gap + x*width = w -> f(x) = (w + gap)/(width + gap), x -> max
        pointsCountInOneRow = (availableWidthForPoints + gapBetweenPoints) / ( iconOff.getWidth() + gapBetweenPoints);
        wholeRows = pointsCount / pointsCountInOneRow;
        mod = pointsCount % pointsCountInOneRow;
    }

    /**
     * 1-base
     * @param i - current ongoing page
     */
    public void setCurrentPoint(int i) {
        currentPoint = i;
        // invalidate triggers a redraw with the new highlight.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Row count is wholeRows plus one when a remainder exists (mod < 1 only when mod is 0);
        // each row takes twice the over-icon height, with gaps between rows, so 3 rows need 6 icon
        // heights plus 2 vertical gaps.
        int height = 2 * iconOver.getHeight() * (wholeRows + (mod < 1 ? mod : 1)) + verticalShiftBetweenPoints * ((wholeRows + (mod < 1 ? mod : 1)) - 1);
        // Width is always the full screen width, whatever the parent's spec.
        setMeasuredDimension(getResources().getDisplayMetrics().widthPixels, height);
    }

}
