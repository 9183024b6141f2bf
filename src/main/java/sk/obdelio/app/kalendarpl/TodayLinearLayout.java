/*
 * Lays out one calendar day cell and, after its children are drawn, paints up to three marks on
 * top of them. These are a bar along the top edge for an all-day event, a small triangle in the
 * top-right corner for other events, and a border around the whole cell for today. Only the
 * six-argument constructor sets the flags and the Activity whose theme supplies the colors. With
 * the other constructors every flag stays false and nothing extra is drawn. Marks drawn later
 * overlap earlier ones.
 */
package sk.obdelio.app.kalendarpl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class TodayLinearLayout extends LinearLayout {
    Activity activity;
    boolean isToday, hasEvent, hasAllDayEvent, isCurrentMonth;

    Rect rect = new Rect();
    /**
     * One Paint is shared by all three marks, so each block sets its own style, width and color.
     * Anti-aliasing turned on for the event mark stays on for the border and for later frames.
     */
    Paint paint = new Paint();
    int todayBorderWidth = 0;
    int allDayEventBorderWidth = 0;
    int eventMarkSize = 0;
    int eventMarkBiggerSize = 0;

    public TodayLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip their own drawing by default, and clearing that flag lets the overridden
        // draw run so the marks appear.
        setWillNotDraw(false);
    }

    public TodayLinearLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public TodayLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public TodayLinearLayout(Context context, Activity activity, boolean isToday, boolean hasEvent, boolean hasAllDayEvent, boolean isCurrentMonth) {
        super(context);
        setWillNotDraw(false);
        this.activity = activity;
        this.isToday = isToday;
        this.hasEvent = hasEvent;
        this.hasAllDayEvent = hasAllDayEvent;
        this.isCurrentMonth = isCurrentMonth;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (hasAllDayEvent) {
            int barHeight = getResources().getDimensionPixelSize(R.dimen.allDayEventBorderWidth);
            paint.setStyle(Paint.Style.STROKE);
            // If the theme attribute does not resolve, the paint keeps whatever color it had last.
            if (isCurrentMonth) {
                TypedValue typedValue = new TypedValue();
                // get all-day event mark color
                if (activity.getTheme().resolveAttribute(R.attr.colorCalendarAllDayEventMark, typedValue, true))
                    paint.setColor(this.getResources().getColor(typedValue.resourceId, activity.getTheme()));
            } else {
                // not current month
                TypedValue typedValue = new TypedValue();
                if (activity.getTheme().resolveAttribute(R.attr.colorCalendarNotThisMonthTextOrEventMark, typedValue, true))
                    paint.setColor(this.getResources().getColor(typedValue.resourceId, activity.getTheme()));
            }
            paint.setStrokeWidth(barHeight);
            // The line is centred at half the bar height, so a stroke of that width reaches from
            // the top edge down to barHeight. With barHeight 6 the line is drawn at y 3 and covers
            // y 0 to 6.
            canvas.drawLine(0, getResources().getDimensionPixelSize(R.dimen.allDayEventBorderWidth) / 2, getWidth(), getResources().getDimensionPixelSize(R.dimen.allDayEventBorderWidth) / 2, paint);
        }

        if (hasEvent) {
            // Today's cell gets the larger mark size.
            int barWidth = isToday ? getResources().getDimensionPixelSize(R.dimen.eventMarkBiggerSize) : getResources().getDimensionPixelSize(R.dimen.eventMarkSize);
            paint.setStrokeWidth(barWidth);
            if (isCurrentMonth) {
                TypedValue typedValue = new TypedValue();
                // get event mark color
                if (activity.getTheme().resolveAttribute(R.attr.colorCalendarSimpleEventMark, typedValue, true))
                    paint.setColor(this.getResources().getColor(typedValue.resourceId, activity.getTheme()));
            } else {
                // not current month
                TypedValue typedValue = new TypedValue();
                if (activity.getTheme().resolveAttribute(R.attr.colorCalendarNotThisMonthTextOrEventMark, typedValue, true))
                    paint.setColor(this.getResources().getColor(typedValue.resourceId, activity.getTheme()));
            }
            // The stroke width is still barWidth, so FILL_AND_STROKE spreads the triangle by half
            // of barWidth beyond each edge.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);

            // The path goes a, b, c: the triangle of the barWidth square in the top-right corner
            // that lies on the cell's top and right edges, not the full square.
            Point a = new Point(getWidth(), 0);
            // With a width of 100 and a barWidth of 12, the corners are (100,0), (100,12) and
            // (88,0).
            Point b = new Point(getWidth(), barWidth);
            Point c = new Point(getWidth() - barWidth, 0);
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(a.x, a.y);
            path.lineTo(b.x, b.y);
            path.lineTo(c.x, c.y);
            path.lineTo(a.x, a.y);
            path.close();

            canvas.drawPath(path, paint);
        }

        // The border is drawn last, so it sits above both event marks.
        if (isToday) {
            int barWidth = getResources().getDimensionPixelSize(R.dimen.todayBorderWidth);
            paint.setStyle(Paint.Style.STROKE);
            // today flag
            TypedValue typedValue = new TypedValue();
            if (activity.getTheme().resolveAttribute(R.attr.colorCalendarTodayBorder, typedValue, true))
                paint.setColor(this.getResources().getColor(typedValue.resourceId, activity.getTheme()));
            paint.setStrokeWidth(barWidth);

            Point a = new Point(0, 0);
            // The last pixel column and row are width - 1 and height - 1. On a 100 by 60 cell the
            // border runs through (0,0), (99,0), (99,59) and (0,59), and since the stroke is
            // centred on those lines, part of its width lies outside the cell.
            Point b = new Point(getWidth() - 1, 0);
            Point c = new Point(getWidth() - 1, getHeight() - 1);
            Point d = new Point(0, getHeight() - 1);

            Path path = new Path();
            path.moveTo(a.x, a.y);
            path.lineTo(b.x, b.y);
            path.lineTo(c.x, c.y);
            path.lineTo(d.x, d.y);
            path.lineTo(a.x, a.y);
            path.close();

            canvas.drawPath(path, paint);
        }
    }
}
