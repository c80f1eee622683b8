/*
 * Checks two things about the promotion screen. First, PromotionActivity will not start when the
 * app's own package carries a signature other than the expected one. Second, the promotion layout
 * and the fade animations exist, with the views and view types the screen looks up.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PromotionActivityTest {
	private final Application application = RuntimeEnvironment.getApplication();

	@Test
	public void refusesToOpenWithoutTheExpectedSignature() {
		// Replaces the signatures reported for the app's own package, so the activity's check sees
		// only this value.
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
				.signatures = new Signature[] {new Signature("0123456789abcdef")};
		// Type 1 is the kind PromotionTest gets for an app without video.
		Intent intent = new Intent(application, PromotionActivity.class).putExtra(Promotion.EXTRA_PROMOTION_TYPE, 1);

		// The refusal is expected to show as an ArithmeticException from create, with the process
		// also recorded as killed.
		assertThrows(ArithmeticException.class, () -> Robolectric.buildActivity(PromotionActivity.class, intent).create());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void layoutHoldsEveryViewTheScreenUses() {
		View root = LayoutInflater.from(application).inflate(R.layout.promotion, null);
		RelativeLayout content = (RelativeLayout) root.findViewById(R.id.content_view);
		// The content view's layout params must be FrameLayout's, so it has to sit directly inside
		// a FrameLayout.
		assertTrue(content.getLayoutParams() instanceof FrameLayout.LayoutParams);
		assertTrue(root.findViewById(R.id.closeBtn) instanceof ImageView);
		assertTrue(root.findViewById(R.id.banner_image) instanceof ImageView);
		assertTrue(root.findViewById(R.id.surfaceView) instanceof SurfaceView);
		assertTrue(root.findViewById(R.id.video_view) != null);
		// The header, logo and play images must start out GONE.
		for (int id : new int[] {R.id.ivHeader, R.id.ivLogo, R.id.ivPlay}) {
			assertEquals(View.GONE, ((ImageView) root.findViewById(id)).getVisibility());
		}
		// The results are unused; loading fails if either animation resource is missing.
		AnimationUtils.loadAnimation(application, R.anim.fade_in);
		AnimationUtils.loadAnimation(application, R.anim.fade_out);
	}
}
