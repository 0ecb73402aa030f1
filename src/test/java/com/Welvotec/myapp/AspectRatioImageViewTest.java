/*
 * Measures AspectRatioImageView with a 400×200 drawable, a 2:1 ratio, under Robolectric. An exact
 * width is combined with an at-most height so each aspect mode's measured size can be checked.
 */
package com.Welvotec.myapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Width is EXACTLY and height is AT_MOST, so the view may choose any height up to the given
     * limit.
     */
    private AspectRatioImageView measure(String aspectMode, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMode, aspectMode).build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void measuredSizeFollowsTheDrawablesAspectRatio() {
        // Mode "1" with width 300: the height follows the width, 300 × 200 / 400 = 150, which is
        // well under the 1000 limit.
        assertEquals(150, measure("1", 300, 1000).getMeasuredHeight());
        // Mode "3" with the height capped at 100: height 100 needs width 100 × 400 / 200 = 200,
        // which is narrower than the 300 offered, so the view measures 200×100.
        AspectRatioImageView fit = measure("3", 300, 100);
        assertEquals(200, fit.getMeasuredWidth());
        assertEquals(100, fit.getMeasuredHeight());
    }
}
