// Stand-in for the highlight-overlay library's circle shape: clears a circle around the target.
package zhy.com.highlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import zhy.com.highlight.HighLight;

public class CircleLightShape implements HighLight.LightShape {
    @Override
    public void shape(Canvas canvas, Paint paint, RectF rect) {
        canvas.drawCircle(rect.centerX(), rect.centerY(), Math.max(rect.width(), rect.height()) / 2f, paint);
    }
}
