/*
 * A Robolectric test that runs Reklama through setup and uses the WebView shadow to read the last
 * URL the activity passed to its banner view, without any network fetch.
 */
package pl.privotix.airblocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReklamaTest {

	@Test
	public void showsTheAdWallPage() {
		Reklama activity = Robolectric.buildActivity(Reklama.class).setup().get();
		WebView wall = activity.findViewById(R.id.webbanner);
		assertEquals("http://ad.leadboltads.net/show_app_wall?section_id=YOUR_SECTION_ID", shadowOf(wall).getLastLoadedUrl());
	}
}
