// Stand-in for the support library mediarouter-v7, not served by Maven Central: only the members this app calls.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A cast button: it offers the routes matching the selector, or, while one of them is selected,
 * to stop using it (back to the default route).
 */
public class MediaRouteActionProvider extends ActionProvider {

    private MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public View onCreateActionView() {
        // The library builds a MediaRouteButton here, which opens its own route chooser or
        // controller dialog. This stub uses a plain ImageButton and an AlertDialog instead, which
        // either lists the matching routes by name or offers only to stop casting.
        final ImageButton button = new ImageButton(getContext(), null, android.R.attr.actionButtonStyle);
        button.setImageResource(android.R.drawable.ic_menu_slideshow);
        button.setContentDescription("Google Cast");
        button.setOnClickListener(view -> showRouteDialog());
        return button;
    }

    private void showRouteDialog() {
        if (selector == null) {
            return;
        }
        final MediaRouter router = MediaRouter.getInstance(getContext());
        final MediaRouter.RouteInfo selected = router.getSelectedRoute();
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        if (selected.matchesSelector(selector)) {
            dialog.setTitle(selected.getName()).setPositiveButton("Stop casting",
                    (d, which) -> router.selectRoute(router.getDefaultRoute()));
        } else {
            final List<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
            final List<String> names = new ArrayList<String>();
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (route.matchesSelector(selector)) {
                    routes.add(route);
                    names.add(route.getName());
                }
            }
            dialog.setTitle("Cast to").setItems(names.toArray(new String[0]),
                    (d, which) -> router.selectRoute(routes.get(which)));
        }
        dialog.show();
    }
}
