/*
 * Shows a contact's phone fields as rows in a popup list. Each row is inflated once from li_phone
 * and tagged with a RowHolder that caches its two text views. bindRow then fills a new or reused
 * row with the field's value as the main text and the field's name as the detail line. The adapter
 * reads positions straight from the list it was given and keeps no copy of it.
 */
package com.allara.teamwork.ui.recent.fab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.CustomField;

public class ContactPopupAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<CustomField> phones;

    public ContactPopupAdapter(Context context, ArrayList<CustomField> phones) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.phones = phones;
    }

    @Override
    public int getCount() {
        return phones.size();
    }

    @Override
    public Object getItem(int i) {
        return getPhone(i);
    }

    public CustomField getPhone(int i) {
        return phones.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order and are not stable if the list
        // changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row already carries its RowHolder tag, so only a fresh inflate needs one
        // built.
        if (view == null) {
            view = inflater.inflate(R.layout.li_phone, viewGroup, false);
            RowHolder holder = new RowHolder(view);
            view.setTag(holder);
        }

        bindRow(view, i);
        return view;
    }

    private class RowHolder {

        private TextView nameView;
        private TextView detailView;

        public RowHolder(View view) {
            nameView = (TextView)view.findViewById(R.id.phoneNumber);
            detailView = (TextView)view.findViewById(R.id.phoneLabel);
        }
    }


    private void bindRow(View view, int pos) {
        CustomField phone = (CustomField)getPhone(pos);

        // This relies on getView having set the tag before calling bindRow; a row that did not
        // come through getView would have no holder here.
        ContactPopupAdapter.RowHolder holder = (ContactPopupAdapter.RowHolder) view.getTag();
        holder.nameView.setText(phone.getValue());
        holder.detailView.setText(phone.getName());
    }

}
