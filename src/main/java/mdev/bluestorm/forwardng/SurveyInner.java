/*
 * Runs one survey from load to submission. onCreate sets up the views and calls getQuestions. When
 * ConnCheck reports a connection, getQuestions runs HttpSurveyTask for this survey and passes its
 * result to showQuestions; otherwise it shows a non-cancellable NoConnection dialog. The send
 * button calls sendAnswers, which turns each group's checked button into an answer id and starts
 * SendAnswers. SendAnswers posts off the main thread, then records success in DBHelper and moves
 * on to SurveyComplete.
 */
package mdev.bluestorm.forwardng;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import mdev.bluestorm.forwardng.arrays.Question;
import mdev.bluestorm.forwardng.commons.ConnCheck;
import mdev.bluestorm.forwardng.commons.NoConnection;
import mdev.bluestorm.forwardng.db.DBHelper;
import mdev.bluestorm.forwardng.hash.Hash;
import mdev.bluestorm.forwardng.tasks.HttpSurveyTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Shows the questions of the survey chosen by the "surveyId" extra, one radio group each, and
 * posts the answers to /survey/answer. A stored answer is recorded in survey_data for the saved
 * profile, and SurveyComplete is told the reply's status code.
 */
public class SurveyInner extends ActionBarActivity {

	private static final String TAG = "SurveyInner";
	String mTitle = "SURVEY";
	HttpSurveyTask httpMethod;
	ConnCheck cc = new ConnCheck();
	/**
	 * urlParam is the path suffix shared by the load request and the string built for the task;
	 * for a surveyId of 7 it is "/7", and a missing extra gives "/null".
	 */
	String surveyId, urlParam;
	Typeface mon, monB;
	SharedPreferences mPrefs;
	ProgressBar mPb;
	TextView errorView, hint;
	ScrollView scroll;
	LinearLayout questionsView;
	Button send;
	/**
	 * The loaded questions and, at the same index, the radio group holding their answers.
	 */
	ArrayList<Question> questions = new ArrayList<Question>();
	/**
	 * Must stay the same length as questions; sendAnswers reads both lists with one index.
	 */
	ArrayList<RadioGroup> groups = new ArrayList<RadioGroup>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey_inner);

		Tracker s_inner_t = ((MyApp) getApplication())
				.getTracker(MyApp.TrackerName.SCREEN_TRACKER);
		s_inner_t.setScreenName("Survey Inner Page");
		s_inner_t.send(new HitBuilders.AppViewBuilder().build());

		mon = Typeface.createFromAsset(getAssets(), "fonts/Mon.ttf");
		monB = Typeface.createFromAsset(getAssets(), "fonts/Mon-Bold.ttf");
		configureAb();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		surveyId = getIntent().getStringExtra("surveyId");
		urlParam = "/" + surveyId;

		mPb = (ProgressBar) findViewById(R.id.si_progress);
		mPb.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(this)
				.colors(getResources().getIntArray(R.array.pb_colours))
				.build());

		errorView = (TextView) findViewById(R.id.si_errorMessage);
		scroll = (ScrollView) findViewById(R.id.si_scroll);
		questionsView = (LinearLayout) findViewById(R.id.si_questions);
		hint = (TextView) findViewById(R.id.si_hint);
		send = (Button) findViewById(R.id.si_send);
		hint.setTypeface(mon);
		send.setTypeface(mon);

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendAnswers();
			}
		});

		// The progress bar stays visible until the load callback or the no-connection branch hides
		// it.
		getQuestions();
	}

	private void getQuestions() {
		boolean conn = cc.checkNow(this);
		if (conn) {
			// The second argument is passed as built: method, path and trailing newlines. For
			// surveyId 7 it is "GET\n/survey/7\n".
			httpMethod = new HttpSurveyTask(this, "GET\n/survey" + urlParam + "\n");
			httpMethod.setListener(new HttpSurveyTask.onSurveyCompleteTask() {

				@Override
				public void onSurveyPostCompleted(ArrayList<Question> result) {
					mPb.setVisibility(View.GONE);
					// Only the first entry's error message is checked. An empty list skips the
					// check, and showQuestions then builds nothing.
					String error = result.isEmpty() ? null : result.get(0).getErrorMessage();
					// Only a message containing "Connection timeout," switches to the error view;
					// any other result, including other errors, goes to showQuestions.
					if (error != null && error.contains("Connection timeout,")) {
						scroll.setVisibility(View.GONE);
						errorView.setText(error);
						errorView.setVisibility(View.VISIBLE);
					} else {
						errorView.setVisibility(View.GONE);
						scroll.setVisibility(View.VISIBLE);
						showQuestions(result);
					}
				}
			});
			// The base address and the same "/id" suffix that was used in the string above.
			httpMethod.execute("http://203.0.113.10/survey", urlParam);
		} else {
			mPb.setVisibility(View.GONE);
			NoConnection nc = new NoConnection(this);
			nc.setCancelable(false);
			// The dialog cannot be dismissed, so the screen stays blocked until NoConnection
			// itself closes it.
			nc.show();
		}
	}

	/**
	 * Adds the text of each question and a radio group with one button per answer, in order.
	 */
	private void showQuestions(ArrayList<Question> result) {
		questions = result;
		// Both the list and the views are cleared, so a repeated call cannot leave old groups out
		// of step with the new questions.
		groups.clear();
		questionsView.removeAllViews();
		for (Question q : questions) {
			TextView text = new TextView(this);
			text.setText(q.getText());
			text.setTypeface(monB);
			questionsView.addView(text);

			// Buttons are added directly to the group so that it keeps one checked at a time.
			// Button j matches answer j, which sendAnswers relies on when it looks up
			// getAnswerIds.
			RadioGroup group = new RadioGroup(this);
			for (String answer : q.getAnswers()) {
				RadioButton rb = new RadioButton(this);
				rb.setText(answer);
				rb.setTypeface(mon);
				group.addView(rb);
			}
			questionsView.addView(group);
			groups.add(group);
		}
	}

	/**
	 * Builds "questionId:answerId,..." in question order; with a question left open it shows the
	 * hint and sends nothing.
	 */
	private void sendAnswers() {
		StringBuilder answers = new StringBuilder();
		for (int i = 0; i < questions.size(); i++) {
			RadioGroup group = groups.get(i);
			String answerId = null;
			// The child index j is used as the index into getAnswerIds, so that list must line up
			// with getAnswers.
			for (int j = 0; j < group.getChildCount(); j++) {
				if (((RadioButton) group.getChildAt(j)).isChecked()) {
					answerId = questions.get(i).getAnswerIds().get(j);
				}
			}
			// Stops at the first unanswered question without sending anything; the choices already
			// made stay checked.
			if (answerId == null) {
				hint.setText("Please answer every question.");
				hint.setVisibility(View.VISIBLE);
				return;
			}
			// The comma goes only between entries. For example, questions 3 and 5 answered with 12
			// and 40 give "3:12,5:40".
			if (answers.length() > 0) {
				answers.append(",");
			}
			answers.append(questions.get(i).getId()).append(":").append(answerId);
		}
		// Clears any earlier "answer every question" hint before the post starts.
		hint.setVisibility(View.GONE);
		new SendAnswers().execute(answers.toString());
	}

	/**
	 * Posts the answers signed like People's post and returns the HTTP status, or 0 when the
	 * request failed.
	 */
	private class SendAnswers extends AsyncTask<String, Void, Integer> {

		/**
		 * Set in the background and read again in onPostExecute, so the database row uses the same
		 * id that was posted.
		 */
		String profileId;

		@Override
		protected Integer doInBackground(String... params) {
			String answers = params[0];
			// Without a saved profile, an empty id is posted.
			profileId = mPrefs.getString("profileId", "");
			String key = getResources().getString(R.string.key);
			String secret = getResources().getString(R.string.secret);

			// htmlEncode escapes &, <, > and quotes, so a value containing them cannot break the
			// XML.
			String formedXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<request>"
					+ "<param name=\"survey_id\">" + TextUtils.htmlEncode(surveyId) + "</param>"
					+ "<param name=\"facebook_id\">" + TextUtils.htmlEncode(profileId) + "</param>"
					+ "<param name=\"answers\">" + TextUtils.htmlEncode(answers) + "</param>"
					+ "</request>";

			String message = null;
			try {
				// The string passed to hmacSha1 is method, path, then the URL-encoded form of the
				// same three values. It covers those values, not the XML body that is sent.
				message = "POST\n/survey/answer\n" + "survey_id=" + URLEncoder.encode(surveyId, "UTF-8")
						+ "&facebook_id=" + URLEncoder.encode(profileId, "UTF-8")
						+ "&answers=" + URLEncoder.encode(answers, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The header value is the key, a colon, then the hmacSha1 result of message and
			// secret.
			String auth = key + ":" + Hash.hmacSha1(message, secret);

			String url = "http://203.0.113.10/survey/answer";
			// A saved serverUrl replaces the built-in host; without one, the replacement leaves
			// the URL unchanged.
			url = url.replace("http://203.0.113.10", PreferenceManager.getDefaultSharedPreferences(SurveyInner.this).getString("serverUrl", "http://203.0.113.10"));
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				httpPost.addHeader("Authorization", auth);
				httpPost.setEntity(new StringEntity(formedXml, "UTF-8"));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// Any status is returned as it is, including 4xx and 5xx. Only an IOException
				// yields 0, which onPostExecute treats as not sent.
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				Log.d(TAG, "Code: " + statusCode);
				return statusCode;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer statusCode) {
			super.onPostExecute(statusCode);
			// Without a reply nothing was sent, so the answers stay on screen to send again.
			if (statusCode == 0) {
				hint.setText("Your answers could not be sent. Please try again later.");
				hint.setVisibility(View.VISIBLE);
				return;
			}
			// Recorded so the survey list opens SurveyComplete for this survey next time.
			if (statusCode >= 200 && statusCode < 300) {
				// The database is opened just for this insert and closed right after it.
				DBHelper dbHelper = new DBHelper(SurveyInner.this);
				dbHelper.openDb();
				dbHelper.insertSurvey(surveyId, profileId);
				dbHelper.close();
			}
			Intent in = new Intent(SurveyInner.this, SurveyComplete.class);
			// Non-2xx codes also reach SurveyComplete, so that screen gets every reply status,
			// while only 2xx codes are recorded.
			in.putExtra("statusCode", (int) statusCode);
			startActivity(in);
			// Finishing after startActivity means back from SurveyComplete does not return to this
			// survey.
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					android.R.anim.slide_out_right);
		}
	}

	public void configureAb() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_back);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.ab_view, null);
		TextView title = (TextView) v.findViewById(R.id.ab_title);
		title.setText(mTitle);
		title.setTypeface(mon);
		title.setTextColor(getResources().getColor(R.color.gold));
		getSupportActionBar().setCustomView(v);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home and back both open Drawer before finishing, rather than returning to whatever
			// screen was underneath.
			Intent in = new Intent(this, Drawer.class);
			startActivity(in);
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					android.R.anim.slide_out_right);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		Intent in = new Intent(this, Drawer.class);
		startActivity(in);
		finish();
		overridePendingTransition(R.anim.slide_in_right,
				android.R.anim.slide_out_right);
		super.onBackPressed();
	}

}
