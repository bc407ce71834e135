/*
 * Base fragment that adds hooks for connectivity changes, bus events and refresh, plus helpers
 * that reach through the host activity. A BaseShareboxActivity calls the hooks for each fragment
 * it holds that is still added, and the hooks do nothing unless a subclass overrides them. Online
 * state and background execution come from the host, which must be a BaseShareboxActivity for
 * those helpers. Lifecycle callbacks only log and delegate.
 */
package com.ixlalor.mobile.android.sharebox.activity.ext;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;

public abstract class BaseSherlockFragment extends Fragment {
  /**
   * Created when the fragment is constructed, so it is bound to that thread's looper;
   * runOnUiThread falls back to it when no activity is attached.
   */
  final Handler mHandler = new Handler();

  protected void onConnectivityChange(boolean online) {
  }

  protected void onConnectivityTypeChange() {
  }

  public void onEvent(EventBusService.Event event) {
  }

  public void onRefresh() {
  }

  protected boolean isOnline() {
    // The cast expects a BaseShareboxActivity host and throws ClassCastException under any other
    // activity; while detached it reports offline.
    BaseShareboxActivity a = (BaseShareboxActivity) getActivity();
    if (a==null) return false;
    return a.isOnline();
  }
  @Override
  public void onAttach(Context context) {
    ShareBoxLogger.d(this,"onAttach");
    super.onAttach(context);
  }
  @Override
  public void onDetach() {
    ShareBoxLogger.d(this,"onDetach");
    super.onDetach();
  }
  @Override
  public void onResume() {
    ShareBoxLogger.d(this,"onResume");
    super.onResume();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ShareBoxLogger.d(this,"onCreateView");
    return super.onCreateView(inflater, container, savedInstanceState);
  }
  @Override
  public void onDestroy() {
    ShareBoxLogger.d(this,"onDestroy");
    super.onDestroy();
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ShareBoxLogger.d(this,"onActivityResult");
  }
  @Override
  public void onDestroyView() {
    ShareBoxLogger.d(this,"onDestroyView");
    super.onDestroyView();
  }

  protected ShareBoxApplication getShareBoxApplication() {
    // requireActivity throws IllegalStateException when detached, so call this only between
    // onAttach and onDetach.
    return (ShareBoxApplication) requireActivity().getApplication();
  }

  protected <T extends View> T findView(int viewId) {
    // getView() is null before onCreateView and after onDestroyView, so calling this outside that
    // window throws NullPointerException.
    return (T) getView().findViewById(viewId);
  }

  protected void runInBackground(Runnable runnable) {
    // Work is dropped silently when detached; when attached, the host must be a
    // BaseShareboxActivity.
    if (getActivity()==null) return;
    ((BaseShareboxActivity)getActivity()).runInBackground(runnable);
  }
  protected void runOnUiThread(Runnable runnable) {
    FragmentActivity activity = getActivity();
    // With no activity, the runnable is posted to mHandler, so it runs later and never inline as
    // activity.runOnUiThread may when already on the UI thread.
    if (activity==null) {
      mHandler.post(runnable);
    } else {
      activity.runOnUiThread(runnable);
    }
  }
  public ActionBar getSupportActionBar(){
    // Requires an AppCompatActivity host; while detached, getActionBarActivity() returns null and
    // this throws.
    return getActionBarActivity().getSupportActionBar();
  }

  public AppCompatActivity getActionBarActivity(){
    return (AppCompatActivity)getActivity();
  }
  /**
   * Returns false by default, so the fragment does not claim the back press.
   */
  public boolean onBackPressed() {
    return false;
  }
}
