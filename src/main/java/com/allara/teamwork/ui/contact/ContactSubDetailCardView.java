/*
 * Builds an "About" card listing every configured contact field that is not a phone, email or
 * address, sorted by label, and reports taps on an item to a listener. populate() matches the
 * contact's values to the config's field definitions by key, the same way as the main detail card.
 * It keeps only the fields that card does not show, and hides this card entirely when none remain.
 * Each item shows the label above the value, with separators between items.
 */
package com.allara.teamwork.ui.contact;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.Contact;
import unnamed.ContactField;
import unnamed.DisplayUtil;
import unnamed.UserConfig;

/**
 * Only the three-argument constructor styles the card and populates it; the AttributeSet
 * constructors need setContact, setUserConfig and populate() called afterwards.
 */
public class ContactSubDetailCardView extends CardView {
	/**
	 * May stay null; item clicks then do nothing.
	 */
	private OnItemClickListener listener;

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	private Contact contact;

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	private UserConfig userConfig;

	public void setUserConfig(UserConfig userConfig) {
		this.userConfig = userConfig;
	}

	public ContactSubDetailCardView(Context context, Contact contact, UserConfig userConfig) {
		super(context, null, 0);
		this.contact = contact;
		this.userConfig = userConfig;
		this.setCardBackgroundColor(getContext().getResources().getColor(R.color.windowBackground));
		this.setRadius(getResources().getDimensionPixelSize(R.dimen.contact_detail_cardview_radius));
		this.populate();
	}

	/**
	 * Leaves contact and userConfig null, so populate() would throw if called before the setters.
	 */
	public ContactSubDetailCardView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public ContactSubDetailCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Clears existing children first, so repeated calls replace the content instead of adding to
	 * it.
	 */
	public void populate() {
		this.removeAllViews();
		ArrayList<ContactField> fields = new ArrayList<>();

		HashMap<String, ContactField>  fieldKeyArray = userConfig.getContactFieldMap();
		HashMap<String, String> fieldValueMap = contact.getFieldValueMap();

		String key, value;
		ContactField contactField;
		Iterator iterator = fieldValueMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			key = (String) entry.getKey();
			value = (String) entry.getValue();

			contactField = fieldKeyArray.get(key);
			// Unconfigured keys are dropped. The value is written onto the shared definition
			// object, which other views built from the same config also hold.
			if (contactField != null) {
				contactField.setValue(value);
				String fieldType = contactField.getType();
				// 排除<号码，邮件，地址>三种
				if (!fieldType.equals("FIELD_PHONE")
						&& !fieldType.equals("FIELD_EMAIL")
						&& !fieldType.equals("FIELD_ADDRESS")) {
					fields.add(contactField);
				}
			}
		}

		// With no remaining fields the card is set to GONE and left without children, so it takes
		// no space in the parent.
		if (fields.size() == 0) {
			this.setVisibility(GONE);
		}
		else {
			this.setVisibility(VISIBLE);
			// 按照label的名称进行排序
			Collections.sort(fields, new Comparator<ContactField>() {
				@Override
				public int compare(ContactField lhs, ContactField rhs) {
					// Plain String.compareTo, so the ordering is case-sensitive and uppercase
					// labels sort before lowercase ones. It throws if any label is null.
					return lhs.getLabel().compareTo(rhs.getLabel());
				}
			});

			final Resources resources = getContext().getResources();

			LinearLayout containerLayout = new LinearLayout(this.getContext());
			containerLayout.setOrientation(LinearLayout.VERTICAL);
			TextView headerView = new TextView(this.getContext());
			headerView.setTextAppearance(this.getContext(), R.style.TB_TextAppearance_ContactDetailCardView_Header);
			headerView.setText(R.string.About);
			int paddingX = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_section_header_paddingX);
			int paddingY = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_section_header_paddingY);
			headerView.setPadding(paddingX, paddingY, paddingX, paddingY);

			View seperatorView = new View(this.getContext());
			seperatorView.setBackgroundColor(resources.getColor(R.color.dark_divider));

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			containerLayout.addView(headerView, layoutParams);
			// This first separator spans the full card width under the header, unlike the inset
			// separators between items.
			layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtil.dpToPx(getContext(), 1.0f));
			containerLayout.addView(seperatorView, layoutParams);

			for (int i = 0; i < fields.size(); ++i) {
				final ContactField field = fields.get(i);
				final String fieldValue = field.getValue();
				LinearLayout subDetailItemView = new LinearLayout(this.getContext());
				subDetailItemView.setOrientation(LinearLayout.VERTICAL);
				DisplayUtil.setBackground(subDetailItemView, DisplayUtil.getSelectableBackground(getContext()));

				subDetailItemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ContactSubDetailCardView.this.listener != null) {
							// Restores the value this item was built with, since the shared field
							// object may have been given a different value since.
							field.setValue(fieldValue);
							ContactSubDetailCardView.this.listener.onItemClick(field);
						}
					}
				});

				TextView titleView = new TextView(this.getContext());
				titleView.setTextAppearance(this.getContext(), R.style.TB_TextAppearance_ContactDetailCardView_Title);
				// Shows the label as title and the value as subtitle, the reverse of the main
				// card's rows.
				titleView.setText(field.getLabel());

				TextView subTitleView = new TextView(this.getContext());
				subTitleView.setTextAppearance(this.getContext(), R.style.TB_TextAppearance_ContactDetailCardView_SubTitle);
				subTitleView.setText(field.getValue());

				layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_subsection_paddingY);
				layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_subsection_paddingX);
				layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_subsection_paddingX);
				subDetailItemView.addView(titleView, layoutParams);
				layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_subsection_paddingX);
				layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_subsection_paddingX);
				layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_subsection_paddingY);
				subDetailItemView.addView(subTitleView, layoutParams);

				// Each separator sits inside its item view, inset by paddingX, so it is part of
				// the clickable area. The last item gets none; with three fields, only the first
				// two carry one.
				if (i < fields.size() - 1) {
					seperatorView = new View(this.getContext());
					seperatorView.setBackgroundColor(resources.getColor(R.color.dark_divider));
					layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtil.dpToPx(getContext(), 1.0f));
					layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_subsection_paddingX);
					subDetailItemView.addView(seperatorView, layoutParams);
				}

				containerLayout.addView(subDetailItemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			this.addView(containerLayout);
		}
	}

	/**
	 * Receives the tapped field with its value reset to the one shown in that item.
	 */
	public interface OnItemClickListener {
		void onItemClick(ContactField field);
	}
}
