/*
 * Measures AspectRatioImageView directly with a 600 × 400 bitmap drawable and checks the height
 * its fill setting derives from the width.
 */
package com.welbelio.songs.lasthits;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void fillWidthGivesTheHeightOfTheDrawablesRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fill, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        view.setPadding(0, 5, 0, 5);
        // The width is fixed at 300 and the height allowed up to 1000, so the ratio sets the
        // height, not the limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        // 300 wide × 400/600 = 200 for the image, plus 5 + 5 padding, gives 210.
        assertEquals(210, view.getMeasuredHeight());
    }

    @Test
    public void aTargetThatNoAncestorCarriesSetsNoLimitInAWindow() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fill, "width")
                .addAttribute(R.attr.targetView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        // The view sits directly in the activity's content, so no ancestor carries the recycler id
        // it targets.
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // 200 is the plain ratio height, 300 × 400/600, with no padding; the target that is never
        // found and its widthRatio of 0.5 change nothing.
        assertEquals(200, view.getMeasuredHeight());
    }
}
