/*
 * Zoom controls whose two buttons each take half of the control's measured width. A width of 300
 * px gives 150 px per button, and 301 px also gives 150 each, losing one pixel.
 */
package ru.meltario.androsm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

public class SizedZoomControls extends ZoomControls {

    public SizedZoomControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizedZoomControls(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Children 0 and 1 are taken to be the zoom buttons with LinearLayout params. After their
        // widths are changed, the control is measured again so the new widths take effect.
        LinearLayout.LayoutParams zoomOut = (LinearLayout.LayoutParams) this.getChildAt(0).getLayoutParams();
        zoomOut.width = this.getMeasuredWidth()/2;

        LinearLayout.LayoutParams zoomIn = (LinearLayout.LayoutParams) this.getChildAt(1).getLayoutParams();
        zoomIn.width = this.getMeasuredWidth()/2;
 
        super.onMeasure(this.getMeasuredWidth(), this.getMeasuredHeight());
    }
}
