package tv.ip.my.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.ChatServer;
import stubserver.FtpServer;
import tv.ip.my.R;
import tv.ip.my.activities.LiveChannel;
import tv.ip.my.activities.MyVideoActivity;

/** A file that the channel's transmitter pushes, received on the channel screen. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferControllerTest {

    private static String endMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void fileArrivesWithItsLostPartAskedForAgain() throws Exception {
        byte[] data = new byte[50000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        FtpServer ftp = FtpServer.start();
        ftp.put("/pub/aula.pdf", data);
        ftp.breakFirstTransferAfter(20000);
        List<String> toSender = new CopyOnWriteArrayList<>();
        ChatServer.Session sender = LiveChannel.connect("ft0", toSender);
        sender.enterChannel("ft0-p", null);
        sender.transmission("ft0", true, true);
        MyVideoActivity video = LiveChannel.watch("ft1", "ft0-p");

        sender.offerFile("/pub/aula.pdf", "127.0.0.1", ftp.port(), "anonymous");
        waitUntil(() -> toSender.toString().contains("FTPPKTS 20000 30000"));
        assertEquals(View.VISIBLE, video.findViewById(R.id.file_transfer_view).getVisibility());
        assertEquals("Recebendo: aula.pdf", ((TextView) video.findViewById(R.id.file_transfer_txt)).getText().toString());
        assertEquals("40%", ((TextView) video.findViewById(R.id.file_transfer_progress_txt)).getText().toString());

        sender.privateMessage("ft1", "\u0001FTPEOFSND\u0001");
        waitUntil(() -> endMessage().contains("concluída com sucesso"));
        assertEquals(View.GONE, video.findViewById(R.id.file_transfer_view).getVisibility());
        File received = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "aula.pdf");
        assertArrayEquals(data, Files.readAllBytes(received.toPath()));
        waitUntil(() -> toSender.toString().contains("FTPENDRCV"));
        ftp.stop();
    }

    @Test
    public void missingFileEndsInFailureAndACancelToTheSender() throws Exception {
        FtpServer ftp = FtpServer.start();
        List<String> toSender = new CopyOnWriteArrayList<>();
        ChatServer.Session sender = LiveChannel.connect("fx0", toSender);
        sender.enterChannel("fx0-p", null);
        sender.transmission("fx0", true, true);
        LiveChannel.watch("fx1", "fx0-p");

        sender.offerFile("/pub/nada.pdf", "127.0.0.1", ftp.port(), "anonymous");
        waitUntil(() -> endMessage().contains("falhou"));
        waitUntil(() -> toSender.toString().contains("FTPCANCELRCV"));
        assertTrue(!toSender.toString().contains("FTPENDRCV"));
        ftp.stop();
    }
}
