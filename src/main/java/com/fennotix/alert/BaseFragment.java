/*
 * Gives fragments a view state that outlives their views by storing a Bundle in the fragment's
 * arguments. When the view is destroyed or instance state is saved, a subclass fills a fresh
 * Bundle through onSaveViewState, and it is stored under "internalSavedViewState".
 * onActivityCreated reads that Bundle back and passes it to onRestoreViewState. onAttach keeps the
 * host activity as both context and listener, and onDetach clears the listener, so subclass
 * callbacks null-check it.
 */
package com.fennotix.alert;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
	// static final string for compose log prefix
    private static final String tag = BaseFragment.class.getSimpleName() + "-";
    private Bundle savedViewState;
    protected Context context;
    protected RadarView listener;
    
    /**
     * Builds a new state only while a view exists; otherwise the last built Bundle is written
     * again. Nothing is stored when the fragment has no arguments.
     */
    private void saveViewState() {
        if (getView() != null)
            savedViewState = buildViewState();

        if (savedViewState != null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                bundle.putBundle("internalSavedViewState", savedViewState);
            }
        }
    }

    /**
     * Returns true only when the arguments hold a saved Bundle and it has been handed to
     * onRestoreViewState; a fragment without arguments logs an error and returns false.
     */
    private boolean restoreViewState() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            savedViewState = bundle.getBundle("internalSavedViewState");
            if (savedViewState != null) {
                applyViewState();
                return true;
            }
        } else {
            com.fennotix.common.Logger.error(tag + " bundle is null ");
        }
		return false;
    }
    
    /**
     * Each save starts from an empty Bundle, so keys a subclass stops writing are dropped.
     */
    private Bundle buildViewState() {
        Bundle bundle = new Bundle();
        onSaveViewState(bundle);
        return bundle;
    }

    private void applyViewState() {
        if (savedViewState != null)
            onRestoreViewState(savedViewState);
    }

    protected void onRestoreViewState(Bundle bundle) {
    }

    protected void onSaveViewState(Bundle bundle) {
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (!restoreViewState()) {
        	
        }
    }

    /**
     * The host activity must be a RadarView; otherwise attaching fails with a ClassCastException
     * naming the activity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	listener = (RadarView) activity;
        	context = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retained, so the instance and its savedViewState field survive activity recreation.
        setRetainInstance(true);
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        return super.onCreateView(layoutinflater, viewgroup, bundle);
    }

    public void onDestroyView() {
        super.onDestroyView();
        saveViewState();
    }

    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        saveViewState();
    }

}
