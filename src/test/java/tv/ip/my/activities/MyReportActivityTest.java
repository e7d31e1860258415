/*
 * Drives the report screen end to end. openReport has one user activate and enter a channel and a
 * second user watch it, then selects the video screen's options tab and taps its report button. It
 * builds the report activity from the intent that tap started. The first test picks an answer,
 * sends it, waits for the dialog the test expects, and then searches the stub server's stored
 * reports for one on that channel. The second test walks through both validation messages and then
 * a channel whose report is refused, and checks that the dialog's button closes the screen.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import tv.ip.my.R;
import tv.ip.my.controller.TestAppController;

/** Reporting the channel being watched, from its options tab. */
@RunWith(RobolectricTestRunner.class)
public class MyReportActivityTest {

    /**
     * Before building the activity, the helper checks the class of the started intent, so a button
     * that opened another screen fails here. The activity is then built from that same intent and
     * keeps any extras the video screen added.
     */
    private static MyReportActivity openReport(String nick, String owner, String channel) throws Exception {
        LiveChannel.activate(owner, "pw");
        LiveChannel.connect(owner).enterChannel(channel, null);
        MyVideoActivity video = LiveChannel.watch(nick, channel);
        ((TabLayout) video.findViewById(R.id.tabs)).getTabAt(2).select();
        video.findViewById(R.id.btn_report).performClick();
        Intent report = LiveChannel.lastStarted();
        assertEquals(MyReportActivity.class.getName(), report.getComponent().getClassName());
        return Robolectric.buildActivity(MyReportActivity.class, report).setup().get();
    }

    private static String send(MyReportActivity report) {
        report.findViewById(R.id.btn_send).performClick();
        // This waits for any message on the latest dialog, not a particular one, then reads that
        // dialog again and returns its text.
        waitUntil(() -> shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage() != null);
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void viewerReportsTheChannel() throws Exception {
        MyReportActivity report = openReport("rp1", "rp0", "rp0-p");
        report.findViewById(R.id.report_answer_2).performClick();
        report.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> "Denuncia efetuada com sucesso!".equals(String.valueOf(
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        Map<String, Object> kept = null;
        // The loop keeps the last report in list order whose channel matches. If none matches,
        // kept stays null and the next assert fails with a NullPointerException.
        for (Map<String, Object> one : TestAppController.getServer().people().reports()) {
            kept = "rp0-p".equals(one.get("channel")) ? one : kept;
        }
        assertEquals("rp1", kept.get("reporter"));
        assertEquals(report.getString(R.string.report_answer_2), kept.get("answer"));
    }

    @Test
    public void answerIsRequiredAndAChannelWithoutOwnerCannotBeReported() throws Exception {
        MyReportActivity report = openReport("rq1", "rq0", "noticias");
        // Sending before choosing any answer gives the first validation message.
        assertEquals("Você precisa escolher uma resposta!", send(report));
        // With answer 4 picked and the free-text box still empty, sending gives the second
        // validation message.
        report.findViewById(R.id.report_answer_4).performClick();
        assertEquals("Você precisa escrever sua denuncia!", send(report));

        ((EditText) report.findViewById(R.id.txt_custom_answer)).setText("Conteúdo impróprio");
        report.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
                .equals("Este canal não pode ser denunciado!"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button is what ends the screen. The wait allows for that finish
        // happening after the click returns.
        waitUntil(report::isFinishing);
    }
}
