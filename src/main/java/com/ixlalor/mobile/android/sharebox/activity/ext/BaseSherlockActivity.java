/*
 * Base activity that keeps an online flag up to date and rebuilds the options menu when it flips,
 * and also logs its lifecycle and navigation calls. The connectivity receiver built in onCreate is
 * registered in onStart and unregistered in onStop. onStart re-reads the state to cover changes
 * made while it was stopped. It registers on the application event bus in onCreate and unregisters
 * in onDestroy. Events are ignored by default, and nothing is forwarded to fragments.
 */
package com.ixlalor.mobile.android.sharebox.activity.ext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;

public abstract class BaseSherlockActivity extends AppCompatActivity implements EventBusService.EventBusListener {

  /**
   * Cached connectivity state; isOnline() returns this rather than querying the system each time.
   */
  private boolean online;

  private BroadcastReceiver connectivityChangeBroadcastReceiver;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // Logged before super.onCreate so the trace also shows activities that fail during creation.
    ShareBoxLogger.d(this, "BaseSherlockActivity.onCreate "+this);
    super.onCreate(savedInstanceState);
    online = ContextExtensionKt.isOnline(this);
    connectivityChangeBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
          final boolean newOnline = ContextExtensionKt.isOnline(BaseSherlockActivity.this);
          ShareBoxLogger.d(this, "connectivity change "+newOnline);
          // Acts only on a real flip: a second broadcast with the same state (offline, then
          // offline again) is dropped.
          if (newOnline != online) {
            online = newOnline;
            onConnectivityChange(online);
          }
        }
      }
    };

    // Register event listener
    getShareBoxApplication().getEventBusService().register(this);
  }

  /**
   * Overridden only to log the source activity and the intent before delegating unchanged.
   */
  public void startActivity(Intent intent) {
    ShareBoxLogger.d(this, "BaseSherlockActivity.startActivity from "+this+" "+intent);
    super.startActivity(intent);
  }

  @Override
  public void finish() {
    ShareBoxLogger.d(this, "BaseSherlockActivity.finish "+this);

    super.finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Unregister event listener
    getShareBoxApplication().getEventBusService().unregister(this);
  }

  /**
   * Default reaction is to rebuild the options menu; subclasses that override it must call super
   * to keep that.
   */
  protected void onConnectivityChange(final boolean online) {
    invalidateOptionsMenu();
  }

  @Override
  protected void onStart() {
    super.onStart();
    final boolean newOnline = ContextExtensionKt.isOnline(this);
    // Changes made while stopped are caught here, because the receiver is not registered between
    // onStop and onStart.
    if (newOnline != online) {
      online = newOnline;
      onConnectivityChange(online);
    }
    registerReceiver(connectivityChangeBroadcastReceiver, new IntentFilter(
      ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Pairs with the registration in onStart; onStop and onStart must stay balanced, since
    // unregistering a receiver that is not registered throws IllegalArgumentException.
    unregisterReceiver(connectivityChangeBroadcastReceiver);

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
   * Empty on purpose in this class, so bus events reach subclasses only if they override it.
   */
  @Override
  public void onEvent(EventBusService.Event event) {}
}
