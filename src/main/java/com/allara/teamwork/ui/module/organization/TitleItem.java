/*
 * Holds a single image URL for the grid's header row and carries no other data.
 */
package com.allara.teamwork.ui.module.organization;

/**
 * The header row: the organisation's image across the whole grid.
 */
public class TitleItem extends InfoItem {

	private String imageUrl;

	public TitleItem(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
