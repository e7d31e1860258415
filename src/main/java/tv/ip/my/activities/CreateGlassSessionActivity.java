/*
 * Asks the user to confirm, then requests a new glass session from the services controller and
 * shows its credentials as a QR code. The confirm dialog calls createSession, which shows a
 * progress dialog and starts the request. The response listener posts its view changes with
 * runOnUiThread, so they run on the UI thread whatever thread calls it. On success, the nick,
 * device id and password are joined with spaces, Base64-encoded and drawn into a bitmap; the
 * message changes, the button hides and the image appears. Dialogs live in fields inherited from
 * MyBaseActivity and are closed with dismissDialogs before a new one is shown and when the request
 * ends.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.platform.NotificationParams;
import tv.ip.platform.view.DialogInfo;

public class CreateGlassSessionActivity extends MyBaseActivity {
  /**
   * Shown only after a code has been drawn successfully.
   */
  private ImageView imgQrCode;
  private TextView txtMessage;
  private Button btnCreateSession;
  private Toolbar appBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_qrcode_viewer);

    imgQrCode = findViewById(R.id.qr_code);
    txtMessage = findViewById(R.id.txt_message);
    btnCreateSession = findViewById(R.id.btn_create_session);
    appBar = findViewById(R.id.app_bar);
    if (appBar != null) {
      appBar.setTitle(R.string.mano_glass);
      appBar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
      setSupportActionBar(appBar);
      appBar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
    }

    txtMessage.setText(R.string.create_glass_session_message_1);

    btnCreateSession.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closes any open dialog before mAlertDialog is replaced, so the field refers to the one
        // now showing.
        dismissDialogs();

        mAlertDialog = new AlertDialog.Builder(CreateGlassSessionActivity.this)
            .setMessage(R.string.create_glass_session_dialog_confirm_message)
            .setPositiveButton(R.string.create_glass_session_dialog_confirm_button,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // createSession declares Exception; a failure here is only printed, and no message
                // reaches the user.
                try {
                    createSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
      }
    });
  }

  private void  createSession() throws Exception {
      // The progress dialog goes up before the request starts, and every branch of the listener
      // below dismisses it.
      dismissDialogs();
      mProgressDialog = DialogInfo.getDialog(CreateGlassSessionActivity.this,
              DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, 30000);
      DialogInfo.show(mProgressDialog, CreateGlassSessionActivity.this);

      mAppController.getMyServicesController().createManoGlassSession(new ResponseListener() {
          @Override
          public void onSuccess(Object jsonObject, NotificationParams.NotificationType type) throws JSONException {
              // getJSONObject throws JSONException when "body" is absent, which leaves onSuccess
              // through its throws clause. optString turns any missing field into an empty string.
              JSONObject body = ((JSONObject) jsonObject).getJSONObject("body");
              String nick = body.optString("nick", "");
              String device_id = body.optString("device_id", "");
              String password = body.optString("password", "");
              // For example, nick "ann", device id "d1" and an empty password give "ann d1 ",
              // trimmed to "ann d1". Three empty fields give two spaces, which trim to "".
              String code = nick.concat(" ").concat(device_id).concat(" ").concat(password).trim();
              // NO_PADDING drops trailing '=' characters, so 5 bytes encode to 7 characters
              // instead of 8. getBytes uses the platform default charset.
              String code64 = Base64.encodeToString(code.getBytes(), Base64.NO_PADDING);

              runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      // An empty code means none of the three fields arrived, so a failure toast
                      // is shown instead of a QR code.
                      if(code.isEmpty()) {
                          dismissDialogs();
                          Toast.makeText(CreateGlassSessionActivity.this,
                                  R.string.create_glass_sassion_failed, Toast.LENGTH_SHORT).show();
                          return;
                      }
                      try {
                          // Requests a 150 by 150 matrix; WriterException is thrown when the
                          // content cannot be encoded.
                          BitMatrix bitMatrix = new QRCodeWriter().encode(code64, BarcodeFormat.QR_CODE, 150, 150);
                          int width = bitMatrix.getWidth();
                          int height = bitMatrix.getHeight();
                          // RGB_565 stores no alpha, which is enough because every pixel is set to
                          // opaque black or white from the matrix, x as column and y as row.
                          Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                          for (int x = 0; x < width; x++) {
                              for (int y = 0; y < height; y++) {
                                  bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                              }
                          }

                          // Swaps the prompt for the scan instructions and replaces the button
                          // with the code image.
                          txtMessage.setText(R.string.create_glass_session_message_2);
                          btnCreateSession.setVisibility(View.GONE);
                          imgQrCode.setVisibility(View.VISIBLE);
                          imgQrCode.setImageBitmap(bmp);
                          dismissDialogs();
                      } catch (WriterException e) {
                          e.printStackTrace();
                          dismissDialogs();
                          Toast.makeText(CreateGlassSessionActivity.this,
                                  R.string.create_glass_sassion_failed, Toast.LENGTH_SHORT).show();
                      }
                  }
              });
          }

          @Override
          public void onError(@Nullable ResponseError responseError, @Nullable Object response, NotificationParams.NotificationType type) {
              // Every error shows the same unauthorised message, whatever responseError holds.
              runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      dismissDialogs();
                      Toast.makeText(CreateGlassSessionActivity.this,
                              R.string.create_glass_sassion_failed_unauth, Toast.LENGTH_SHORT).show();
                  }});
          }
      });
  }
}
