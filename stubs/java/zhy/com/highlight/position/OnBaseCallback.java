// Stand-in for the highlight-overlay library's placement callback: given the target's rect and the space right of and below it, sets where the guide layout goes.
package zhy.com.highlight.position;

import android.graphics.RectF;

import zhy.com.highlight.HighLight;

public abstract class OnBaseCallback {
    /**
     * @param rightMargin  distance from the target's right edge to the overlay's right edge
     * @param bottomMargin distance from the target's bottom edge to the overlay's bottom edge
     * @param rectF        the target's bounds in the overlay
     * @param marginInfo   set the margins that place the guide layout; unset ones stay NaN
     */
    public abstract void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo);
}
