/*
 * Wraps one OrganizationInfo.Department as a grid row, so the grid's list of InfoItem rows can
 * hold departments beside the header.
 */
package com.allara.teamwork.ui.module.organization;

/**
 * One grid cell: a department, opened by its URL when tapped.
 */
public class DepartmentItem extends InfoItem {

	private OrganizationInfo.Department department;

	public DepartmentItem(OrganizationInfo.Department department) {
		this.department = department;
	}

	public OrganizationInfo.Department getDepartment() {
		return department;
	}
}
