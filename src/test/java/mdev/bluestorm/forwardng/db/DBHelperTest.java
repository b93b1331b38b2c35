/*
 * Checks DBHelper.clearTable. After every table is filled and cleared, mc_data holds only the
 * newly inserted row, htv_ba and htv_data are empty, and survey_data still has both answered
 * surveys.
 */
package mdev.bluestorm.forwardng.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	/**
	 * Joins columns 1 and 2 of each row as "a|b;", skipping column 0; an empty table gives "".
	 */
	static String rows(DBHelper h, String table) {
		Cursor c = h.getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(1)).append('|').append(c.getString(2)).append(';');
		c.close();
		return sb.toString();
	}

	@Test
	public void refillReplacesContentButKeepsAnsweredSurveys() {
		DBHelper h = new DBHelper(RuntimeEnvironment.getApplication());
		h.openDb();
		h.insertData("old manifesto", "old candidate");
		h.insertHTVBA("old before", "old after");
		h.insertHTVStep("Register", "Take your card");
		h.insertHTVStep("Vote", "Mark one box");
		h.insertSurvey("1", "p1");
		h.insertSurvey("3", "p2");

		h.clearTable();
		// The apostrophe in "it's new" checks that inserted text survives SQL quoting.
		h.insertData("it's new", "candidate");
		assertEquals("it's new|candidate;", rows(h, "mc_data"));
		assertEquals("", rows(h, "htv_ba"));
		assertEquals("", rows(h, "htv_data"));
		assertEquals("1|p1;3|p2;", rows(h, "survey_data"));
		h.close();
	}
}
