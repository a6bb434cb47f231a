/*
 * Binds a list of DeviceItem rows to two layouts: a header row for a DeviceHeaderItem and a device
 * row for everything else. Click handling is attached once per view holder in onCreateViewHolder.
 * It forwards the holder's current position and an action string to the single listener. The
 * adapter keeps the caller's list by reference and never notifies on its own, so callers change
 * the list and then notify.
 */
package com.allara.teamwork.ui.setting.device;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.util.ArrayList;
import java.util.Date;

import unnamed.LetterAvatarDrawable;
import unnamed.RelativeDateFormatter;
import unnamed.User;

/**
 * The devices list: the header row (the user, log out, loading) and one row per device. A device
 * row reports Event.DETAIL, the header's button Action.LOGOUT.
 */
public class DeviceRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The action is Event.DETAIL.value() or Action.LOGOUT.value().
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position, String action);
    }

    public enum Event {
        DETAIL;

        /**
         * Prefixes the constant name, so DETAIL gives "EVENT_DETAIL" and, the same way, LOGOUT
         * gives "ACTION_LOGOUT".
         */
        public String value() {
            return "EVENT_" + name();
        }
    }

    public enum Action {
        LOGOUT;

        public String value() {
            return "ACTION_" + name();
        }
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DEVICE = 1;

    private final Context context;
    /**
     * The same list object the caller passed or set. getItems returns it, so changes made through
     * it, such as a header's loading flag, show once the caller notifies.
     */
    private ArrayList<DeviceItem> items;
    private OnItemClickListener listener;

    public DeviceRecyclerViewAdapter(Context context, ArrayList<DeviceItem> items) {
        this.context = context;
        this.items = items;
    }

    public ArrayList<DeviceItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<DeviceItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only a DeviceHeaderItem gets the header type. Every other item is treated as a device
        // row, and onBindViewHolder then casts it to DeviceListItem.
        return items.get(position) instanceof DeviceHeaderItem ? TYPE_HEADER : TYPE_DEVICE;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_HEADER) {
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                    inflater.inflate(R.layout.device_header_item, parent, false)) {
            };
            // In the header only the log-out button reports clicks; taps elsewhere on the header
            // do nothing.
            holder.itemView.findViewById(R.id.deviceLogoutButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener field is read at click time, so a listener set after the
                        // holders exist still receives clicks. The position passed is the holder's
                        // current adapter position.
                        listener.onItemClick(v, holder.getAdapterPosition(), Action.LOGOUT.value());
                    }
                }
            });
            return holder;
        }
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                inflater.inflate(R.layout.device_list_item, parent, false)) {
        };
        // A device row reports a tap anywhere on the row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, holder.getAdapterPosition(), Event.DETAIL.value());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceItem item = items.get(position);
        View view = holder.itemView;
        if (item instanceof DeviceHeaderItem) {
            DeviceHeaderItem header = (DeviceHeaderItem) item;
            User user = header.getUser();
            // The avatar is a letter drawable sized to avatarSizeMedium and built from the user's
            // tbId and display name.
            int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatarSizeMedium);
            ((ImageView) view.findViewById(R.id.avatarView)).setImageDrawable(
                    new LetterAvatarDrawable(context, avatarSize, user.getTbId(), false, user.getDisplayName()));
            ((TextView) view.findViewById(R.id.displayNameView)).setText(user.getDisplayName());
            ((ProgressBar) view.findViewById(R.id.loadingViewProgress)).setVisibility(
                    header.getLoading() ? View.VISIBLE : View.GONE);
        } else {
            // Any non-header item must be a DeviceListItem here, or the cast fails.
            Device device = ((DeviceListItem) item).getDevice();
            ((TextView) view.findViewById(R.id.deviceNameView)).setText(device.getDeviceName());
            ((TextView) view.findViewById(R.id.deviceLastActivityDateView)).setText(
                    RelativeDateFormatter.getRelativeDateTime(context, new Date(device.getLastActivityTime())));
            // The current-device marker shows only on the row whose udId matches this phone's id.
            view.findViewById(R.id.currentView).setVisibility(device.isCurrentDevice() ? View.VISIBLE : View.GONE);
        }
    }
}
