/*
 * Base activity that tracks whether the device is online, listens on the application event bus,
 * and fans connectivity changes and bus events out to its attached BaseSherlockFragment children.
 * onCreate sets the starting online state, builds the connectivity receiver and registers for
 * events. onStart and onStop register and unregister that receiver, and onCreate and onDestroy do
 * the same for the bus. Fragments are held through weak references so the list does not keep them
 * alive. A single background thread runs work handed in through runInBackground until onDestroy
 * shuts it down.
 */
package com.ixlalor.mobile.android.sharebox.activity.ext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseShareboxActivity extends AppCompatActivity implements EventBusService.EventBusListener {

  /**
   * Last known connectivity state, compared against fresh readings so that listeners hear only
   * real transitions and not repeated broadcasts.
   */
  private boolean online;

  private BroadcastReceiver connectivityChangeBroadcastReceiver;

  /**
   * Single-thread executor, so background tasks run one at a time in the order they were
   * submitted.
   */
  private ExecutorService executorService;

  /**
   * Weak references let fragments be collected after they go away; entries are never removed here,
   * so dispatch loops skip cleared or detached ones.
   */
  protected List<WeakReference<Fragment>> fragments = new ArrayList<>();

  /**
   * Every fragment the framework attaches is recorded here; this list is the only route by which
   * events and connectivity changes reach fragments.
   */
  public void onAttachFragment(Fragment fragment) {
    fragments.add(new WeakReference<>(fragment));
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    executorService = Executors.newSingleThreadExecutor();

    online = ContextExtensionKt.isOnline(this);

    connectivityChangeBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
          // The old value is kept so that a broadcast that leaves the state unchanged (for example
          // online before and online after) triggers nothing.
          final boolean oldOnline = online;
          online = ContextExtensionKt.isOnline(BaseShareboxActivity.this);
          final boolean onlineStatusChangedEvent = online != oldOnline;
          if (onlineStatusChangedEvent) {
            onConnectivityChange(online);
          }
        }
      }
    };
    // Register event listener
    getShareBoxApplication().getEventBusService().register(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    final boolean newOnline = ContextExtensionKt.isOnline(this);
    // The receiver is unregistered while stopped, so changes made in that window are missed;
    // re-reading here catches them. If the app was online at stop and is offline now,
    // onConnectivityChange(false) fires once.
    if (newOnline != online) {
      online = newOnline;
      onConnectivityChange(online);
    }
    // Registered only after the catch-up check, so a broadcast can't race the check and report the
    // same change twice; onStop undoes this.
    registerReceiver(connectivityChangeBroadcastReceiver,
      new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  protected void onResume() {
    super.onResume();

    ShareBoxApplication shareBoxApplication = getShareBoxApplication();
    shareBoxApplication.notifyActivityResume(this);

    // The callback is set again on each resume, so it always points at the activity that last came
    // to the front.
    shareBoxApplication.getOperationService().setOnAuthenticationFailedCallback(new Runnable() {
      @Override
      public void run() {
        clearUserContextAndRedirectToLogin();
      }
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    getShareBoxApplication().notifyActivityPause();
  }


  private void clearUserContextAndRedirectToLogin() {
    getShareBoxApplication().getOperationService().clearUserContext();

    Intent loginIntent = ShareBoxApplication.loginActivityIntent(this);
    // NEW_TASK with CLEAR_TASK empties the current task, so Back from the login screen cannot
    // return to screens that needed the cleared user context.
    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(loginIntent);
    finish();
  }

  @Override
  protected void onStop() {
    super.onStop();
    unregisterReceiver(connectivityChangeBroadcastReceiver);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregister event listener
    getShareBoxApplication().getEventBusService().unregister(this);
    // After shutdown, queued tasks still finish, but runInBackground then throws
    // RejectedExecutionException.
    executorService.shutdown();
  }

  @Override
  public void onEvent(EventBusService.Event event) {
    // Only fragments still reachable and currently added get the event; any other Fragment type is
    // ignored.
    for (WeakReference<Fragment> w : fragments) {
      Fragment sf = w.get();
      if (sf!=null && sf.isAdded()) {
        if (sf instanceof BaseSherlockFragment) {
          ((BaseSherlockFragment)sf).onEvent(event);
        }
      }
    }
  }
  protected void onConnectivityTypeChange() {

    for (WeakReference<Fragment> w : fragments) {
      Fragment sf = w.get();
      if (sf!=null && sf.isAdded()) {
        if (sf instanceof BaseSherlockFragment) {
          ((BaseSherlockFragment)sf).onConnectivityTypeChange();
        }
      }
    }
  }

  protected void onConnectivityChange(final boolean online) {
    // Rebuilding the options menu lets menu items that depend on isOnline() refresh before
    // fragments hear of the change.
    invalidateOptionsMenu();
    for (WeakReference<Fragment> w : fragments) {
      Fragment sf = w.get();
      if (sf!=null && sf.isAdded()) {
        if (sf instanceof BaseSherlockFragment) {
          ((BaseSherlockFragment)sf).onConnectivityChange(online);
        }
      }
    }
  }

  protected ShareBoxApplication getShareBoxApplication() {
    return (ShareBoxApplication) getApplication();
  }

  protected <T extends View> T findView(int viewId) {
    return (T) super.findViewById(viewId);
  }

  protected <S> S findSystemService(String serviceName) {
    return (S) super.getSystemService(serviceName);
  }

  protected boolean isOnline() {
    return online;
  }


  /**
   * Work runs off the UI thread; callers must post any UI changes back themselves.
   */
  protected void runInBackground(Runnable runnable) {
    executorService.execute(runnable);
  }

}
