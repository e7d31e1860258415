/*
 * Edits the channel's action banner through the services controller. When the view is created, the
 * fields start in message mode, then an asynchronous getChannelBanner fetch fills them from the
 * response's body and action, if present. The radio group switches the target field and the body
 * hint between message and link modes. Save sends a delete when the trimmed text is empty,
 * otherwise a set call with the action type name, the target for messages only, and the body. Both
 * calls report to a ChangeWelcomeMessageFragment.PanelListener bound to this fragment.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.model.Banner;
import tv.ip.platform.NotificationParams;

/**
 * The channel's action banner: its text, and what a tap does: write to a user (with a prefilled
 * message) or open a link. The services server keeps it; an empty text removes it.
 */
public class ChangeBannerFragment extends Fragment {
    /**
     * Kept as fields because the fetch callback and the save listener read them after onCreateView
     * returns.
     */
    private EditText editText;
    private EditText editTarget;
    private EditText editActionBody;
    private RadioGroup groupAction;

    public static ChangeBannerFragment newInstance() {
        return new ChangeBannerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_banner, container, false);
        editText = view.findViewById(R.id.edit_banner_text);
        editTarget = view.findViewById(R.id.edit_banner_target);
        editActionBody = view.findViewById(R.id.edit_banner_action_body);
        groupAction = view.findViewById(R.id.group_banner_action);
        groupAction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only message actions have a target user, so the target field is hidden for
                // links, and the body hint switches between message text and link.
                editTarget.setVisibility(checkedId == R.id.radio_banner_message ? View.VISIBLE : View.GONE);
                editActionBody.setHint(checkedId == R.id.radio_banner_message ? R.string.banner_message_hint : R.string.banner_link_hint);
            }
        });
        // Checking the default after the listener is set runs it once, so the fields start in
        // message layout before any server data arrives.
        groupAction.check(R.id.radio_banner_message);

        final AppController app = AppController.getInstance();
        // If the response has no body, or the body has no action, the fields keep their defaults;
        // otherwise the updates are posted to editText's view queue so they run on the UI thread.
        app.getMyServicesController().getChannelBanner(app.getChannel(), new ResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, NotificationParams.NotificationType type) {
                final JSONObject banner = response.optJSONObject("body");
                final JSONObject action = banner == null ? null : banner.optJSONObject("action");
                if (action == null) {
                    return;
                }
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        editText.setText(banner.optString("body"));
                        // Any type other than the link name, including a missing type, maps to
                        // message.
                        groupAction.check(Banner.ActionType.link.name().equals(action.optString("type"))
                                ? R.id.radio_banner_link : R.id.radio_banner_message);
                        // A JSON null target becomes empty text, because optString on a null value
                        // would give the string "null".
                        editTarget.setText(action.isNull("target") ? "" : action.optString("target"));
                        editActionBody.setText(action.optString("body"));
                    }
                });
            }
        });
        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString().trim();
                ChangeWelcomeMessageFragment.PanelListener listener = new ChangeWelcomeMessageFragment.PanelListener(ChangeBannerFragment.this);
                // Whitespace-only text also deletes: "  " trims to "" and the banner is removed
                // instead of saved.
                if (text.isEmpty()) {
                    app.getMyServicesController().deleteChannelBanner(app.getChannel(), listener);
                    return;
                }
                boolean message = groupAction.getCheckedRadioButtonId() == R.id.radio_banner_message;
                // Link banners send a null target, and the action body carries either the
                // prefilled message or the link.
                app.getMyServicesController().setChannelBanner(app.getChannel(), text,
                        (message ? Banner.ActionType.message : Banner.ActionType.link).name(),
                        message ? editTarget.getText().toString().trim() : null,
                        editActionBody.getText().toString().trim(), listener);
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
}
