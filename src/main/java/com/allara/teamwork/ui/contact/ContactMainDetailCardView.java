/*
 * Builds a card showing a contact's phone, email and address fields, grouped into one section per
 * type, and reports taps on a row to a listener. populate() matches each entry of the contact's
 * value map against the field definitions in the user config by key. It writes the value onto the
 * matching ContactField and groups the fields by type. It then lays out the sections in the fixed
 * order phone, email, address, with addSection adding the rows and a divider after every section
 * except the last. The optional username row is injected as an extra work email field before
 * grouping.
 */
package com.allara.teamwork.ui.contact;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.Contact;
import unnamed.ContactField;
import unnamed.DisplayUtil;
import unnamed.UserConfig;

/**
 * Only the four-argument constructor styles the card and calls populate(); a card inflated through
 * the AttributeSet constructors stays empty until the contact and config are set and populate() is
 * called.
 */
public class ContactMainDetailCardView extends CardView {
	/**
	 * May stay null; row clicks then do nothing.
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

	/**
	 * When true, populate() adds the contact's username under the key "tb_username", shown as a
	 * work email entry.
	 */
	private boolean displayUsername;

	public void setDisplayUsername(boolean displayUsername) {
		this.displayUsername = displayUsername;
	}

	/**
	 * Sets all three inputs before populate(), because populate() dereferences userConfig and
	 * contact.
	 */
	public ContactMainDetailCardView(Context context, Contact contact, UserConfig userConfig, boolean displayUsername) {
		super(context, null, 0);
		this.contact = contact;
		this.userConfig = userConfig;
		this.displayUsername = displayUsername;
		this.setCardBackgroundColor(getContext().getResources().getColor(R.color.windowBackground));
		this.setRadius(getResources().getDimensionPixelSize(R.dimen.contact_detail_cardview_radius));
		this.populate();
	}

	/**
	 * Leaves contact and userConfig null, so calling populate() before the setters throws a
	 * NullPointerException.
	 */
	public ContactMainDetailCardView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public ContactMainDetailCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Clears existing children first, so calling this again after changing the contact or config
	 * rebuilds the card instead of appending duplicate rows.
	 */
	public void populate() {
		this.removeAllViews();

		// 首先将字段按类型分组
		HashMap<String, ArrayList<ContactField>> fieldsMap = new HashMap<>();

		// The username definition and value below are put straight into the maps returned by the
		// config and the contact.
		HashMap<String, ContactField> fieldKeyArray = userConfig.getContactFieldMap();

		if (displayUsername) {
			fieldKeyArray.put("tb_username", new ContactField("tb_username", "work", "FIELD_EMAIL"));
		}

		HashMap<String, String> fieldValueMap = contact.getFieldValueMap();
		if (displayUsername) {
			fieldValueMap.put("tb_username", contact.getUsername());
		}

		String key, value;
		ContactField contactField;
		Iterator iterator = fieldValueMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			key = (String) entry.getKey();
			value = (String) entry.getValue();

			// Keys with no definition in the config are skipped, so a value shows only if the
			// config describes it.
			contactField = fieldKeyArray.get(key);
			if (contactField != null) {
				// The value is written onto the shared ContactField definition, so the object
				// carries the value from the latest populate() call.
				contactField.setValue(value);
				String fieldType = contactField.getType();
				// Other types are left for the sub-detail card. Within a type, row order follows
				// the value map's iteration order, which HashMap does not define.
				if (fieldType.equals("FIELD_PHONE") || fieldType.equals("FIELD_EMAIL") || fieldType.equals("FIELD_ADDRESS")) {
					if (fieldsMap.containsKey(fieldType)) {
						ArrayList<ContactField> fields1 = fieldsMap.get(fieldType);
						fields1.add(contactField);
					} else {
						ArrayList<ContactField> fields1 = new ArrayList<>();
						fields1.add(contactField);
						fieldsMap.put(fieldType, fields1);
					}
				}
			}
		}

		LinearLayout containerLayout = new LinearLayout(this.getContext());
		containerLayout.setOrientation(LinearLayout.VERTICAL);

		ArrayList<ArrayList<ContactField>> sections = new ArrayList<>();

		// 添加固定字段
		ArrayList<String> fixedArray = new ArrayList<>();
		fixedArray.add("FIELD_PHONE");
		fixedArray.add("FIELD_EMAIL");
		fixedArray.add("FIELD_ADDRESS");

		ArrayList<ContactField> singleSection;
		// A type with no matching fields gets no section. For example, a contact with phones and
		// an address but no email yields two sections.
		for (int i = 0; i < fixedArray.size(); ++i) {
			singleSection = fieldsMap.get(fixedArray.get(i));
			if (singleSection != null) {
				if (singleSection.size() > 0)
					sections.add(singleSection);
			}
		}

