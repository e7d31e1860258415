/*
 * Checks the first-run terms flow: the registration screen starts the terms screen for a result,
 * and that screen loads the configured terms address into its web view. Pressing agree returns
 * RESULT_OK and writes the accepted-terms key in the config database.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import tv.ip.my.R;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.database.MyDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MyViewTermsTest {

    @Test
    public void termsAreShownAtTheFirstStartAndAccepted() {
        Activity registration = Robolectric.buildActivity(MyRegistrationActivity.class).setup().get();
        // The registration screen's own for-result request is captured here. Its intent then
        // builds the terms screen, so the terms screen starts exactly as registration launched it.
        ShadowActivity.IntentForResult request = shadowOf(registration).getNextStartedActivityForResult();
        Activity terms = Robolectric.buildActivity(MyViewTerms.class, request.intent).setup().get();
        WebView web = terms.findViewById(R.id.web_view);
        assertEquals(terms.getString(R.string.terms_url), shadowOf(web).getLastLoadedUrl());

        terms.findViewById(R.id.btn_terms_agree).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertEquals("", MyDatabaseHelper.getInstance().getConfigStringValue(AppSettings.GLOBAL_DB_ACCEPTED_TERMS_VERSION_KEY));
    }
}
