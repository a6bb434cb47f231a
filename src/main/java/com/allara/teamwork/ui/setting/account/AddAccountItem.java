package com.allara.teamwork.ui.setting.account;

/**
 * The "add account" row at the end of the accounts list.
 */
public class AddAccountItem extends AccountsItem {
}
