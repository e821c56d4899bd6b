/*
 * Holds what one pager tab needs (fragment class name, argument Bundle, layer ID and last fragment
 * tag) and carries it through a Parcel. The package-private constructor settles the layer ID and
 * copies it into the args Bundle under KEY_FRAGMENT_LAYER_ID, so the created fragment can read it
 * back.
 */
package com.mivilin.ignition.android.ui.adapter;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * CustomFragmentPagerAdapterFragmentInfo is a simple class to store the information required for a single tab in the
 * CustomFragmentPagerAdapter. Used for managing layers in the tabs.
 */
public class CustomFragmentPagerAdapterFragmentInfo implements Parcelable {
    public static final String KEY_FRAGMENT_LAYER_ID = "FragmentLayerID";

    String fragmentClass;
    Bundle args;
    long   fragmentLayerID;

    String fragmentTag;

    CustomFragmentPagerAdapterFragmentInfo(final String                aClass,
                                           final Bundle                bundle,
                                           final long                  layerID) {
        // A layerID of 0 means none was given, so a new one is taken from System.nanoTime(); any
        // other value, such as 42, is kept.
        final long fID;
        if (layerID == 0) {
            fID = System.nanoTime();
        } else {
            fID = layerID;
        }

        final Bundle b;
        // A null bundle is replaced by an empty one so the layer ID always has a place in args.
        if (bundle == null) {
            b = new Bundle();
        } else {
            b = bundle;
        }
        // When a bundle is passed in, this writes into the caller's Bundle object itself.
        b.putLong(KEY_FRAGMENT_LAYER_ID, fID);

        fragmentClass   = aClass;
        fragmentTag     = "";
        args            = b;
        fragmentLayerID = fID;
    }

    public void setLastFragmentTag(final String tag) {
        fragmentTag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order (string, Bundle, long, string) must match the reads in the Parcel
        // constructor, or later fields are misread.
        dest.writeString(fragmentClass);
        dest.writeBundle(args);
        dest.writeLong(fragmentLayerID);
        dest.writeString(fragmentTag);
    }

    public static final Parcelable.Creator<CustomFragmentPagerAdapterFragmentInfo> CREATOR =
            new Parcelable.Creator<CustomFragmentPagerAdapterFragmentInfo>() {
                public CustomFragmentPagerAdapterFragmentInfo createFromParcel(final Parcel in) {
                    return new CustomFragmentPagerAdapterFragmentInfo(in);
                }

                public CustomFragmentPagerAdapterFragmentInfo[] newArray(final int size) {
                    return new CustomFragmentPagerAdapterFragmentInfo[size];
                }
            };

    public CustomFragmentPagerAdapterFragmentInfo(final Parcel source) {
        fragmentClass   = source.readString();
        args            = source.readBundle();
        fragmentLayerID = source.readLong();
        fragmentTag     = source.readString();
    }
}
