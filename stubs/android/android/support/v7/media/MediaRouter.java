// Stand-in for the support library mediarouter-v7, not served by Maven Central: only the members this app calls.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The routes are this device's own (the default route, selected at first) and one stand-in cast
 * device, which offers every Google Cast receiver application. Selection changes reach the
 * callbacks whose selector the route matches, on the main thread.
 */
public final class MediaRouter {

    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter instance;

    private final RouteInfo defaultRoute;
    private final List<RouteInfo> routes;
    private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<Callback, MediaRouteSelector>();
    private RouteInfo selectedRoute;

    private MediaRouter() {
        defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", null, new Bundle());
        final Bundle castExtras = new Bundle();
        castExtras.putString(CastDevice.EXTRA_CAST_DEVICE, "Stand-in cast device");
        routes = Collections.unmodifiableList(Arrays.asList(defaultRoute,
                new RouteInfo("STAND_IN_CAST_ROUTE", "Stand-in cast device", CastMediaControlIntent.CATEGORY_CAST, castExtras)));
        selectedRoute = defaultRoute;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /** Routes are known from the start, so no discovery is needed whatever the flags. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        callbacks.put(callback, selector);
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    /**
     * Unlike the library, which throws IllegalStateException when this is called off the main
     * thread, this stub accepts any thread. Callbacks are still posted to run later on the main
     * thread.
     */
    public void selectRoute(final RouteInfo route) {
        final RouteInfo previous = selectedRoute;
        if (route == previous) {
            return;
        }
        selectedRoute = route;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<>(callbacks.entrySet())) {
                if (previous.matchesSelector(entry.getValue())) {
                    entry.getKey().onRouteUnselected(this, previous);
                }
                if (route.matchesSelector(entry.getValue())) {
                    entry.getKey().onRouteSelected(this, route);
                }
            }
        });
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String id;
        private final String name;
        /** Prefix of the control categories the route offers; null for none. */
        private final String categoryPrefix;
        private final Bundle extras;

        RouteInfo(String id, String name, String categoryPrefix, Bundle extras) {
            this.id = id;
            this.name = name;
            this.categoryPrefix = categoryPrefix;
            this.extras = extras;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }

        /**
         * The library matches a route's control filters against each category exactly. Here a
         * category matches when it starts with the route's prefix, so the cast route matches
         * categoryForCast for any application id, and the default route, with a null prefix,
         * matches nothing.
         */
        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.controlCategories) {
                if (categoryPrefix != null && category.startsWith(categoryPrefix)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + id + ", name=" + name + " }";
        }
    }
}
