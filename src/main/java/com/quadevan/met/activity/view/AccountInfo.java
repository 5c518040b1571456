/*
 * A plain value for one mail account: its parsed id, description and address, all set once by the
 * constructor.
 */
package com.quadevan.met.activity.view;

public final class AccountInfo {
   String description;
   public String address;
   long id;

   public AccountInfo(long id, String description, String address) {
      this.description = description;
      this.address = address;
      this.id = id;
   }
}
