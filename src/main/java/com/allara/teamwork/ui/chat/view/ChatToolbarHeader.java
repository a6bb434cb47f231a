/*
 * Builds a clickable header with an avatar, a title and a subtitle inside a support Toolbar, and
 * fills it from a Contact or a Group. The constructor inflates and attaches the view. setInfo must
 * be called before bindData or any click, since both read info. A click opens the details screen
 * for the entity's id, with a flag saying whether it is a group. Callers set the subtitle's text
 * and visibility separately.
 */
package com.allara.teamwork.ui.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.view.CircularImageView;

import unnamed.ChatEntity;
import unnamed.Contact;
import unnamed.Group;
import unnamed.LetterAvatarDrawable;
import unnamed.ServiceLocator;
import unnamed.UrlOpener;
import unnamed.ViewUtils;

public class ChatToolbarHeader {
	private Context context;
	private ChatFragment fragment;
	private CircularImageView avatarView;
	private TextView titleView;
	private TextView subtitleView;
	/**
	 * Null until setInfo is called, and read again on every click and on every bindData call.
	 */
	private ChatEntity info;

	public ChatToolbarHeader(Context context, ChatFragment fragment, Toolbar toolbar) {
		this.context = context;
		this.fragment = fragment;

		setupHeader(context, toolbar);
	}

	private void setupHeader(Context context, Toolbar toolbar) {
		// The view is inflated without a parent, so the XML's layout params are dropped; the next
		// line supplies full-width, wrap-height params before the view is added.
		View v = LayoutInflater.from(context).inflate(R.layout.view_chatfragment_toolbar_header, null, false);
		v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		v.setTag("ToolbarHeader");
		avatarView = (CircularImageView) v.findViewById(R.id.leftImageView);
		titleView = (TextView) v.findViewById(R.id.mainTextView);
		subtitleView = (TextView) v.findViewById(R.id.subTextView);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads info when the header is tapped, not when the listener is made, so a later
				// setInfo changes the target; info must be set by then.
				UrlOpener
						.openDetails((BaseActivity) fragment.getActivity(), fragment.getApp(), info.getTbId(), info instanceof Group, false);
			}
		});

		// The tag keeps one header per toolbar. A second controller on the same toolbar replaces
		// the existing view rather than adding a duplicate.
		View existing = toolbar.findViewWithTag("ToolbarHeader");
		if (existing != null) {
			toolbar.removeView(existing);
		}
		toolbar.addView(v);
	}

	public void setInfo(ChatEntity info) {
		this.info = info;
	}

	/**
	 * Redraws the avatar and the title from info. A non-empty avatar URL is loaded, resized to the
	 * toolbar avatar size and centre-cropped; otherwise a letter avatar is drawn from the id and
	 * the name. Any info that is not a Contact goes down the Group branch.
	 */
	public void bindData() {
		Resources resources = context.getResources();

		if (info instanceof Contact) {
			Contact contact = (Contact) info;

			if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
				ServiceLocator.getImageLoader(context).load(contact.getAvatarUrl())
						.placeholder(ViewUtils.getCheckDrawable(resources))
						.resize(resources.getDimensionPixelSize(R.dimen.chat_toolbar_avatar_size), resources.getDimensionPixelSize(R.dimen.chat_toolbar_avatar_size))
						.centerCrop().into(avatarView);
			} else {
				int avatarSize = resources.getDimensionPixelSize(R.dimen.chat_toolbar_avatar_size);
				((CircularImageView) avatarView)
						.setImageDrawable(new LetterAvatarDrawable(context, avatarSize, contact.getTbId(), false, contact.getDisplayName()));
			}

			titleView.setText(contact.getDisplayName());
		} else {
			Group group = (Group) info;

			if (!TextUtils.isEmpty(group.getAvatarUrl())) {
				ServiceLocator.getImageLoader(context).load(group.getAvatarUrl())
						.placeholder(ViewUtils.getCloseDrawable(resources))
						.resize(resources.getDimensionPixelSize(R.dimen.chat_toolbar_avatar_size), resources.getDimensionPixelSize(R.dimen.chat_toolbar_avatar_size))
						.centerCrop().into(avatarView);
			} else {
				int avatarSize = resources.getDimensionPixelSize(R.dimen.chat_toolbar_avatar_size);
				((CircularImageView) avatarView)
						.setImageDrawable(new LetterAvatarDrawable(context, avatarSize, group.getTbId(), true, group.getName()));
			}

			// 设置群组名称
			titleView.setText(group.getName());
		}
	}

	public void setSubtitle(String subtitle) {
		subtitleView.setText(subtitle);
	}

	public void showSubtitle() {
		subtitleView.setVisibility(View.VISIBLE);
	}

	/**
	 * GONE takes the subtitle out of the layout instead of leaving a blank gap.
	 */
	public void hideSubtitle() {
		subtitleView.setVisibility(View.GONE);
	}
}
