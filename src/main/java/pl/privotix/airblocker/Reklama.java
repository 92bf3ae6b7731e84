/*
 * Activity that only loads a remote app-wall page into the layout's web view, made transparent so
 * whatever lies behind it shows through.
 */
package pl.privotix.airblocker;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

public class Reklama extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reklama);
	
		
		WebView wv = (WebView) findViewById(R.id.webbanner);
			wv.setBackgroundColor(Color.TRANSPARENT);
		
	wv.loadUrl("http://ad.leadboltads.net/show_app_wall?section_id=YOUR_SECTION_ID");
	
	}
}
