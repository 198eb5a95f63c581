/*
 * Wraps a UserRequest so it can be placed and grouped on a map by the maps clustering library,
 * which reads its position. A selection flag travels with each item for the caller to toggle.
 */
package com.beldario.captain.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class UserRequestItem implements ClusterItem {

    public UserRequest userRequest;
    public LatLng position;
    public boolean isSelected = false;

    public UserRequestItem(UserRequest userRequest) {
        this.userRequest = userRequest;
        // The position is copied once here, so later coordinate changes on userRequest do not move
        // the item.
        position = new LatLng(userRequest.getLatitude(), userRequest.getLongitude());
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getSnippet() {
        // Returns null, so the clustering library gets no snippet or title text for this item.
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public UserRequest getUserRequest() {
        return userRequest;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
