/*
 * Adapts a support-library Fragment to the FragmentDelegateBase contract by forwarding each call
 * to the held fragment. Plain values such as ids, tags, flags and arguments pass straight through,
 * while the view, activity and resources leave as ObjectWrapper handles from ObjectWrappers.wrap,
 * and incoming view handles are turned back with ObjectWrappers.unwrap. Parent and target
 * fragments go through the same wrap factory, so a missing one comes back as null instead of a
 * wrapper.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public final class FragmentWrapper extends FragmentDelegateBase
{
  /**
   * Never null: the constructor is private and wrap, the only caller, refuses null.
   */
  private Fragment fragment;

  private FragmentWrapper(Fragment paramFragment)
  {
    this.fragment = paramFragment;
  }

  /**
   * Returns null for a null fragment, for example when getParentFragment finds no parent, so
   * callers of the parent and target getters must check the result.
   */
  public static FragmentWrapper wrap(Fragment paramFragment)
  {
    if (paramFragment != null)
      return new FragmentWrapper(paramFragment);
    return null;
  }

  @Override
  public final int getId()
  {
    return this.fragment.getId();
  }

  @Override
  public final void startActivity(Intent paramIntent)
  {
    this.fragment.startActivity(paramIntent);
  }

  @Override
  public final void startActivityForResult(Intent paramIntent, int paramInt)
  {
    this.fragment.startActivityForResult(paramIntent, paramInt);
  }

  @Override
  public final void registerForContextMenu(ObjectWrapper paramObjectWrapper)
  {
    // The handle must hold a View, because the unwrapped object is cast to View; any other content
    // fails with ClassCastException.
    this.fragment.registerForContextMenu((View)ObjectWrappers.unwrap(paramObjectWrapper));
  }

  @Override
  public final void setHasOptionsMenu(boolean paramBoolean)
  {
    this.fragment.setHasOptionsMenu(paramBoolean);
  }

  @Override
  public final ObjectWrapper getActivityWrapper()
  {
    return ObjectWrappers.wrap(this.fragment.getActivity());
  }

  @Override
  public final void unregisterForContextMenu(ObjectWrapper paramObjectWrapper)
  {
    // Same View requirement on the handle as in registerForContextMenu.
    this.fragment.unregisterForContextMenu((View)ObjectWrappers.unwrap(paramObjectWrapper));
  }

  @Override
  public final void setMenuVisibility(boolean paramBoolean)
  {
    this.fragment.setMenuVisibility(paramBoolean);
  }

  @Override
  public final ObjectWrapper getResourcesWrapper()
  {
    return ObjectWrappers.wrap(this.fragment.getResources());
  }

  @Override
  public final void setRetainInstance(boolean paramBoolean)
  {
    this.fragment.setRetainInstance(paramBoolean);
  }

  @Override
  public final FragmentDelegate getParentFragmentWrapper()
  {
    return wrap(this.fragment.getParentFragment());
  }

  @Override
  public final void setUserVisibleHint(boolean paramBoolean)
  {
    this.fragment.setUserVisibleHint(paramBoolean);
  }

  @Override
  public final ObjectWrapper getViewWrapper()
  {
    return ObjectWrappers.wrap(this.fragment.getView());
  }

  @Override
  public final Bundle getArguments()
  {
    return this.fragment.getArguments();
  }

  @Override
  public final boolean getRetainInstance()
  {
    return this.fragment.getRetainInstance();
  }

  @Override
  public final String getTag()
  {
    return this.fragment.getTag();
  }

  @Override
  public final FragmentDelegate getTargetFragmentWrapper()
  {
    // A fragment with no target yields null here through wrap, not an empty wrapper.
    return wrap(this.fragment.getTargetFragment());
  }

  @Override
  public final int getTargetRequestCode()
  {
    return this.fragment.getTargetRequestCode();
  }

  @Override
  public final boolean getUserVisibleHint()
  {
    return this.fragment.getUserVisibleHint();
  }

  @Override
  public final boolean isAdded()
  {
    return this.fragment.isAdded();
  }

  @Override
  public final boolean isDetached()
  {
    return this.fragment.isDetached();
  }

  @Override
  public final boolean isHidden()
  {
    return this.fragment.isHidden();
  }

  @Override
  public final boolean isInLayout()
  {
    return this.fragment.isInLayout();
  }

  @Override
  public final boolean isRemoving()
  {
    return this.fragment.isRemoving();
  }

  @Override
  public final boolean isResumed()
  {
    return this.fragment.isResumed();
  }

  @Override
  public final boolean isVisible()
  {
    return this.fragment.isVisible();
  }
}
