/*
 * Shows the histoy_calories layout and nothing else; no extras or events are handled.
 */
package com.zendera.powerbeats.app;

import android.app.Activity;
import android.os.Bundle;

public class textone extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.histoy_calories);
		
	}

}
