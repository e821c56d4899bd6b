/*
 * Keeps account profiles keyed by ID and passes them between Android components as a Parcelable.
 * writeToParcel writes a count and then, for each profile, its ID, name, main-holder flag as an
 * int and attachment status, and the private constructor reads that same sequence back.
 */
package com.mivilin.ignition.android.preference;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ProfileList implements Parcelable {

	/**
	 * Required by the Parcelable contract; rebuilds a list through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<ProfileList> CREATOR = new Parcelable.Creator<ProfileList>() {

		public ProfileList createFromParcel(Parcel in) {

			return new ProfileList(in);
		}

		public ProfileList[] newArray(int size) {

			return new ProfileList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Keyed by profile ID, so adding an existing ID replaces that profile.
	 */
	private HashMap<Long, Profile> profileList = new HashMap<Long, Profile>();

	public ProfileList() {

	}

	private ProfileList(Parcel in) {
		int listSize = in.readInt();
		
		// The loop stops at the first read failure, keeping the profiles read so far.
		for(int i=0; i < listSize; i++) {
			try {
				long _id =  in.readLong();
				String _name = in.readString();
				boolean isMainAccHolder = (in.readInt() != 0);
				int _attachmentStatus = in.readInt();
				profileList.put(_id, new Profile(_id, _name, isMainAccHolder, _attachmentStatus));
			} catch(Exception e) {
				break;
			}
		}
	}

	public void clear() {

		profileList.clear();
	}

	public void addProfile(long _id, String _name, boolean _isMainAccHolder, int _attachmentStatus) {

		profileList.put(_id, new Profile(_id, _name, _isMainAccHolder, _attachmentStatus));
	}

	/**
	 * Returns the first main holder met in HashMap order, which is unspecified when more than one
	 * is flagged; null when none is.
	 */
	public Profile getMainAccountHolder() {

		Profile profile = null;

		Set<Long> keys = profileList.keySet();
		for (Long id : keys) {
			profile = profileList.get(id);
			if (profile.isMainAccountHolder) {
				return profile;
			}
		}
		profile = null;
		return profile;
	}

	/**
	 * @return current profiles list
	 */
	public List<Profile> getProfiles() {
		 // A new list each call, in unspecified order; changing it does not change this object.
		 return new ArrayList<ProfileList.Profile>(profileList.values());
	}
	
	public List<Profile> getProfilesNameSorted() {
		ArrayList<Profile> sortedProfiles = new ArrayList<ProfileList.Profile>( profileList.values() );
		// Sorts by name ignoring case, through nameComparator.
		Collections.sort(sortedProfiles, nameComparator);
		return sortedProfiles;
	}

	/**
	 * @param _id
	 *            - profile ID
	 * @return Profile object in case of profile was found or <code>null</code> otherwise
	 */
	public Profile getProfile(long _id) {

		return profileList.get(_id);
	}

	public void dump() {

		Set<Long> keys = profileList.keySet();
		for (Long id : keys) {
			Profile p = profileList.get(id);
			System.out.println("Profile: " + p.id + " " + p.name + " ");
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		Set<Long> keys = profileList.keySet();
		// Writes the count first, matching the first readInt in the Parcel constructor.
		out.writeInt( profileList.size() );
		for (Long id : keys) {
			Profile p = profileList.get(id);			
			out.writeLong(p.getID());
			out.writeString(p.name);
			// The boolean is written as 1 or 0 because the reader turns any non-zero int back into
			// true.
			out.writeInt(p.isMainAccountHolder ? 1 : 0);
			out.writeInt(p.getAttachmentStatus());
		}		
	}

	/**
	 * An inner, non-static class, so each Profile keeps a reference to the ProfileList that
	 * created it.
	 */
	public class Profile {

		public Profile(long _id, String _name, boolean _isMainAccHolder, int _attachmentStatus) {

			id = _id;
			name = _name;
			isMainAccountHolder = _isMainAccHolder;
			attachmentStatus = _attachmentStatus;
		}

		public long id;
		public String name;
		public boolean isMainAccountHolder;
		private int attachmentStatus;

		public long getID() {

			return id;
		}

		public int getAttachmentStatus() {

			return attachmentStatus;
		}
	}
	
	/**
	 * Compares names ignoring case, e.g. "alice" sorts before "Bob".
	 */
	Comparator<Profile> nameComparator = new Comparator<Profile>() {

		@Override
		public int compare(Profile lhs, Profile rhs) {
			return lhs.name.compareToIgnoreCase( rhs.name );
		}		
	};
}
