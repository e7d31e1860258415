/*
 * Tests which hosts the app uses for sponsored (zero-rated) data. operatorSponsors stores an
 * operator's settings on the stub server, and simOf724 makes the default data SIM that operator.
 * networkBecomes sets the active network and broadcasts CONNECTIVITY_ACTION so listeners react to
 * it. started builds and starts a SponsorController whose events return fixed default hosts and
 * count updateConnection calls. Host answers depend on the SIM's MCC/MNC matching the stored
 * settings, on READ_PHONE_STATE being granted, and on the current network being mobile.
 */
package tv.ip.my.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.SubscriptionManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Json;
import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.activities.LiveChannel;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.model.ServerHosts;

/** Sponsored (zero-rated) data: the operator's settings and the hosts used on mobile data. */
@RunWith(RobolectricTestRunner.class)
public class SponsorControllerTest {

    /**
     * The operator's static_content value; wherever a lookup is sponsored, storage lookups and
     * avatar URIs must come back with this address.
     */
    private static final String CDN = "http://cdn.operadora.exemplo";

    /** The operator 724/mnc sponsors the channels given, and chat and control when other is set. */
    private static void operatorSponsors(int mnc, boolean other, String... channels) {
        // Only channels and other are set by the caller; audio, video and attach are always false.
        // So a sponsored channel's call and attachment storage fall back to the default hosts in
        // the tests below.
        TestAppController.getServer().people().setSponsor(724, mnc, Json.object("channels", Arrays.asList(channels),
                "audio", false, "video", false, "attach", false, "other", other, "provider", "Operadora",
                "irm_server", "irm.operadora.exemplo", "irm_port", 15001, "mas_server", "http://mas.operadora.exemplo",
                "static_content", CDN));
    }

    /** The device's data SIM is of the operator 724/mnc. */
    private static void simOf724(String mnc) {
        Context context = RuntimeEnvironment.getApplication();
        // One active subscription with id 1 is registered, and the next line makes id 1 the
        // default data subscription, so the MCC/MNC read is this SIM's.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("724").setMnc(mnc)
                        .buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
    }

