package com.allara.teamwork.ui.setting.account;

/**
 * The heading row at the top of the accounts list.
 */
public class HeaderItem extends AccountsItem {
}
