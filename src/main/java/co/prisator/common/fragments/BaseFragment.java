package co.prisator.common.fragments;

import android.support.v4.app.Fragment;

/**
 * Turns the fragment manager's show and hide into onShown and onHidden for subclasses.
 */
public class BaseFragment extends Fragment {

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (hidden) {
      onHidden();
    } else {
      onShown();
    }
  }

  public void onShown() {
  }

  public void onHidden() {
  }
}
