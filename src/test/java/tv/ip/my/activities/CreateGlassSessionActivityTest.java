/*
 * Creates a glass session from its screen, confirms the dialog, and waits until the QR image is
 * shown, the message has changed and the create button is gone. The QR bitmap is then read back
 * with ZXing, and its text is Base64-decoded to UTF-8 and split on spaces into three credentials,
 * the first being the signed-in nick.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;

@RunWith(RobolectricTestRunner.class)
public class CreateGlassSessionActivityTest {

    @Test
    public void sessionCredentialsAreShownAsAQrCode() throws Exception {
        AppTestSupport.signIn("oculos", "pw");
        Activity glass = Robolectric.buildActivity(CreateGlassSessionActivity.class, new Intent()).setup().get();
        glass.findViewById(R.id.btn_create_session).performClick();
        // The create click asks for confirmation first; the session is started from the dialog's
        // positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ImageView qr = glass.findViewById(R.id.qr_code);
        // The QR code appears after work that the click starts, so the test polls for visibility
        // instead of asserting at once.
        AppTestSupport.waitUntil(() -> qr.getVisibility() == View.VISIBLE);
        assertEquals(glass.getString(R.string.create_glass_session_message_2), MyProfileActivityTest.text(glass, R.id.txt_message));
        assertEquals(View.GONE, glass.findViewById(R.id.btn_create_session).getVisibility());

        // The pixels are copied out row by row, with the width as stride, into the ARGB array that
        // RGBLuminanceSource expects.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells the reader that the bitmap holds just the code with nothing around
        // it, so it need not search a larger image for it.
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        String[] credentials = new String(Base64.decode(code, Base64.DEFAULT), "UTF-8").split(" ");
        assertEquals(3, credentials.length);
        assertEquals("oculos", credentials[0]);
    }
}
