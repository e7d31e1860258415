/*
 * Loads the channel's current welcome message from the services controller into an editable field,
 * saves the trimmed text back on the save button, and closes the panel on the close button. The
 * load answer comes through a ResponseListener and is posted to the field, so the text is set on
 * the UI thread. The save answer goes to PanelListener, which takes any Fragment. On success it
 * shows a saved toast and pops the back stack; on error it shows a server error and leaves the
 * panel open.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.platform.NotificationParams;

/** The message that greets whoever enters the channel; the services server keeps it. */
public class ChangeWelcomeMessageFragment extends Fragment {
    /**
     * The load answer fills this field and the save button reads it. It is set in onCreateView, so
     * it belongs to the current view.
     */
    private EditText editMessage;

    public static ChangeWelcomeMessageFragment newInstance() {
        return new ChangeWelcomeMessageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_welcome_message, container, false);
        editMessage = view.findViewById(R.id.edit_welcome_message);
        final AppController app = AppController.getInstance();
        // The request is sent on every view creation, so coming back to the panel loads the text
        // again. Only onSuccess is overridden here.
        app.getMyServicesController().getChannelWelcomeMessage(app.getChannel(), new ResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, NotificationParams.NotificationType type) {
                // A missing message key gives the empty string, so the field is cleared instead of
                // showing "null".
                final String message = response.optJSONObject("body").optString("message", "");
                // post runs setText on the field's UI thread, because the answer may arrive on
                // another thread.
                editMessage.post(new Runnable() {
                    @Override
                    public void run() {
                        editMessage.setText(message);
                    }
                });
            }
        });
        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so surrounding spaces are not stored. Empty text is not
                // checked here and is sent as it is.
                app.getMyServicesController().setChannelWelcomeMessage(app.getChannel(),
                        editMessage.getText().toString().trim(), new PanelListener(ChangeWelcomeMessageFragment.this));
            }
        });
        view.findViewById(R.id.btn_panel_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    /** The answer to a panel's save: "saved" and the panel closes, or the error shows. */
    static class PanelListener extends ResponseListener<Object> {
        /**
         * The panel that shows the toast and is popped. It is held until the answer arrives.
         */
        private final Fragment panel;

        PanelListener(Fragment panel) {
            this.panel = panel;
        }

        @Override
        public void onSuccess(Object response, NotificationParams.NotificationType type) {
            show(R.string.panel_saved, true);
        }

        @Override
        public void onError(ResponseError responseError, Object response, NotificationParams.NotificationType type) {
            show(R.string.dialog_server_error, false);
        }

        /**
         * text is a string resource id. A null activity means the fragment was detached before the
         * answer came, so nothing is shown. isAdded is checked again inside the Runnable because
         * the fragment can be removed between posting and running.
         */
        private void show(final int text, final boolean close) {
            if (panel.getActivity() == null) {
                return;
            }
            panel.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!panel.isAdded()) {
                        return;
                    }
                    Toast.makeText(panel.getContext(), text, Toast.LENGTH_SHORT).show();
                    if (close) {
                        panel.getFragmentManager().popBackStack();
                    }
                }
            });
        }
    }
}
