/*
 * A single shared cluster click listener. It hands the tapped item, cast to UserRequestItem, to
 * MainActivity's static selectRequestItem.
 */
package app.screens;

import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.beldario.captain.activities.MainActivity;
import com.beldario.captain.models.UserRequestItem;

public final class UserRequestClickHandler implements ClusterManager.OnClusterItemClickListener {
    public static final UserRequestClickHandler INSTANCE = new UserRequestClickHandler();

    private UserRequestClickHandler() {
    }

    @Override
    public final boolean onClusterItemClick(ClusterItem item) {
        MainActivity.selectRequestItem((UserRequestItem) item);
        // Returning true consumes the click, so the cluster manager skips its default handling for
        // the item.
        return true;
    }
}
