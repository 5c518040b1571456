/*
 * Carries one contact's data between the server and the local store: fetchContact fills it from a
 * reply, syncChanges fills it from pending rows, and sendContacts turns it into a request.
 */
package com.quadevan.contacts;

public final class ContactInfo {
	public static final int ALIAS_STATE_NEW                     = -1;
	public static final int ALIAS_STATE_OK                      = 0;
	public static final int ALIAS_STATE_SIGNIFICANCE_SET        = 1;
	public static final int ALIAS_STATE_SIGNIFICANCE_SYS_SET    = 2;
	public static final int ALIAS_STATE_SIGNIFICANCE_AND_SYS_SET = 3;

	int degree;
	int official;
	int significance;
	int sysSignificance;
	String alias;

	public ContactInfo(String alias) {
		this.alias = alias;
		// -1 means no value; hasSignificance and hasSysSignificance test for it, and sendContacts
		// then leaves that field out of the request.
		this.significance = -1;
		this.sysSignificance = -1;
		this.official = 0;
		this.degree = 0;
	}

	public final boolean hasSignificance() {
		return significance >= 0;
	}

	public final boolean hasSysSignificance() {
		return sysSignificance >= 0;
	}

	public final boolean isOfficial() {
		return official == 1;
	}
}
