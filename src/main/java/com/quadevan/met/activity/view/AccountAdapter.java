/*
 * Lists the mail accounts that the system AccountManager holds under one account type, as rows of
 * a spinner-style widget. The constructor reads those accounts into the accounts list once, and
 * nothing in this class reloads it. The find methods search that list, and getItem, getView and
 * getDropDownView render rows from it.
 */
package com.quadevan.met.activity.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.util.Rfc822Token;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quadevan.contacts.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AccountAdapter extends BaseAdapter {
	
	/**
	 * Holds AccountInfo entries in the order AccountManager returned them; the field is public, so
	 * outside changes affect every method here.
	 */
	public List accounts;
	private LayoutInflater inflater;

	public AccountAdapter(Context context){
		this.accounts = new ArrayList ();
		this.inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		AccountManager accountManager = AccountManager.get (context);
		Account[] accountArray = accountManager.getAccountsByType("com.quadevan.met.mailaccount");
		
		for (Account account : accountArray) {
			// Long.parseLong throws NumberFormatException when the stored "_id" is missing or not
			// a number, so such an account is skipped and positions count only the accounts that
			// parsed.
			try {
				this.accounts.add(new AccountInfo(Long.parseLong(accountManager.getUserData(account, "_id")), 
						accountManager.getUserData(account, "description"), account.name));
					
			} catch (NumberFormatException e) {
			}
		}
	}
	
	/**
	 * Scans the list in order and returns the first entry with a matching id, or null when none
	 * matches.
	 */
	public final AccountInfo findAccountById (long id) {
		
		Iterator iterator = this.accounts.iterator();
		AccountInfo info;
		while (true){
			if (!iterator.hasNext()) {
				info = null;
				break;	
			}
			info = (AccountInfo) iterator.next();
			if (info.id == id) {
				break;
			}
		}		
		
		return info;
	}
		
	/**
	 * Compares case-insensitively, so "A@x" finds an entry stored as "a@x"; returns the first
	 * match or null, and a null argument never matches.
	 */
	public final AccountInfo findAccountByAddress(String address){
		AccountInfo info;
		Iterator iterator = this.accounts.iterator();
		while (true) {
			if (!iterator.hasNext()) {
				info = null;
				break;
			}
			info = (AccountInfo) iterator.next();
			if (info.address.equalsIgnoreCase(address)) {
				break;
			}
		}
		return info;
	}
	
	/**
	 * Dropdown rows show the description and address formatted by Rfc822Token as an RFC 822
	 * name-address pair, while getView shows the address alone.
	 */
	public final String getAccountLabel (int position)
	  {
	    AccountInfo account = (AccountInfo)getItem(position);
	    if (account == null)
	      return "<no account>";
	    return new Rfc822Token(account.description, account.address, null).toString();
	  }

	public final int getCount() {
		return this.accounts.size();
	}
	
	public final View getDropDownView(int position, View convertView, ViewGroup parent){
		AccountViewHolder holder = null;
		
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.from_account_item_dropdown, null);
			holder = new AccountViewHolder (convertView);
			convertView.setTag (holder);
		}
		else
			holder = (AccountViewHolder) convertView.getTag ();
		
		holder.labelView.setText (getAccountLabel (position));
		
		return convertView;
	}

	/**
	 * Positions at or past the end give null (position 3 with three accounts, for example), which
	 * the views then show as "<no account>".
	 */
	public final Object getItem(int position) {
		Object obj;
		
		if ((this.accounts.size() == 0) || (position > this.accounts.size() - 1))
			obj = null;
		else
			obj = this.accounts.get (position);
		
		return obj;
	}
	
	/**
	 * Ids are positions, so they change whenever the list changes.
	 */
	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		AccountViewHolder holder = null;
		
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.from_account_item, null);
			holder = new AccountViewHolder (convertView);
			convertView.setTag (holder);
		}
		else
			holder = (AccountViewHolder) convertView.getTag ();
		
		AccountInfo accountInfo = (AccountInfo) getItem (position);		
		holder.labelView.setText (accountInfo == null ? "<no account>" : accountInfo.address);
		
		return convertView;
	}

}
