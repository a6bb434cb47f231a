/*
 * Binds the fragments' list of ListItem rows to a RecyclerView, inflating a workflow row for each
 * TransactionListItem and a loading row for each DividerListItem. The list is held by reference,
 * so its owner changes it in place, calls the notify methods itself, and calls setItems whenever
 * it swaps in a new list.
 */
package com.allara.teamwork.ui.module.workflow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.AccountInfo;
import unnamed.ContactManager;
import unnamed.DividerListItem;
import unnamed.EmptyViewHolder;
import unnamed.ListItem;
import unnamed.OnItemClickListener2;
import unnamed.TransactionListItem;
import unnamed.TransactionViewHolder;
import unnamed.ViewUtils;

public class WorkflowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Codes returned by getItemViewType and switched on in onCreateViewHolder; the two must stay
   * distinct.
   */
  public final int viewTypeItem = 0;
  public final int viewTypeLoading = 1;

  private Context context;
  private LayoutInflater inflater;
  private ArrayList<ListItem> items;
  private Drawable placeholder;
  private AccountInfo account;
  private ContactManager displayConfig;

  private OnItemClickListener2 itemClickListener;


  public void setItemClickListener(OnItemClickListener2 itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  public WorkflowAdapter(Context context, ArrayList<ListItem> items, AccountInfo account, ContactManager displayConfig) {
    this.context = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.items = items;
    this.account = account;
    this.displayConfig = displayConfig;

    // Built once per adapter and handed out through getPlaceholder.
    placeholder = ViewUtils.getCheckDrawable(context.getResources());
  }

  public LayoutInflater getInflater() {
    return inflater;
  }

  public ArrayList<ListItem> getItems() {
    return items;
  }

  public void setItems(ArrayList<ListItem> items) {
    // Only swaps the reference; the caller must notify the adapter afterwards.
    this.items = items;
  }

  public AccountInfo getAccount() {
    return account;
  }

  public ContactManager getDisplayConfig() {
    return displayConfig;
  }

  public Drawable getPlaceholder() {
    return placeholder;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    RecyclerView.ViewHolder viewHolder;

    switch (viewType) {
      case viewTypeItem:
        View envelopeView = inflater.inflate(R.layout.workflow_item, parent, false);
        // The click listener is captured when the holder is created, so setItemClickListener has
        // to run before the first rows are created.
        viewHolder = new TransactionViewHolder(envelopeView, itemClickListener);
        break;
      case viewTypeLoading:
        View loadingView = inflater.inflate(R.layout.loading_list_item, parent, false);
        viewHolder = new EmptyViewHolder(loadingView);
        break;
      default:
        viewHolder = super.createViewHolder(parent, viewType);
        break;
    }

    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ListItem item = items.get(position);

    // Loading rows carry no data, so only transaction rows are bound.
    if (item instanceof TransactionListItem) {
      ((TransactionViewHolder) holder).bind((TransactionListItem) item);
    }
  }

  @Override
  public int getItemViewType(int position) {
    ListItem item = items.get(position);

    if (item instanceof TransactionListItem) {
      return viewTypeItem;
    }

    // A DividerListItem is drawn as the loading row at the end of a page that expects more.
    if (item instanceof DividerListItem) {
      return viewTypeLoading;
    }

    return super.getItemViewType(position);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public ListItem getItem(int index) {
    return items.get(index);
  }
}
