package com.quadevan.met.activity.view;

/**
 * The account's id, description and address, the address being the account name.
 */
public final class AccountInfo {
   String description;
   public String address;
   long id;

   public AccountInfo(long idx, String desc, String addr) {
      this.description = desc;
      this.address = addr;
      this.id = idx;
   }
}
