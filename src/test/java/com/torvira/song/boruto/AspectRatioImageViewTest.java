/*
 * Measures AspectRatioImageView with exact and unspecified specs to pin how it sizes a 100x50
 * drawable. The adjust attribute picks which offered dimensions bound it, padding is added around
 * the scaled drawable, and an ancestor with id item_root, scaled by the ratios, narrows the space
 * offered.
 */
package com.torvira.song.boruto;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private static AspectRatioImageView view(String adjust, String ratio)
	{
		// Both ratios get the same value, so the reference ancestor is scaled evenly;
		// referenceView always names item_root, and only the second test gives the view such an
		// ancestor.
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
			.addAttribute(R.attr.adjust, adjust)
			.addAttribute(R.attr.referenceView, "@id/item_root")
			.addAttribute(R.attr.widthRatio, ratio)
			.addAttribute(R.attr.heightRatio, ratio)
			.build());
		GradientDrawable drawable = new GradientDrawable();
		// A 2:1 shape, so every expected size below keeps the content width twice its height.
		drawable.setSize(100, 50);
		view.setImageDrawable(drawable);
		return view;
	}


	/** The size the view takes when offered exactly width x height. */
	private static String measure(AspectRatioImageView view, int width, int height)
	{
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}


	@Test
	public void followsTheDrawablesShapeWithinTheOfferedSpace()
	{
		AspectRatioImageView both = view("width|height", "1.0");
		assertEquals("300x150", measure(both, 300, 400));
		both.setPadding(10, 10, 10, 10);
		// Padding of 10 on each side leaves 280 across, so the drawable scales to 280x140, and the
		// padding brings the view to 300x160.
		assertEquals("300x160", measure(both, 300, 400));
		assertEquals("200x100", measure(view("width", "1.0"), 200, 400));
		// Only the height of 100 bounds it: 50 scaled to 100 makes the width 200.
		assertEquals("200x100", measure(view("height", "1.0"), 300, 100));

		// A scrolling container leaves the height unspecified: the width alone bounds the drawable
		AspectRatioImageView scrolled = view("width|height", "1.0");
		scrolled.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals("300x150", scrolled.getMeasuredWidth() + "x" + scrolled.getMeasuredHeight());
	}


	@Test
	public void aReferenceAncestorScaledByTheRatiosCapsTheSpace()
	{
		FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
		reference.setId(R.id.item_root);
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
		AspectRatioImageView scaled = view("width|height", "0.5");
		reference.addView(scaled);
		// The 400x200 ancestor at 0.5 caps the space at 200x100, below the 300x400 offered, and
		// the 2:1 drawable fills it exactly.
		assertEquals("200x100", measure(scaled, 300, 400));

		AspectRatioImageView unscaled = view("width|height", "1.0");
		reference.removeAllViews();
		reference.addView(unscaled);
		// At 1.0 the cap is 400x200, so the offered 300 width binds first and gives 300x150.
		assertEquals("300x150", measure(unscaled, 300, 400));

		// No ancestor has the id: the search ends at the window's root
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView unreferenced = view("width|height", "0.5");
		activity.setContentView(unreferenced);
		assertEquals("300x150", measure(unreferenced, 300, 400));
	}
}
