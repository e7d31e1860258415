/*
 * Signs a user in and opens the About screen, then checks the version label. It clicks the terms
 * and privacy buttons in turn and builds the web screen each click starts. For each, it checks
 * that the URL the page loaded matches that button's string resource.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void versionAndLegalPages() throws Exception {
        AppTestSupport.signIn("sobre", "pw");
        Activity about = Robolectric.buildActivity(AboutActivity.class, new Intent()).setup().get();
        assertEquals("0.17.9 (243)", MyProfileActivityTest.text(about, R.id.version));

        // The two arrays go by index: buttons[i] must open pages[i].
        int[] buttons = {R.id.btn_terms, R.id.btn_privacy};
        int[] pages = {R.string.terms_url, R.string.privacy_url};
        for (int i = 0; i < buttons.length; i++) {
            about.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes each started intent off the queue, so every pass sees
            // the intent its own click started.
            Activity page = Robolectric.buildActivity(MyWebViewActivity.class, shadowOf(about).getNextStartedActivity())
                    .setup().get();
            WebView web = page.findViewById(R.id.web_view);
            assertEquals(about.getString(pages[i]), shadowOf(web).getLastLoadedUrl());
        }
    }
}
