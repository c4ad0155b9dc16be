package com.mivorio.dev535138.app541766;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Drawing is switched on because LinearLayout skips onDraw by default, and the limits are
        // only available there.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        setWillNotDraw(false);
    }

    /**
     * Stores the maximum bitmap sizes of a hardware-accelerated canvas in static fields,
     * as these cannot be retrieved outside of the onDraw method, then stops further drawing.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // getMaximumBitmapWidth and getMaximumBitmapHeight need API 14. Only a hardware canvas
        // reports the GPU texture limits.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Only read the max bitmap info from a hardware-accelerated canvas
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // After the first draw, further onDraw calls are turned off.
        this.setWillNotDraw(true);
    }
}
