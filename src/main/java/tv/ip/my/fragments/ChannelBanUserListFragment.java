/*
 * Shows the nicks of the users banned from the channel and lifts a ban after a confirm dialog. The
 * list is filled indirectly. When the view is created, the fragment registers itself with the
 * hosting activity and asks AppController for the ban list, and updateUserView receives the users.
 * After an unban the list is requested again, so the new state comes back through the same path.
 * The registration is undone in onDestroyView.
 */
package tv.ip.my.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChannelUser;

/** The users banned from the channel; a tap lifts a ban. */
public class ChannelBanUserListFragment extends Fragment implements MyVideoActivity.ChannelAudienceInterface {
    /**
     * Backing list of the adapter. It is changed only inside listView.post, on the UI thread,
     * followed by notifyDataSetChanged.
     */
    private final List<String> nicks = new ArrayList<>();
    private VideoActivityInterface host;
    private ArrayAdapter<String> adapter;
    private ListView listView;

    public static ChannelBanUserListFragment newInstance() {
        return new ChannelBanUserListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement VideoActivityInterface; any other host throws
        // ClassCastException here.
        host = (VideoActivityInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_ban_user_list, container, false);
        listView = view.findViewById(R.id.list_banned);
        // The empty view shows until an answer puts at least one nick in the list.
        listView.setEmptyView(view.findViewById(R.id.txt_no_banned));
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, nicks);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The nick is captured before the dialog opens, so it stays the tapped one even if
                // the list is replaced while the dialog is open.
                final String nick = nicks.get(position);
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.ban_remove_question, nick))
                        .setPositiveButton(R.string.ban_remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppController.getInstance().unbanUser(nick);
                                // The ban list is requested again right after the unban, so a
                                // fresh list reaches updateUserView.
                                AppController.getInstance().requestChannelBanList();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration happens after listView exists, and the ban list request comes after the
        // registration, so the answer has a receiver.
        host.onChannelBanUserListFragmentAttach(this);
        AppController.getInstance().requestChannelBanList();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onViewCreated.
        host.onChannelBanUserListFragmentDetach();
        super.onDestroyView();
    }

    @Override
    public void updateUserView(List<ChannelUser> userList) {
        // Nicknames are collected on the calling thread, but the shared list is changed only in
        // the posted Runnable. A null listView, before the first view is created, drops the
        // answer.
        final List<String> banned = new ArrayList<>();
        for (ChannelUser user : userList) {
            banned.add(user.getNickname());
        }
        if (listView == null) {
            return;
        }
        listView.post(new Runnable() {
            @Override
            public void run() {
                nicks.clear();
                nicks.addAll(banned);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
