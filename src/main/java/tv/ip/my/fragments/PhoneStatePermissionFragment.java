package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import tv.ip.my.R;

/**
 * Explains why the app asks for the phone-state permission (the sponsored internet of the
 * operator). Closing it removes it and tells the host, which then asks for the permission.
 */
public class PhoneStatePermissionFragment extends Fragment {

    public interface PhoneStatePermissionListener {
        void onPhoneStatePermissionFragmentClose();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_state_permission, container, false);

        Button btnContinue = view.findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }

    public void close() {
        if (getActivity() == null) {
            return;
        }
        // The hosts add it to the back stack as "phone_state_fragment".
        getActivity().getSupportFragmentManager().popBackStack("phone_state_fragment",
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (getActivity() instanceof PhoneStatePermissionListener) {
            ((PhoneStatePermissionListener) getActivity()).onPhoneStatePermissionFragmentClose();
        }
    }
}
