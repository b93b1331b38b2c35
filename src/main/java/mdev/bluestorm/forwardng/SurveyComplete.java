/*
 * Reports the result of submitting a survey, picking a thank-you or a failure text from the
 * statusCode extra. The action bar shows a back icon without a title. The home button and the back
 * key both close the screen with the same slide animation.
 */
package mdev.bluestorm.forwardng;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class SurveyComplete extends ActionBarActivity {
	String mTitle = "";
	TextView message;
	Typeface mon;
	int statusCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey_complete);
		mon = Typeface.createFromAsset(getAssets(), "fonts/Mon.ttf");
		configureAb();
		
		// Defaults to 200 when no extra is given, as when opened from the survey list.
		statusCode = getIntent().getIntExtra("statusCode", 200);
		message = (TextView) findViewById(R.id.complete_text);
		message.setTypeface(mon);
		// Codes below 250 count as success: 201 shows the thank-you text, 400 the failure text.
		if (statusCode < 250) {
			message.setText("Thank you for answering this survey!\n\nYour answers have been collected.");	
		} else {
			message.setText("Sorry, something went wrong and we were not able to collect your answers. Please try the survey again.");
		}
		
		
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Only the home button is handled here; other items go to the default handling.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					android.R.anim.slide_out_right);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	@Override
	public void onBackPressed() {
		finish();
		// Set right after finish so the closing uses the slide animation.
		overridePendingTransition(R.anim.slide_in_right,
				android.R.anim.slide_out_right);
		super.onBackPressed();
	}

	public void configureAb() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_back);
		View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.ab_view, null);
		TextView title = (TextView) v.findViewById(R.id.ab_title);
		// mTitle is empty, so the custom bar shows no title text.
		title.setText(mTitle);
		title.setTypeface(mon);
		title.setTextColor(getResources().getColor(R.color.gold));
		getSupportActionBar().setCustomView(v);
	}
}
