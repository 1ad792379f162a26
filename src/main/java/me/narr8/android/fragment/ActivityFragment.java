/*
 * A platform Fragment that hosts an IFragment: it inflates that object's layout and forwards
 * lifecycle callbacks to it. Each forwarding callback also clears GlobalMode.fragmentStarting when
 * it points at this instance. onStart and onResume forward only while ExActivity.lastActivity is a
 * ContainerActivity. Without an IFragment, the fragment shows an empty layout and removes itself
 * on resume.
 */
package me.narr8.android.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import me.narr8.android.Catalog;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;

public class ActivityFragment extends Fragment {

    /**
     * Must be set through setFragment, which returns this for chaining, before onCreateView runs;
     * otherwise the placeholder path is taken.
     */
    public IFragment fragment;

	public ActivityFragment setFragment(final IFragment fragment){
        this.fragment = fragment;
        return this;
    }

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Log.w("NARR8_FRAGMENT","onCreateView " + savedInstanceState + " " + getId());

        View view = null;
        // With no IFragment, the container gets a LinearLayout that fills its parent; if the
        // container is null too, the view returned is null.
        if(fragment == null){
            Log.w("NARR8_FRAGMENT","error: fragment == null");
            if(container != null) {
                final LinearLayout linearLayout = new LinearLayout(container.getContext());
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                view = linearLayout;
            }
        } else {
	        view = inflater.inflate(fragment.getLayoutId(), null);
        }

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
        Log.w("NARR8_FRAGMENT","onActivityCreated " + savedInstanceState + " " + getId());

		super.onActivityCreated(savedInstanceState);

        if(GlobalMode.fragmentStarting == this){
            GlobalMode.fragmentStarting = null;
        }

		if(fragment != null){
			// The hosted object's onCreate runs only after the activity has been created, not when
			// this fragment is created.
			fragment.onCreate(savedInstanceState);
		}
	}

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(fragment != null){
            fragment.onHiddenChanged(hidden);
        }

        Log.w("NARR8_FRAGMENT","onHiddenChanged " + hidden + " " + getId());
        if(GlobalMode.fragmentStarting == this){
            GlobalMode.fragmentStarting = null;
        }

        // When the fragment becomes visible and the current mode's fragment is a Catalog, that
        // catalog is told it is being shown.
        if(!hidden && GlobalMode.getCurrentMode().getFragment() != null && GlobalMode.getCurrentMode().getFragment() instanceof Catalog) {
            ((Catalog) GlobalMode.getCurrentMode().getFragment()).onShow();
        }

    }

    @Override
	public void onResume() {
		Log.w("NARR8_FRAGMENT","onResume " + getId());

		super.onResume();

		if(GlobalMode.fragmentStarting == this){
			GlobalMode.fragmentStarting = null;
		}

        if(isValidActivity() && fragment != null){
			fragment.onResume();
		}

        // A fragment with nothing to host removes itself from the activity's fragment manager as
        // soon as it resumes.
        if(fragment == null && getActivity() != null ){
            Log.w("NARR8_FRAGMENT","remove empty fragment" + getId());
            final FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.remove(ActivityFragment.this);
            ft.commit();
        }
	}

	@Override
	public void onPause() {
		Log.w("NARR8_FRAGMENT","onPause " + getId());
		super.onPause();

		if(GlobalMode.fragmentStarting == this){
			GlobalMode.fragmentStarting = null;
		}

		if(fragment != null){
			fragment.onPause();
		}
	}

	/**
	 * True only when the last activity exists and is a ContainerActivity.
	 */
	private boolean isValidActivity(){
		return ExActivity.lastActivity != null && ExActivity.lastActivity instanceof ContainerActivity;
	}

	@Override
	public void onStart() {
		Log.w("NARR8_FRAGMENT","onStart " + getId());
		super.onStart();

		if(GlobalMode.fragmentStarting == this){
			GlobalMode.fragmentStarting = null;
		}

		if(isValidActivity() && fragment != null){
			fragment.onStart();
		}
	}

	@Override
	public void onStop() {
		Log.w("NARR8_FRAGMENT","onStop " + getId());
		super.onStop();

		if(GlobalMode.fragmentStarting == this){
			GlobalMode.fragmentStarting = null;
		}

		if(fragment != null){
			fragment.onStop();
		}
	}

	@Override
	public void onDestroy() {
		Log.w("NARR8_FRAGMENT","onDestroy " + getId());
		super.onDestroy();

		if(GlobalMode.fragmentStarting == this){
			GlobalMode.fragmentStarting = null;
		}

		if(fragment != null){
			fragment.onDestroy();
		}
	}
}
