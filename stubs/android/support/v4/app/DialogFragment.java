// Stand-in for the Android support library (support-v4): DialogFragment, running on top of the
// platform android.app.DialogFragment (a platform dialog fragment carries each support one).
package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment that shows a dialog. Its platform carrier is a platform DialogFragment whose
 * onCreateDialog asks this fragment, so the platform shows the dialog in onStart, dismisses it
 * and removes the fragment when the dialog is dismissed.
 */
@SuppressWarnings("deprecation")
public class DialogFragment extends Fragment {

    public DialogFragment() {
    }

    @Override
    android.app.Fragment createHost() {
        return new PlatformDialogHost(this);
    }

    private PlatformDialogHost dialogHost() {
        return (PlatformDialogHost) host();
    }

    /** Builds the dialog to show; the default is a plain Dialog. */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), dialogHost().getTheme());
    }

    /** Adds this fragment to the manager and commits; the dialog shows once the looper runs. */
    public void show(FragmentManager manager, String tag) {
        mFragmentManager = manager;
        dialogHost().show(manager.mPlatform, tag);
    }

    /** Adds this fragment in the given transaction and commits it. */
    public int show(FragmentTransaction transaction, String tag) {
        mFragmentManager = transaction.mManager;
        return dialogHost().show(transaction.mPlatform, tag);
    }

    /** Dismisses the dialog and removes this fragment. */
    public void dismiss() {
        dialogHost().dismiss();
    }

    /** The dialog, once created (null before the fragment is created). */
    public Dialog getDialog() {
        return dialogHost().getDialog();
    }

    /** Internal to this stand-in: the platform dialog fragment carrying a support one. */
    public static final class PlatformDialogHost extends android.app.DialogFragment {
        DialogFragment mOwner;

        /** Used by the platform when it restores saved state; see setArguments. */
        public PlatformDialogHost() {
        }

        PlatformDialogHost(DialogFragment owner) {
            mOwner = owner;
        }

        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);
            if (mOwner == null) {
                mOwner = (DialogFragment) restore(this, args);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mOwner.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mOwner.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mOwner.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return mOwner.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * Only attach, create, create-view, start, destroy and detach reach the support fragment
         * here; the support library also delivers onResume, onPause and onStop to it.
         */
        @Override
        public void onStart() {
            super.onStart(); // shows the dialog
            mOwner.onStart();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mOwner.onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mOwner.onDetach();
        }
    }
}
