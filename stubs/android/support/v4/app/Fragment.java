// Stand-in for the Android support library (support-v4): Fragment, running on top of the
// platform android.app.Fragment (a platform fragment carries each support fragment).
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support fragment. The platform fragment manager cannot hold it directly (the support
 * getActivity() returns FragmentActivity, which the final platform method forbids), so each
 * support fragment owns a platform {@link PlatformHost} that is what the platform manager adds,
 * attaches, lays out, removes, saves and restores; the host forwards every lifecycle callback
 * here. The host's platform arguments carry this fragment's class name and arguments, so a
 * host restored from saved state makes a new support fragment of the same class; the target
 * fragment is kept as the host's platform target so that it is restored too.
 */
@SuppressWarnings("deprecation")
public class Fragment {

    private static final String KEY_CLASS = "android.support:fragment_class";
    private static final String KEY_ARGUMENTS = "android.support:fragment_arguments";

    private Bundle mArguments;
    private android.app.Fragment mHost;
    private FragmentManager mChildFragmentManager;
    /** The manager this fragment was added through. */
    FragmentManager mFragmentManager;

    public Fragment() {
    }

    /** The platform fragment carrying this one, made on first use. */
    final android.app.Fragment host() {
        if (mHost == null) {
            mHost = createHost();
            Bundle carried = new Bundle();
            carried.putString(KEY_CLASS, getClass().getName());
            carried.putBundle(KEY_ARGUMENTS, mArguments);
            mHost.setArguments(carried);
        }
        return mHost;
    }

    /** Makes the support fragment for a platform host the platform restored from saved state. */
    static Fragment restore(android.app.Fragment host, Bundle carried) {
        try {
            Fragment fragment = (Fragment) Class.forName(carried.getString(KEY_CLASS), true,
                    Fragment.class.getClassLoader()).getConstructor().newInstance();
            fragment.mHost = host;
            fragment.mArguments = carried.getBundle(KEY_ARGUMENTS);
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to restore fragment "
                    + carried.getString(KEY_CLASS), e);
        }
    }

    android.app.Fragment createHost() {
        return new PlatformHost(this);
    }

    /** The support fragment carried by a platform fragment, or null. */
    static Fragment ownerOf(android.app.Fragment platform) {
        if (platform instanceof PlatformHost) {
            return ((PlatformHost) platform).mOwner;
        }
        if (platform instanceof DialogFragment.PlatformDialogHost) {
            return ((DialogFragment.PlatformDialogHost) platform).mOwner;
        }
        return null;
    }

    public void setArguments(Bundle args) {
        mArguments = args;
        // No state check here; the support library's setArguments can throw IllegalStateException
        // once the fragment has been added.
        if (mHost != null) {
            mHost.getArguments().putBundle(KEY_ARGUMENTS, args);
        }
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    /** The activity this fragment is attached to, or null when it is not attached. */
    public final FragmentActivity getActivity() {
        Activity activity = mHost == null ? null : mHost.getActivity();
        return activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
    }

    /** The context this fragment is attached to, or null when it is not attached. */
    public Context getContext() {
        return mHost == null ? null : mHost.getContext();
    }

    /** Resources of the host; throws IllegalStateException when not attached. */
    public final Resources getResources() {
        return host().getResources();
    }

    /** The manager this fragment was added through (null before it is added). */
    public final FragmentManager getFragmentManager() {
        if (mFragmentManager == null && getActivity() != null) { // restored from saved state
            Fragment parent = getParentFragment();
            mFragmentManager = parent != null
                    ? parent.getChildFragmentManager() : getActivity().getSupportFragmentManager();
        }
        return mFragmentManager;
    }

    /** A manager for fragments placed inside this one; the fragment must be attached. */
    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(host().getChildFragmentManager());
        }
        return mChildFragmentManager;
    }

    /** The support fragment this one is a child of, or null for a top-level fragment. */
    public final Fragment getParentFragment() {
        return mHost == null ? null : ownerOf(mHost.getParentFragment());
    }

    /** Sets the fragment that gets this one's result (kept as the hosts' platform target). */
    public void setTargetFragment(Fragment fragment, int requestCode) {
        host().setTargetFragment(fragment == null ? null : fragment.host(), requestCode);
    }

    public final Fragment getTargetFragment() {
        return mHost == null ? null : ownerOf(mHost.getTargetFragment());
    }

    public final int getTargetRequestCode() {
        return mHost == null ? 0 : mHost.getTargetRequestCode();
    }

    /** Starts an activity from the fragment's host; the fragment must be attached. */
    public void startActivity(Intent intent) {
        host().startActivity(intent);
    }

    // Lifecycle callbacks, called by the platform host in the platform's order.

    /** Called when attached; the default calls {@link #onAttach(Activity)}. */
    public void onAttach(Context context) {
        Activity activity = mHost == null ? null : mHost.getActivity();
        if (activity != null) {
            onAttach(activity);
        }
    }

    /** @deprecated use {@link #onAttach(Context)}. */
    @Deprecated
    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** Returns the fragment's view, placed into its container; the default has no view. */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    /** Result delivery; the app's dialog fragments call it directly on their target. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Internal to this stand-in: the platform fragment that carries a support fragment. It is a
     * public static class with a public empty constructor because the platform needs that.
     */
    public static final class PlatformHost extends android.app.Fragment {
        Fragment mOwner;

        /** Used by the platform when it restores saved state; see setArguments. */
        public PlatformHost() {
        }

        PlatformHost(Fragment owner) {
            mOwner = owner;
        }

        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);
            if (mOwner == null) {
                mOwner = restore(this, args);
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The owner's callbacks get no SuperNotCalledException check, unlike the support
            // library, which throws when an override skips super.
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

        @Override
        public void onStart() {
            super.onStart();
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
