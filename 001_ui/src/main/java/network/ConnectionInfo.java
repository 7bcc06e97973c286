/*
 * Holds one connection entry and orders entries three ways: a natural order by name, then address,
 * then username, plus two comparators that lead with address or username instead. Each order
 * compares case-insensitively and moves to the next field only on a tie.
 */
package network;

import java.util.Comparator;

public class ConnectionInfo implements Comparable<ConnectionInfo> {

	public String name;
	public String address;
	public String username;
	/**
	 * Starts empty rather than null; hasPassword is a separate flag and is not derived from this
	 * value.
	 */
	public String password = "";
	public boolean hasPassword = false;
	public boolean sendUsageStats = true;

	@Override
	public String toString() {
		// The password is always printed as a fixed mask, and sendUsageStats is left out of the
		// text.
		String result = (new StringBuilder("Name[")).append(name).append("] Address[").append(address)
				.append("] username[").append(username).append("] password[***] hasPassword[").append(hasPassword)
				.append("]").toString();
		return result;
	}

	
	@Override
	public int compareTo(ConnectionInfo aThat) {
		final int EQUAL = 0;

		if (this == aThat) return EQUAL;
		if (this.equals(aThat)) return EQUAL;

		// Name, address and username must be non-null on both sides, because compareToIgnoreCase
		// throws on a null argument. For example "Home" and "home" tie here, so address decides.
		int comparison = name.compareToIgnoreCase(aThat.name);
		if (comparison != EQUAL) return comparison;

		comparison = address.compareToIgnoreCase(aThat.address);
		if (comparison != EQUAL) return comparison;

		comparison = username.compareToIgnoreCase(aThat.username);
		if (comparison != EQUAL) return comparison;

		return EQUAL;
	}


	private static final int EQUAL = 0;
	private static final int DESCENDING = -1;
	
	// if both addresses are the same sort on ascending names if names are same then sort on user names.
	public static Comparator<ConnectionInfo> ADDRESS_SORT = new Comparator<ConnectionInfo>() {
		@Override
		public int compare(ConnectionInfo aThis, ConnectionInfo aThat) {
			if ( aThis == aThat) return EQUAL;
			if (aThis.equals(aThat)) return EQUAL;
			int comparison = 0;
			// Address is the primary key here, with name and then username breaking ties.
			comparison = aThis.address.compareToIgnoreCase(aThat.address);
			if (comparison != EQUAL) return comparison;

			comparison = aThis.name.compareToIgnoreCase(aThat.name);
			if (comparison != EQUAL) return comparison;

			comparison = aThis.username.compareToIgnoreCase(aThat.username);
			if (comparison != EQUAL) return comparison;

			return EQUAL;
		}
		
	};
	
	// if both user names are the same sort ascending on names, if names are same sort on address.
	public static Comparator<ConnectionInfo> USERNAME_SORT = new Comparator<ConnectionInfo>() {
		@Override
		public int compare(ConnectionInfo aThis, ConnectionInfo aThat) {
			if ( aThis == aThat) return EQUAL;
			if (aThis.equals(aThat)) return EQUAL;
			int comparison = 0;
			// Username leads, and ties go to name and then address, the same pattern as
			// ADDRESS_SORT with the first field swapped.
			comparison = aThis.username.compareToIgnoreCase(aThat.username);
			if (comparison != EQUAL) return comparison;

			comparison = aThis.name.compareToIgnoreCase(aThat.name);
			if (comparison != EQUAL) return comparison;

			comparison = aThis.address.compareToIgnoreCase(aThat.address);
			if (comparison != EQUAL) return comparison;

			return EQUAL;
		}
	}; 
	
}