		// 突出显示 号码，邮件，地址
		for (int i = 0; i < sections.size(); ++i) {
			ArrayList<ContactField> sectionItem = sections.get(i);
			// Only the final section skips its divider. In the phone plus address example, phone
			// gets a divider under it and address does not.
			if (i == sections.size() - 1) {
				this.addSection(containerLayout, sectionItem, true);
			} else
				this.addSection(containerLayout, sectionItem, false);
		}

		this.addView(containerLayout);
	}

	/**
	 * Adds one row per field, each a RelativeLayout with an optional icon and a title and label
	 * column, then a 1dp divider unless isTheLast is set.
	 */
	private void addSection(LinearLayout containerView, ArrayList<ContactField> fields, boolean isTheLast) {
		int i = 0;
		final Resources resources = getContext().getResources();

		for (final ContactField aField : fields) {
			final ContactField field = aField;
			final String fieldValue = field.getValue();
			RelativeLayout singleView = new RelativeLayout(this.getContext());
			DisplayUtil.setBackground(singleView, DisplayUtil.getSelectableBackground(getContext()));

			singleView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ContactMainDetailCardView.this.listener != null) {
						// Restores the value captured when the row was built before notifying the
						// listener, since a later populate() may have overwritten the shared field
						// object's value.
						field.setValue(fieldValue);
						ContactMainDetailCardView.this.listener.onItemClick(field);
					}
				}
			});

			// 仅第一个Icon
			if (i == 0) {
				// The icon is chosen from the first field's type; later rows in the section get no
				// icon.
				ImageView iconView = new ImageView(getContext());
				if (field.getType().equals("FIELD_PHONE")) {
					iconView.setImageDrawable(DisplayUtil.getTintedDrawable(getResources(), R.drawable.ic_phone_white_48dp, R.color.colorPrimary));
				} else if (field.getType().equals("FIELD_EMAIL")) {
					iconView.setImageDrawable(DisplayUtil.getTintedDrawable(getResources(), R.drawable.ic_email_white_48dp, R.color.colorPrimary));
				} else if (field.getType().equals("FIELD_ADDRESS")) {
					iconView.setImageDrawable(DisplayUtil.getTintedDrawable(getResources(), R.drawable.ic_location_on_white_48dp, R.color.colorPrimary));
				}
				RelativeLayout.LayoutParams iconLayoutParam = new RelativeLayout.LayoutParams(
						resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_section_icon_size),
						resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_section_icon_size));
				iconLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
				iconLayoutParam.leftMargin = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_section_paddingX);
				singleView.addView(iconView, iconLayoutParam);
			}

			// TextView
			LinearLayout panelView = new LinearLayout(this.getContext());
			panelView.setOrientation(LinearLayout.VERTICAL);
			TextView titleView = new TextView(this.getContext());
			titleView.setTextAppearance(this.getContext(), R.style.TB_TextAppearance_ContactDetailCardView_Title);
			titleView.setText(field.getValue());
			TextView subTitleView = new TextView(this.getContext());
			subTitleView.setTextAppearance(this.getContext(), R.style.TB_TextAppearance_ContactDetailCardView_SubTitle);
			subTitleView.setText(field.getLabel());
			LinearLayout.LayoutParams firstLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			firstLayoutParam.topMargin = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_section_paddingY);
			panelView.addView(titleView, firstLayoutParam);
			LinearLayout.LayoutParams secondLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			secondLayoutParam.bottomMargin = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_section_paddingY);
			panelView.addView(subTitleView, secondLayoutParam);
			RelativeLayout.LayoutParams panelLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Indenting by twice paddingX plus the icon size lines up every row's text with the
			// icon row, whether or not that row has an icon.
			panelLayoutParam.leftMargin = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_section_paddingX) * 2 + resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_section_icon_size);
			singleView.addView(panelView, panelLayoutParam);

			// add singleView
			containerView.addView(singleView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			++i;
		}

		if (!isTheLast) {
			// add divider for each section
			View divider = new View(getContext());
			divider.setBackgroundColor(getContext().getResources().getColor(R.color.dark_divider));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtil.dpToPx(getContext(), 1.0f));
			int offSet = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_section_paddingX) * 2;
			// Uses the same inset as the text column, so the divider starts under the text rather
			// than under the icon.
			params.leftMargin = resources.getDimensionPixelSize(R.dimen.contact_detail_cardview_section_icon_size) + offSet;
			containerView.addView(divider, params);
		}
	}

	/**
	 * Receives the tapped field with its value reset to the one shown in that row.
	 */
	public interface OnItemClickListener {
		void onItemClick(ContactField field);
	}
}
