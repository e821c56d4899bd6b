package com.mivilin.ignition.android.ui.adapter;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilin.ignition.android.preference.DomainOption;
import com.mivilin.ignitioneu.android.R;

import java.util.List;
import java.util.Vector;

/**
 * This adapter handles a list of domain options shown in a spinner
 *
 */
public class DomainAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener, Parcelable {
    private Vector<DomainOption> domainOptions;
    /**
     * -1 means no option is selected. isAnythingSelected() and clear() rely on this value.
     */
    private int                  mSelectedDomainIndex;

    public DomainAdapter() {
        domainOptions = new Vector<DomainOption>();
        mSelectedDomainIndex = -1;
    }

    /**
     * Creates a DomainAdapter from Parcel data. Called by the CREATOR.
     */
    private DomainAdapter (final Parcel in) {
        // Fields are read in the same order writeToParcel() writes them: the selected index first,
        // then the list.
        mSelectedDomainIndex = in.readInt();
        domainOptions = new Vector<DomainOption>();
        in.readList(domainOptions, DomainOption.class.getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // serialize this class so we can save and restore later

        out.writeInt   (mSelectedDomainIndex);
        // This order must stay in step with the Parcel constructor.
        out.writeList  (domainOptions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Sets the index of the selected domain option in the list
     * @param index
     */
    public void setSelectedDomainIndex(final int index) {
        mSelectedDomainIndex = index;
    }

    /**
     * Returns an integer value of the selected domain position
     */
    public int getSelectedDomainIndex() {
        return mSelectedDomainIndex;
    }

    /**
     * Indicates whether a domain option is selected in the list
     * @return True if anything is selected, False otherwise
     */
    public boolean isAnythingSelected() {
        return (mSelectedDomainIndex != -1);
    }

    /**
     * Adds one single domain to the list (does NOT clear the existing list, but appends the new domain)
     * @param domainOption
     */
    public void addElement(final DomainOption domainOption) {
        // Appends only. The selected index is not changed.
        domainOptions.add(domainOption);
    }

    /**
     * Replaces the list with a copy of the given domain options, if not null
     * @param domainOptions
     */
    public void addElements(final List<DomainOption> domainOptions) {
        // A null list leaves the current options untouched. Either way the selected index is kept,
        // so it can point past the end of a shorter list.
        if (domainOptions != null) {
            this.domainOptions = new Vector<DomainOption>(domainOptions);
        }
    }

    /**
     * Clears the domain list
     */
    public final void clear() {
        domainOptions.clear();
        // The index is reset with the list so that isAnythingSelected() cannot report a selection
        // in an empty list.
        mSelectedDomainIndex = -1;
    }

    /**
     * Returns the number of options this adapter currently contains.
     *
     * @return The number of options this adapter currently contains.
     */
    public int getCount() {
        return domainOptions.size();
    }

    /**
     * Returns the specified domain option from the adapter
     *
     * @param position The position of the domain option in the list
     * @return the DomainOption instance indexed at position
     */
    public DomainOption getItem(final int position) {
        // Positions outside the list, including -1, give null instead of throwing. getItemValue()
        // relies on this to show its placeholder.
        if (!isPositionWithinBounds(position)) {
            return null;
        }

        return domainOptions.elementAt(position);
    }

    /**
     * Returns the item ID
     * @param position The position of the option in the list provided by the adapter
     * @return The method returns the position of the item in the adapter, or -1 if out of bounds
     */
    public long getItemId(final int position) {
        if (!isPositionWithinBounds(position)) {
            return -1;
        }

        return position;
    }

    /**
     * Returns the value string of a DomainOption
     * @param position The position of the DomainOption
     * @return The value string of a DomainOption in an index position
     */
    public String getItemValue(final int position) {
        final DomainOption item = getItem(position);
        // For example, with three options, position 3 or -1 shows "Select domain".
        return (item == null) ? "Select domain" : item.getValue();
    }

    /**
     * Gets the position of the default domain option within the domainOptions list.
     *
     * @return the position of the default domain option within the domainOptions list if it is
     *         available. Otherwise returns -1.
     */
    public int getDefaultDomainID() {
        // Only the first option marked as default is found. With none marked, the result is -1.
        for (int i = 0; i < domainOptions.size(); i++) {
            final DomainOption domainOption = domainOptions.elementAt(i);

            if (domainOption.isDefault()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets a View that displays the value string of a DomainOption whose position in the list is
     * used by the id parameter in a selected text field appearance
     * @param id The id is the position if the item inside the list
     * @return A read-only View that displays the value string of a spinner entry
     */
    public View getView(final int id, View view, final ViewGroup group) {
        final LayoutInflater inflater = LayoutInflater.from(group.getContext());

        if (view == null) {
            // A recycled view is reused as it is. A new row is only inflated when none is
            // supplied.
            view = inflater.inflate(R.layout.row_spinner, null);
        }

        final TextView tv = (TextView) view.findViewById(R.id.spinnerRowText);

        // setPadding() takes pixels, so this padding does not scale with screen density.
        tv.setPadding(10, 10, 10, 10);
        tv.setTextColor(view.getResources().getColor(R.color.solid_black));

        final String value = getItemValue(id);
        tv.setText(value);
        return view;
    }

    /**
     * Gets a dropdown view of the spinner entry
     * @param id The row id is the position if the item inside the list
     * @return A drop-down view providing the value of the entry (marked with an arrow if selected)
     */
    @Override
    public View getDropDownView(final int id, View view, final ViewGroup group) {
        final LayoutInflater inflater = LayoutInflater.from(group.getContext());

        if (view == null) {
            view = inflater.inflate(R.layout.row_spinner, null);
        }

        final TextView tv = (TextView) view.findViewById(R.id.spinnerRowText);
        final ImageView rowSelectionMarker = (ImageView) view.findViewById(R.id.spinnerArrow);

        // With no selection (-1), no row shows the marker.
        if (id == mSelectedDomainIndex) {
            rowSelectionMarker.setVisibility(View.VISIBLE);
        } else {
            rowSelectionMarker.setVisibility(View.INVISIBLE);
        }

        final String value = getItemValue(id);

        tv.setText(value);
        return view;
    }

    /**
     * Indicates whether the specified position is within the bounds of the domain options
     * @param position The index position inside the list (Android spinner related)
     * @return True if position is less than count and not negative.
     */
    private boolean isPositionWithinBounds(final int position) {
        return (position < domainOptions.size() && position >= 0);
    }

    /**
     * Returns the index of the domain option, searching for the name
     * @param domainName The name of a domain we need the position for
     * @return Returns the position of the domain using the name of it, or -1 if not found.
     */
    public int getPositionByName(final String domainName) {
        final int count = domainOptions.size();
        for (int i = 0; i < count; i++) {
            final DomainOption dopt = domainOptions.elementAt(i);
            // The match is exact and case-sensitive, and the first match wins.
            if (dopt.getName().equals(domainName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the domain option, searching for the value
     * @param domainOptionValue The value of a domain we need the position for
     * @return Returns the position of the domain using the value of it, or -1 if not found.
     */
    public int getPositionByValue(final String domainOptionValue) {
        final int count = domainOptions.size();
        for (int i = 0; i < count; i++) {
            final DomainOption dopt = domainOptions.elementAt(i);
            if (dopt.getValue().equals(domainOptionValue)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The selection only follows the spinner if this adapter is registered as its
        // OnItemSelectedListener. onNothingSelected() keeps the previous index.
        mSelectedDomainIndex = position;
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) { /* nothing to do */ }

    public static final Parcelable.Creator<DomainAdapter> CREATOR =
            new Parcelable.Creator<DomainAdapter>() {
                public DomainAdapter createFromParcel(final Parcel in) {
                    return new DomainAdapter(in);
                }

                public DomainAdapter[] newArray(final int size) {
                    return new DomainAdapter[size];
                }
            };
}
