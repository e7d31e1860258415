/*
 * Drives the country picker as the registration screen opens it. The picker intent is taken from
 * the intents the registration screen started and used to build the picker, so its result can be
 * routed back with that same intent. A search for "port" narrows the list to one row. Clicking
 * that row must set RESULT_OK, and feeding the result to the registration screen must fill both
 * the dialling code and the country name.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;

@RunWith(RobolectricTestRunner.class)
public class MyCountryListActivityTest {

    @Test
    public void searchedCountryIsReturnedToThePhoneFields() {
        MyRegistrationActivity registration = Robolectric.buildActivity(MyRegistrationActivity.class).setup().get();
        registration.findViewById(R.id.btn_select_country).performClick();
        Intent pick = shadowOf(registration).getNextStartedActivity();
        // Other screens may be started before the picker, so started intents are popped until one
        // names MyCountryListActivity.
        while (!pick.getComponent().getClassName().equals(MyCountryListActivity.class.getName())) {
            pick = shadowOf(registration).getNextStartedActivity();
        }

        MyCountryListActivity picker = Robolectric.buildActivity(MyCountryListActivity.class, pick).setup().get();
        picker.findViewById(R.id.btn_open_search).performClick();
        ((EditText) picker.findViewById(R.id.search_input)).setText("port");
        ListView list = picker.findViewById(R.id.listView);
        // The row count is polled rather than read at once, so the click below lands on the single
        // match.
        AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The same pick intent is passed back so the registration screen sees the request it made.
        shadowOf(registration).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("351", ((TextView) registration.findViewById(R.id.phoneDDIInput)).getText().toString());
        assertEquals("Portugal", ((TextView) registration.findViewById(R.id.phoneCountrySelector)).getText().toString());
    }
}
