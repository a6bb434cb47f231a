/*
 * Opens map views for a location message at the tapped position, using the latitude and longitude
 * from its LocationMetaData. A bubble tap runs the shared pre-check and then shows a route, and
 * the direction button shows a route without the pre-check. The map button shows the location
 * itself instead of a route.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.chat.ChatFragment;

public class LocationHandler extends ChatEventHandler {
    public LocationHandler(ChatFragment chatFragment) {
        super(chatFragment);
    }

    public void onEvent(View sender, int position, String event, Bundle arg) {
        switch (event) {
            case "EVENT_BUBBLE_CLICK":
                openLocation(sender, position, event, arg);
                break;

            case "EVENT_DIRECTION_BUTTON_CLICK":
                openDirections(sender, position, event, arg);
                break;

            case "EVENT_MAP_BUTTON_CLICK":
                openMap(sender, position, event, arg);
                break;
        }
    }

    private void openLocation(View sender, int position, String event, Bundle arg) {
        Message message = ((MessageItem) chatFragment.getChatAdapter().getItem(position)).getMessage();
        // Returns early when handleMessageClick consumes the tap, so a resend or a sync-failed
        // toast takes the place of the route.
        if (handleMessageClick(message)) {
            return;
        }

        LocationMetaData locationMetaData = (LocationMetaData) message.getMeta();
        UrlOpener.showRoute(chatFragment, locationMetaData.getLocation().latitude,
                locationMetaData.getLocation().longitude);
    }

    /**
     * Unlike the bubble tap, skips the pre-check and always asks for a route.
     */
    private void openDirections(View sender, int position, String event, Bundle arg) {
        Message message = ((MessageItem) chatFragment.getChatAdapter().getItem(position)).getMessage();
        LocationMetaData locationMetaData = (LocationMetaData) message.getMeta();
        UrlOpener.showRoute(chatFragment, locationMetaData.getLocation().latitude,
                locationMetaData.getLocation().longitude);
    }

    /**
     * Shows the point on a map rather than a route.
     */
    private void openMap(View sender, int position, String event, Bundle arg) {
        Message message = ((MessageItem) chatFragment.getChatAdapter().getItem(position)).getMessage();
        LocationMetaData locationMetaData = (LocationMetaData) message.getMeta();
        UrlOpener.showLocation(chatFragment, locationMetaData.getLocation().latitude,
                locationMetaData.getLocation().longitude);
    }
}
