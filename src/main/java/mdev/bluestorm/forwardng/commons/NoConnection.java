/*
 * Dialog with no title bar that shows the no_connection layout and closes when its OK button is
 * tapped.
 */
package mdev.bluestorm.forwardng.commons;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import mdev.bluestorm.forwardng.R;

/**
 * Dialog telling the user there is no connection; OK dismisses it.
 */
public class NoConnection extends Dialog {

	public NoConnection(Context context) {
		super(context);
		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.no_connection);
		findViewById(R.id.no_conn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
