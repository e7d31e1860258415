/*
 * Opens the marketplace web screen with a page address and a token, then drives its WebViewClient
 * and its script bridge directly. Loads on the order path are taken over by the client so the
 * bearer header goes with them, other hosts are left to the WebView, and history is cleared once
 * an order's done page finishes loading. A value sent through the bridge ends the screen with
 * RESULT_OK and that value in its result.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;

@RunWith(RobolectricTestRunner.class)
public class MarketplaceWebViewActivityTest {
    private static final String STORE = "https://admin.marketplace.example/webview/store/7";

    @Test
    public void pageGetsTheTokenForgetsTheCheckoutAndHandsBackItsData() throws Exception {
        AppTestSupport.signIn("comprador", "pw");
        Activity market = Robolectric.buildActivity(MarketplaceWebViewActivity.class,
                new Intent().putExtra("href", STORE).putExtra("token", "tok123")).setup().get();
        WebView web = market.findViewById(R.id.web_view);
        assertEquals(STORE, shadowOf(web).getLastLoadedUrl());
        // The token is sent as a bearer Authorization header with the first load.
        assertEquals("Bearer tok123", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        String cart = "https://admin.marketplace.example/webview/order/ab-1/cart";
        // True means the client loaded the URL itself, which is how the header stays on the cart
        // page.
        assertTrue(client.shouldOverrideUrlLoading(web, cart));
        assertEquals(cart, shadowOf(web).getLastLoadedUrl());
        assertEquals("Bearer tok123", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        // False leaves the payment page to the WebView's own loading, with no header added.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://pagamento.example/pay"));
        client.onPageFinished(web, STORE);
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        // History is cleared on the order's done page, so the checkout pages are no longer in the
        // WebView's back list.
        client.onPageFinished(web, "https://admin.marketplace.example/webview/order/ab-1/done?status=ok");
        assertTrue(shadowOf(web).wasClearHistoryCalled());

        // The page's script calls the bridge, on the WebView's own thread.
        AbstractWebAppInterface bridge = (AbstractWebAppInterface) shadowOf(web).getJavascriptInterface("myiptvAppInterface");
        assertEquals("{}", bridge.getObject("cart"));
        // The bridge is called off the main thread as a page script would call it; join makes sure
        // the call has returned before the test waits for the screen to finish.
        Thread script = new Thread(() -> bridge.sendObject("order", "{\"id\":\"ab-1\"}"));
        script.start();
        script.join();
        AppTestSupport.waitUntil(market::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(market).getResultCode());
        assertEquals("{\"id\":\"ab-1\"}", shadowOf(market).getResultIntent().getStringExtra("data"));
    }
}