    private static void networkBecomes(int type) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // Setting the shadow's network info does not notify anyone by itself; this broadcast is
        // what delivers the change to receivers.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> true);
    }

    /** A controller on the SIM 724/05 with the phone state granted, started; updates counts its settings. */
    private static SponsorController started(AtomicInteger updates) {
        // The permission is granted before initialize, because without READ_PHONE_STATE the
        // operator is reported as not trustable (see withoutThePhoneStateTheOperatorIsNotTrusted).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        simOf724("05");
        SponsorController sponsor = new SponsorController(RuntimeEnvironment.getApplication(), new SponsorController.SponsorEvents() {
            public void changeToSponsoredServers(String host, String mas, String content) {
            }

            public void changeToDefaultServers() {
            }

            public ServerHosts getDefaultServerHosts() {
                return new ServerHosts("irm.padrao", 15000, "http://mas.padrao", "http://cdn.padrao");
            }

            public void updateConnection() {
                updates.incrementAndGet();
            }

            public void onNetworkChange() {
            }
        });
        // initialize is called before start, the same order used for the controller elsewhere in
        // this test.
        sponsor.initialize();
        sponsor.start();
        return sponsor;
    }

    private static Fragment shown(MyVideoActivity video, String tag) {
        return video.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void onMobileDataThePhoneStateIsAskedAndTheSponsoredChannelUsesTheOperatorsHosts() throws Exception {
        // Operator 724/05 sponsors only sp1-p, the channel opened by openOwnChannel("sp1") on the
        // next line.
        operatorSponsors(5, false, "sp1-p");
        MyVideoActivity video = LiveChannel.openOwnChannel("sp1");
        networkBecomes(ConnectivityManager.TYPE_WIFI);
        // Going from Wi-Fi to mobile data is what brings up the prompt with btn_continue; the SIM
        // is set only after the prompt appears.
        networkBecomes(ConnectivityManager.TYPE_MOBILE);

        waitUntil(() -> video.findViewById(R.id.btn_continue) != null);
        simOf724("05");
        video.findViewById(R.id.btn_continue).performClick();
        waitUntil(() -> true);
        // Pressing continue requests exactly one permission, READ_PHONE_STATE.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(LiveChannel.grantAsked()));

        waitUntil(() -> shown(video, "sponsor_info") != null && shown(video, "sponsor_info").getView() != null);
        assertEquals("Isenção de internet: ATIVADA",
                ((TextView) shown(video, "sponsor_info").getView().findViewById(R.id.txt_message)).getText().toString());
        AppController app = AppController.getInstance();
        // Once sponsorship is active, the user's avatar URI is built on the operator's CDN and the
        // MAS server is the operator's.
        assertTrue(app.getAppSettings().getUserAvatarThumbUri("sp1").startsWith(CDN));
        assertEquals("http://mas.operadora.exemplo", app.getMasServer(true, false));
        assertFalse(app.sponsorControllerInitWithoutPermission());

        video.findViewById(R.id.btn_close).performClick();
        waitUntil(() -> shown(video, "sponsor_info") == null);
    }

    @Test
    public void sponsoredHostsOnlyForWhatTheOperatorSponsorsAndOnlyOnMobileData() throws Exception {
        // The operator sponsors only canal-a, with other on, so chat and control (a null channel)
        // are sponsored too.
        operatorSponsors(5, true, "canal-a");
        AppTestSupport.signIn("sp2", "pw");
        final AtomicInteger updates = new AtomicInteger();
        SponsorController sponsor = started(updates);
        // The first settings fetch after start raises the update count to 1; the assertions below
        // run only after that.
        waitUntil(() -> updates.get() == 1);

        // a sponsored channel; chat and control (other); never a channel the operator does not sponsor
        assertEquals(CDN, sponsor.getStorageServer(true, false, "canal-a", false));
        assertEquals(CDN, sponsor.getStorageServer(true, false, null, false));
        assertEquals("http://cdn.padrao", sponsor.getStorageServer(true, false, "canal-b", false));
        // files only where attachments are sponsored
        assertEquals("http://cdn.padrao", sponsor.getStorageServer(false, true, null, false));
        AtomicBoolean sponsored = new AtomicBoolean();
        assertEquals("irm.operadora.exemplo", sponsor.getIrmServer("canal-a", false, false, sponsored));
        assertTrue(sponsored.get());
        // a call of a sponsored channel is sponsored only with calls (audio) on
        assertEquals("irm.padrao", sponsor.getIrmServer("canal-a", true, true, sponsored));
        assertFalse(sponsored.get());

        // On Wi-Fi every lookup returns the default hosts, even for the sponsored canal-a.
        networkBecomes(ConnectivityManager.TYPE_WIFI);
        assertEquals("http://cdn.padrao", sponsor.getStorageServer(true, false, "canal-a", false));
        assertEquals("irm.padrao", sponsor.getIrmServer(null, false, false, sponsored));

        // another operator's settings replace the first one's channels
        operatorSponsors(6, true, "canal-b");
        simOf724("06");
        // Back on mobile data with SIM 724/06, a second settings fetch raises the update count to
        // 2. After it canal-b is sponsored and canal-a no longer is, so the new settings replace
        // the old channel list rather than adding to it.
        networkBecomes(ConnectivityManager.TYPE_MOBILE);
        waitUntil(() -> updates.get() == 2);
        assertEquals(CDN, sponsor.getStorageServer(true, false, "canal-b", false));
        assertEquals("http://cdn.padrao", sponsor.getStorageServer(true, false, "canal-a", false));
        sponsor.terminate();
    }

    @Test
    public void withoutThePhoneStateTheOperatorIsNotTrusted() {
        // No permission is granted in this test, so initialize reports an operator that is not
        // trustable.
        MobileNetworkManager network = new MobileNetworkManager(RuntimeEnvironment.getApplication(), null);
        assertFalse(network.initialize().isTrustable());
        network.terminate();
    }

    @Test
    public void aRefusedRequestIsNotRetriedAfterTerminate() throws Exception {
        final AtomicInteger updates = new AtomicInteger();
        // nobody is signed in: the settings are refused and asked again in 5 s
        SponsorController sponsor = started(updates);
        // A non-zero next scheduled time on the main looper shows that a retry was queued after
        // the refused request.
        waitUntil(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        sponsor.terminate();
        AppTestSupport.signIn("sp3", "pw");
        // The sign-in makes a later request able to succeed, and advancing 6 s passes the 5 s
        // retry delay. The update count staying at 0 shows that terminate dropped the queued
        // retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(500);
        waitUntil(() -> true);
        assertEquals(0, updates.get());
    }
}
