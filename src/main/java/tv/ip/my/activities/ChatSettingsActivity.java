/*
 * Lets the user choose which attachment kinds are downloaded automatically, separately for chats
 * and channels on Wi-Fi and on mobile data. Each of four buttons opens a multi-choice dialog for
 * one AppSettings.AutoDownload key. The dialog edits a copy of that key's boolean array from the
 * shared app settings and writes it back only on OK. Four text views summarise the stored choices,
 * and updateLabels refreshes them at creation and after each save. choiceOptionsStr supplies both
 * the dialog rows and the label words, position by position with the stored arrays.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tv.ip.my.R;
import tv.ip.my.controller.AppSettings;

public class ChatSettingsActivity extends MyBaseActivity {
  private Toolbar mAppBar;
  private TextView txtChatWifi, txtChannelWifi, txtChatMobile, txtChannelMobile;
  /**
   * Indexed by AttachmentType ordinal, so its order defines what each position of an auto-download
   * array means; its length of 4 must cover every ordinal assigned below.
   */
  private CharSequence[] choiceOptionsStr = new CharSequence[4];

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chat_settings);

    mAppBar = findViewById(R.id.app_bar);
    if (mAppBar != null) {
      mAppBar.setTitle(getString(R.string.chat_settings));
      setSupportActionBar(mAppBar);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
    }

    // Filling by ordinal ties each dialog row to its enum constant, so row "which" and array index
    // i in getLabel name the same attachment kind.
    choiceOptionsStr[AppSettings.AttachmentType.IMAGES.ordinal()] = getString(R.string.images);
    choiceOptionsStr[AppSettings.AttachmentType.AUDIO.ordinal()] = getString(R.string.audio);
    choiceOptionsStr[AppSettings.AttachmentType.VIDEO.ordinal()] = getString(R.string.video);
    choiceOptionsStr[AppSettings.AttachmentType.DOCUMENTS.ordinal()] = getString(R.string.documents);

    Button btnChatWifi = findViewById(R.id.btn_chat_wifi);
    Button btnChannelWifi = findViewById(R.id.btn_channel_wifi);
    Button btnChatMobile = findViewById(R.id.btn_chat_mobile);
    Button btnChannelMobile = findViewById(R.id.btn_channel_mobile);

    txtChatWifi = findViewById(R.id.txt_chat_wifi);
    txtChannelWifi = findViewById(R.id.txt_channel_wifi);
    txtChatMobile = findViewById(R.id.txt_chat_mobile);
    txtChannelMobile = findViewById(R.id.txt_channel_mobile);

    // Must run after the four text views are looked up, since updateLabels writes to them.
    updateLabels();

    // The four listeners differ only in the AutoDownload key they pass; the one variable is reused
    // for each button.
    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showChoiceDialog(AppSettings.AutoDownload.CHAT_WIFI);
      }
    };
    btnChatWifi.setOnClickListener(clickListener);

    clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showChoiceDialog(AppSettings.AutoDownload.CHANNEL_WIFI);
      }
    };
    btnChannelWifi.setOnClickListener(clickListener);

    clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showChoiceDialog(AppSettings.AutoDownload.CHAT_MOBILE);
      }
    };
    btnChatMobile.setOnClickListener(clickListener);

    clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showChoiceDialog(AppSettings.AutoDownload.CHANNEL_MOBILE);
      }
    };
    btnChannelMobile.setOnClickListener(clickListener);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void showChoiceDialog(final AppSettings.AutoDownload type) {
    // Cloned so that ticking boxes and then cancelling leaves the stored settings untouched; only
    // this copy is changed while the dialog is open.
    final boolean[] finalChoiceOptionsSelection =
        mAppController.getAppSettings().getAutoDownloadConf(type).clone();

    AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
    choiceDialog.setMultiChoiceItems(choiceOptionsStr,
        finalChoiceOptionsSelection,
        new DialogInterface.OnMultiChoiceClickListener() {
          @Override
          public void onClick(DialogInterface dialog,
                              final int which,
                              boolean isChecked) {
            // which is the row index, equal to the attachment ordinal.
            finalChoiceOptionsSelection[which] = isChecked;
          }
        });

    choiceDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        // A second clone hands the settings an array separate from the one the dialog listener
        // holds. The labels are refreshed right after, so the summary matches the saved value.
        mAppController.getAppSettings().setAutoDownloadConf(
            type, finalChoiceOptionsSelection.clone());
        updateLabels();
        dialog.dismiss();
      }
    });

    choiceDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });

    choiceDialog.create();
    choiceDialog.show();
  }

  private void updateLabels() {
    txtChannelMobile.setText(getLabel(AppSettings.AutoDownload.CHANNEL_MOBILE));
    txtChannelWifi.setText(getLabel(AppSettings.AutoDownload.CHANNEL_WIFI));
    txtChatMobile.setText(getLabel(AppSettings.AutoDownload.CHAT_MOBILE));
    txtChatWifi.setText(getLabel(AppSettings.AutoDownload.CHAT_WIFI));
  }

  /**
   * Joins the names of enabled positions, each followed by a space. For example, if only IMAGES
   * and VIDEO are set, the result is the images string, a space, the video string and a trailing
   * space. Each index of the stored array must exist in choiceOptionsStr.
   */
  private String getLabel(AppSettings.AutoDownload type) {
    boolean[] choiceOptionsSelection = mAppController.getAppSettings().getAutoDownloadConf(type);
    String labels = "";
    for (int i = 0; i < choiceOptionsSelection.length; i++) {
      if (choiceOptionsSelection[i]) {
        labels = labels.concat((String) choiceOptionsStr[i]).concat(" ");
      }
    }
    // No kind selected, so the no-media text is shown instead of an empty label.
    if (labels.isEmpty()) {
      labels = getString(R.string.no_media);
    }
    return labels;
  }
}
