package com.mivilin.ignition.android.rc.net;

import java.util.ArrayList;

// WARNING: Not thread safe, resolutions must be added only once by one single thread!
public class ResolutionContainer extends ArrayList<Resolution> {
    private static final long serialVersionUID = 1L;

    private Resolution defaultResolution;

    /**
     * Creates a new ResolutionContainer with the given initial capacity.
     * Also enters the default resolution for the remote host.
     */
    public ResolutionContainer(int capacity, int remoteWidth, int remoteHeight) {
        super(capacity);
        defaultResolution = new Resolution(remoteWidth, remoteHeight);
        // Goes through the sorted add() below, so the default keeps its ordered place as more
        // resolutions are added.
        add(defaultResolution);
    }

    /**
     * Inserts the resolution in sorted order; duplicates are not added.
     */
    @Override
    public boolean add(Resolution e) {
        // Inserts before the first element that compares greater; an equal element means no insert
        // and false. Example: with a < b < c, adding b to [a, c] puts it at index 1.
        boolean ret = false;
        int location = 0;
        for (int i = 0; i < this.size(); i++) {
            int comp = this.get(i).compareTo(e);
            if (comp < 0) {
                // not yet the right place
                location++;
                continue;
            } else if (comp == 0) {
                // we already have this element
                location = -1;
            }
            //comp > 0 this is the place
            break;
        }

        if (location >= 0) {
            add(location, e);
            ret = true;
        }

        return ret;
    }

    /**
     * Returns the position of the default resolution in the ResolutionContainer.
     */
    public int getDefaultResIndex() {
        // The index shifts as smaller resolutions are inserted ahead of the default.
        return indexOf(defaultResolution);
    }

    public String[] getStringArray() {
        String[] ret = null;
        int size = size();
        // Returns null, not an empty array, when the list is empty.
        if (size > 0) {
            ret = new String[size];
            for (int location = 0; location < size; location++) {
                ret[location] = get(location).toString();
            }
        }
        return ret;
    }
}
