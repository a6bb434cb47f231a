/*
 * Binds the activity's list of info items to a RecyclerView, turning TitleItem entries into a
 * full-width header image and every other entry into a department cell with a title and a square
 * image. getItemViewType picks the type from the item's class, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder casts both the holder and the item back, so the list must
 * hold only TitleItem and DepartmentItem objects. The list is kept by reference, so changes made
 * by its owner appear after a notify call. Clicks on department cells reach the listener that was
 * set before the holders were created.
 */
package com.allara.teamwork.ui.module.organization;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import com.allara.teamwork.R;

import unnamed.ServiceLocator;
import unnamed.ViewUtils;

public class OrganizationInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	public static final int TYPE_HEADER = 0;
	public static final int TYPE_ITEM = 1;

	/**
	 * Created lazily on first use, then shared by every department cell that has no image.
	 */
	private Drawable placeholder;
	private LayoutInflater inflater;
	private ArrayList<InfoItem> items;
	private Context context;
	private OnItemClickListener listener;
	/**
	 * Side length in pixels of the department images, read by ItemViewHolder through the outer
	 * adapter instance.
	 */
	private int imageSize;
	
	public OrganizationInfoAdapter(Context context, ArrayList<InfoItem>items, int imageSize){
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.imageSize = imageSize;
	}

	public Context getContext(){
		return context;
	}
	
	public ArrayList<InfoItem> getItems() {
        return items;
    }
	
	public void setItems(ArrayList<InfoItem> items) {
        // Only swaps the reference; the caller must notify the adapter, and later changes to the
        // old list are no longer shown.
        this.items = items;
    }
	
	public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
	
	private Drawable getPlaceholder() {
        if (placeholder == null) {
            // The tint is applied once, and later calls return the same Drawable object.
            placeholder = ViewUtils.getTintedDrawable(context,
                    R.drawable.placeholder, R.color.black_26);
        }
        return placeholder;
    }
    
    // RecyclerView.Adapter
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;

        if (viewType == TYPE_HEADER) {
            View v = inflater.inflate(R.layout.organization_header_item, parent, false);
            holder = new HeaderViewHolder(v);
        }
        else {
            View v = inflater.inflate(R.layout.organization_info_item, parent, false);
            // The listener is captured when the holder is created, so setListener must be called
            // before the list is first laid out for cells to see it.
            holder = new ItemViewHolder(v, listener);
        }

        return holder;
        
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		InfoItem item = items.get(position);

        // Branches on the holder's class, which matches the item's class because both follow
        // getItemViewType for this position.
        if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)viewHolder;
            TitleItem titleItem = (TitleItem)item;
            headerViewHolder.bind(this, titleItem);
        }
        else if (viewHolder instanceof ItemViewHolder) {
        	ItemViewHolder itemViewHolder = (ItemViewHolder)viewHolder;
        	DepartmentItem departmentItem = (DepartmentItem)item;
        	itemViewHolder.bind(this, departmentItem);
        }
    }

	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
    public int getItemViewType(int position) {
		int type = TYPE_ITEM;
		InfoItem item = items.get(position);
		
		// Any item that is not a TitleItem is treated as a department cell.
		if(item instanceof TitleItem)
			type = TYPE_HEADER;
		else
			type = TYPE_ITEM;
    	
        return type;
    }
	
	// ViewHolder
	public interface OnItemClickListener {
        void onItemClick(int position);
    }
	
	
	public class HeaderViewHolder extends RecyclerView.ViewHolder{
		private ImageView avatar;
		private int imageSize;
	
		public HeaderViewHolder(View itemView) {
			super(itemView);
			avatar = (ImageView)itemView.findViewById(R.id.image);
			// This field shadows the adapter's imageSize, so the header image is resized to a
			// square as wide as the screen in pixels rather than to the department size.
			imageSize = (int) ViewUtils.dpToPx(avatar.getContext(), avatar.getResources().getConfiguration().screenWidthDp);
		}
		
		public void bind(OrganizationInfoAdapter adapter, TitleItem item){
			Context context = avatar.getContext();
			
			// With an empty URL nothing is loaded, and the view keeps whatever image it already
			// showed.
			if (!TextUtils.isEmpty(item.getImageUrl())) {
	            ServiceLocator.getImageLoader(context).load(item.getImageUrl())
	                    .resize(imageSize, imageSize)
	                    .centerCrop()
	                    .into(avatar);
	        }
		}
		
	}
	
	public class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView titleView;
        private OnItemClickListener listener;

        public ItemViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            titleView = (TextView) itemView.findViewById(R.id.title);
            
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ItemViewHolder.this.listener != null) {
                        // The position is read at click time, so it matches the adapter's current
                        // data rather than the data at bind time.
                        ItemViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }

        
        public void bind(OrganizationInfoAdapter adapter, DepartmentItem item) {
            Context context = titleView.getContext();
            OrganizationInfo.Department dpt = item.getDepartment();
            
            // The title is looked up in the department's titles map under the same string-resource
            // key that the activity uses for the web view label.
            titleView.setText(dpt.getTitles().get(context.getString(R.string.app_info_view_url)));
            
            if (!TextUtils.isEmpty(dpt.getImageUrl())) {
                ServiceLocator.getImageLoader(context).load(dpt.getImageUrl())
                        .resize(imageSize, imageSize)
                        .centerCrop()
                        .into(avatar);
            } else {
                // Setting the placeholder clears any image left from a recycled cell that showed
                // another department.
                avatar.setImageDrawable(adapter.getPlaceholder());
            }
        }
    }
}
