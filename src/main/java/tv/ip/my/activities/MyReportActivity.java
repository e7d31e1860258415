/*
 * Lets the user report the current channel by choosing one of three preset answers or writing a
 * custom one, and sends the choice through the services controller. onCreate loads the question
 * and answer strings and wires the send button. onRadioButtonClicked stores the choice in
 * mSelectedAnswer and shows or hides the custom text field, and the send handler checks both
 * before sending. The response listener and onDlgInfoEventDismiss share the inherited mAlertDialog
 * and mProgressDialog fields. Success or a 404 shows a dialog that finishes the activity, while
 * other failures and a timed-out request show a toast and leave the form open.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.platform.NotificationParams;
import tv.ip.platform.view.DialogInfo;

public class MyReportActivity extends MyBaseActivity {
    public static final String TAG = "MyReportActivity";

    private String mQuestion;
    /**
     * Filled in onCreate with four strings in a fixed order, so a selection n from 1 to 3 sends
     * mAnswers.get(n - 1).
     */
    private List<String> mAnswers;
    /**
     * 0 means nothing is chosen yet, 1 to 3 mean a preset answer, and 4 means the text typed in
     * mTxtCustomAnswer.
     */
    private int mSelectedAnswer = 0;
    private EditText mTxtCustomAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        Toolbar toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.complaint);
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The question text goes with every report, together with whichever answer is chosen.
        mQuestion = getString(R.string.report_question);
        mAnswers =  new ArrayList<>();
        mAnswers.add(getString(R.string.report_answer_1));
        mAnswers.add(getString(R.string.report_answer_2));
        mAnswers.add(getString(R.string.report_answer_3));
        mAnswers.add(getString(R.string.report_answer_4));

        mTxtCustomAnswer = findViewById(R.id.txt_custom_answer);
        Button btnSend = findViewById(R.id.btn_send);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation runs in order: first that an answer is chosen, then that a custom
                // answer has text. Only after both pass is a request sent.
                if (mSelectedAnswer == 0){
                    dismissDialogs();
                    mAlertDialog = new AlertDialog.Builder(MyReportActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage("Você precisa escolher uma resposta!")
                            .setPositiveButton("Fechar",  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mAlertDialog.cancel();
                                }
                            })
                            .show();
                } else if(mSelectedAnswer == 4 && mTxtCustomAnswer.getText().toString().isEmpty()){
                    // The text is checked with isEmpty and is not trimmed, so a field that holds
                    // only spaces passes this check.
                    dismissDialogs();
                    mAlertDialog = new AlertDialog.Builder(MyReportActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage("Você precisa escrever sua denuncia!")
                            .setPositiveButton("Fechar",  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mAlertDialog.cancel();
                                }
                            })
                            .show();
                } else {

                    // Both callbacks hand their work to runOnUiThread because Android dialogs and
                    // toasts must be created on the UI thread.
                    ResponseListener responseListener = new ResponseListener() {

                        public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // dismissDialogs runs before mAlertDialog is replaced. The
                                    // close button of each dialog cancels whatever mAlertDialog
                                    // holds when it is tapped.
                                    dismissDialogs();
                                    mAlertDialog = new AlertDialog.Builder(MyReportActivity.this)
                                            .setTitle(R.string.app_name)
                                            .setMessage("Denuncia efetuada com sucesso!")
                                            .setPositiveButton("Fechar",  new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mAlertDialog.cancel();
                                                    // After a successful report the screen closes once
                                                    // the user dismisses the confirmation.
                                                    finish();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                        public void onError(@Nullable final ResponseError responseError, @Nullable Object response, NotificationParams.NotificationType notificationType) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDialogs();
                                    // A 404 gets its own message and also closes the screen. A
                                    // null error or any other code falls through to the toast.
                                    if (responseError != null && responseError.getCode() == 404) {
                                        mAlertDialog = new AlertDialog.Builder(MyReportActivity.this)
                                                .setTitle(R.string.app_name)
                                                .setMessage("Este canal não pode ser denunciado!")
                                                .setPositiveButton("Fechar",  new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mAlertDialog.cancel();
                                                        finish();
                                                    }
                                                })
                                                .show();
                                    } else {
                                        // The activity stays open here, so the user can press send
                                        // again with the same selection.
                                        Toast.makeText(MyReportActivity.this, "Falha no envio, Tente novamente", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    };

                    // Example: with mSelectedAnswer 2, this sends mAnswers.get(1) with the custom
                    // flag false. With 4, it sends the typed text with the flag true. The request
                    // also carries the current channel and the controller's current time.
                    mAppController.getMyServicesController().sendReport(mAppController.getChannel(), mQuestion, mSelectedAnswer == 4 ? mTxtCustomAnswer.getText().toString() : mAnswers.get(mSelectedAnswer - 1), (mSelectedAnswer == 4), AppController.getInstance().getCurrentTimeMillis(), responseListener);
                    // The progress dialog is shown after the request is issued. If it is dismissed
                    // with timedOut, onDlgInfoEventDismiss reports the failure.
                    mProgressDialog = DialogInfo.getDialog(MyReportActivity.this, DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, 10000);
                    DialogInfo.show(mProgressDialog, MyReportActivity.this);

                }
            }
        });

    }

    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // The custom field is hidden first on every click and shown again only when option 4 ends
        // up checked.
        mTxtCustomAnswer.setVisibility(View.GONE);

        switch(view.getId()) {
            case R.id.report_answer_1:
                // An event for a button that is no longer checked leaves mSelectedAnswer
                // unchanged.
                if (checked)
                    mSelectedAnswer = 1;
                break;
            case R.id.report_answer_2:
                if (checked)
                    mSelectedAnswer = 2;
                break;
            case R.id.report_answer_3:
                if (checked)
                    mSelectedAnswer = 3;
                break;
            case R.id.report_answer_4:
                if (checked) {
                    mSelectedAnswer = 4;
                    mTxtCustomAnswer.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onDlgInfoEventDismiss(DialogInfo dialog, boolean timedOut) {
        // Only a timed-out dismissal of the request dialog counts as a failure. Other dialog types
        // and normal dismissals are ignored.
        if (dialog.getType() == DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST && timedOut) {
            Toast.makeText(this, "Falha no envio, Tente novamente", Toast.LENGTH_LONG).show();
            dismissDialogs();
        }
    }
}
