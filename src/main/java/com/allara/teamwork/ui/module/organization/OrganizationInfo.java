/*
 * Holds a parsed organisation in fields set once by the constructor and only read afterwards. The
 * maps and the department list are kept as passed in, not copied, so a caller's later changes show
 * through. A TitleItem can be built from getImageUrl, and one DepartmentItem from each entry of
 * getDepartments.
 */
package com.allara.teamwork.ui.module.organization;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The organisation's page as parsed by ApiJsonParser2.parseOrganization: logo, top banner, name
 * and address by language ("en", "sc", "tc"), and its departments.
 */
public class OrganizationInfo {

	private String logoUrl;
	private String bannerUrl;
	private HashMap<String, String> titles;
	private HashMap<String, String> addresses;
	private ArrayList<Department> departments;

	public OrganizationInfo(String logoUrl, String bannerUrl, HashMap<String, String> titles,
			HashMap<String, String> addresses, ArrayList<Department> departments) {
		this.logoUrl = logoUrl;
		this.bannerUrl = bannerUrl;
		this.titles = titles;
		this.addresses = addresses;
		this.departments = departments;
	}

	/**
	 * The full-width header image: the top banner.
	 */
	public String getImageUrl() {
		return bannerUrl;
	}

	/**
	 * Returns the stored list itself, so adding or removing entries changes this object.
	 */
	public ArrayList<Department> getDepartments() {
		return departments;
	}

	/**
	 * One department page: its image, and its name and URL by language.
	 */
	public static class Department {

		private String imageUrl;
		private HashMap<String, String> titles;
		private HashMap<String, String> urls;

		/**
		 * Each map is looked up by language key, and a key missing from a map gives null.
		 */
		public Department(String imageUrl, HashMap<String, String> titles, HashMap<String, String> urls) {
			this.imageUrl = imageUrl;
			this.titles = titles;
			this.urls = urls;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public HashMap<String, String> getTitles() {
			return titles;
		}

		public HashMap<String, String> getUrls() {
			return urls;
		}
	}
}
