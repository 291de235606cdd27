/*
 * Binds the fragment to a listener when it attaches, using the parent fragment if it is nested and
 * otherwise the host activity, and drops the listener on detach.
 */
package co.prisator.common.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class BaseFragmentWithListener<LISTENER_TYPE> extends BaseFragment {
  public LISTENER_TYPE _listener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      Fragment fragmentParent = getParentFragment();
      if (fragmentParent != null) {
        _listener = (LISTENER_TYPE)fragmentParent;
      } else {
        _listener = (LISTENER_TYPE)activity;
      }
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement listener interface");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Callers check the listener for null, so it stays unset until the next attach.
    _listener = null;
  }
}
