/*
 * Shows the activity_more layout and closes this screen when its action-bar back button is tapped.
 */
package com.belrizo.jumpd;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MoreActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);

		// Looked up after setContentView, which is what puts the button in the view tree.
		Button btn_actionbar_go_back = (Button) findViewById(R.id.actionbar_go_back);
		btn_actionbar_go_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
