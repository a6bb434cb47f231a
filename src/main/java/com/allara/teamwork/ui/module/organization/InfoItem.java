package com.allara.teamwork.ui.module.organization;

/**
 * A row of the organisation grid: the header (TitleItem) or a department (DepartmentItem).
 */
public abstract class InfoItem {
}
