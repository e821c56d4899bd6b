/*
 * Backs an expandable host list in which each group row is a (group id, name) pair and each child
 * row is a Host, with a text filter and wake-on-LAN and detail actions on every row. Hosts arrive
 * through addHost or addHosts into a master list, and doFilter copies the matching ones into
 * filteredData and rebuilds the group list from them. All child lookups scan filteredData by group
 * id. Row icons route clicks back into onClick. Hosts waiting on wake-on-LAN are registered with
 * the connection controller, which reports back through OnWOLSuccess and OnWOLFalied. The adapter
 * can be written to a Parcel, which saves the filter, both host lists, the detail id and the
 * progress flag.
 */
package com.mivilin.ignition.android.ui.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.preference.Group;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.preference.LMIPrefs;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HostAdapter2 extends BaseExpandableListAdapter implements IWOLStatusListener, View.OnClickListener, Parcelable, ExpandableListView.OnChildClickListener {

    private static FileLogger.Logger logger = FileLogger.getLogger(HostAdapter2.class.getSimpleName());
    /**
     * Master list of every accepted host, wrapped as a synchronized list; filtering never removes
     * entries from it.
     */
    private List<Host> data;
    /**
     * Group rows in display order, as (group id, display name); doFilter rebuilds it in the order
     * groups first occur among matching hosts.
     */
    private ArrayList<Pair<Integer, String>> hostGroupList;
    private String mTextForFilter = "";
    /**
     * Subset of data matching mTextForFilter; every child position and child count is computed
     * from this list, not from data.
     */
    private List<Host> filteredData;
    private IOnHostSelectionListener selectionListener;
    /**
     * Host id whose details were last requested from a row's info icon, or DEFAULT_HOST_DETAILS_ID
     * when none.
     */
    private long actualHostDetailId = DEFAULT_HOST_DETAILS_ID;
    /**
     * Host id string whose operation buttons were last opened; getChildView uses it to restore
     * button visibility on recycled rows.
     */
    private String selectedHostID;
    private String parentFragmentTag;
    private Animation slideOutRight;
    private Animation slideInLeft;
    private LruCache<Integer, Bitmap> mBitmapCache;
    private Resources mResources = null;
    /**
     * True while details for actualHostDetailId are loading; getChildView then shows the animated
     * progress icon on that host's row.
     */
    private boolean workingDetailProgressBoolean;

    public static final int DEFAULT_HOST_DETAILS_ID = -1;

    /**
     * Group ids below GROUP_DEFAULT are status rows rather than real groups; addHostGroup swaps
     * their names for localized messages.
     */
    public static final int GROUP_DEFAULT = -1;
    public static final int GROUP_NO_COMPUTER_IN_PROFILE = -2;
    public static final int GROUP_NO_ACTIVE_PROFILE = -3;
    public static final int GROUP_ERROR_FETCH_FAILED = -4;

    /**
     * Selection kinds passed to IOnHostSelectionListener.onHostSelected; onClick sends only the
     * remote control and details kinds.
     */
    public static final int SELECTION_TYPE_NONE = 0;
    public static final int SELECTION_TYPE_HOST_LOGIN = 1;
    public static final int SELECTION_TYPE_HOST_DETAILS = 2;
    public static final int SELECTION_TYPE_HOST_FILE_MANAGE = 3;
    public static final int SELECTION_TYPE_HOST_REMOTE_CONTROLL = 4;
    public static final int SELECTION_TYPE_HOST_WOL = 5;

    public HostAdapter2(Activity context, String parentFragmentTag) {
        hostGroupList = new ArrayList<Pair<Integer, String>>();
        this.parentFragmentTag = parentFragmentTag;
        // The master list is synchronized, but filteredData and hostGroupList are plain lists
        // guarded only by the synchronized methods.
        data = Collections.synchronizedList(new ArrayList<Host>());
        filteredData = new ArrayList<Host>();
        initResources(context);
        slideOutRight = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
        slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
    }

    public static final Parcelable.Creator<HostAdapter2> CREATOR = new Parcelable.Creator<HostAdapter2>() {
        public HostAdapter2 createFromParcel(Parcel in) {
            return new HostAdapter2(in);
        }

        @Override
        public HostAdapter2[] newArray(int size) {
            return new HostAdapter2[size];
        }
    };

    /**
     * Must read fields in exactly the order writeToParcel writes them: tag, filter, data,
     * filteredData, detail id, progress byte. The animations are not loaded on this path.
     */
    private HostAdapter2(Parcel in) {
        hostGroupList = new ArrayList<Pair<Integer, String>>();
        parentFragmentTag = in.readString();
        mTextForFilter = in.readString();
        data = Collections.synchronizedList(new ArrayList<Host>());
        filteredData = new ArrayList<Host>();
        hostGroupList = new ArrayList<Pair<Integer, String>>();
        // cached List has to be Parcelable and Serializable as well!
        in.readList(data, Host.class.getClassLoader());
        in.readList(filteredData, Host.class.getClassLoader());

        // Rebuilds the group rows from the restored hosts, because the group list itself is not
        // written to the Parcel.
        for (Host h : data) {
            addHostGroup(h.groupId, h.groupName);
        }
        // The bitmap cache is built only if the application context exists here; getChildView
        // builds it later if it is still null.
        if (Controller.getInstance().getApplicationContext() != null) {
            initResources(Controller.getInstance().getApplicationContext());
        }
        actualHostDetailId = in.readLong();
        workingDetailProgressBoolean = in.readByte() == 1;
    }

    public boolean isWorkingDetailProgress() {
        return workingDetailProgressBoolean;
    }

    /**
     * Also refreshes the list, so the progress icon appears or disappears at once.
     */
    public void setWorkingDetailProgress(boolean _value) {
        this.workingDetailProgressBoolean = _value;
        this.notifyDataSetChanged();
    }

    public void setActualHostDetailId(long _id) {
        actualHostDetailId = _id;
    }

    public long getActualHostDetailId() {
        return actualHostDetailId;
    }

    public void setOnHostSelectionListener(IOnHostSelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Creates the bitmap cache only once; later calls refresh mResources but keep the existing
     * cache and its entries.
     */
    public final void initResources(Context context) {
        mResources = context.getResources();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager.getMemoryClass();

        if (mBitmapCache == null) {
            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = 1024 * 1024 * memClass / 8;
            mBitmapCache = new LruCache<Integer, Bitmap>(cacheSize) {
                @Override
                @SuppressLint("NewApi")
                protected int sizeOf(Integer key, Bitmap bitmap) {
                    int sizeof = 0;
                    // getByteCount exists only from API 12, so older releases compute the same
                    // value as row bytes times height.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        sizeof = bitmap.getRowBytes() * bitmap.getHeight();
                    } else {
                        sizeof = bitmap.getByteCount();
                    }
                    return sizeof;

                }

                // Recycles each bitmap that leaves the cache, whether it was evicted or replaced,
                // so its pixel memory is freed right away.
                @Override
                protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    if (oldValue != null) {
                        oldValue.recycle();
                    }
                }
            };
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here fixes the read order in the Parcel constructor; both must change
        // together.
        out.writeString(parentFragmentTag);
        out.writeString(mTextForFilter);
        // Lists has to be parcelable!
        out.writeList(data);
        out.writeList(filteredData);
        out.writeLong(actualHostDetailId);
        out.writeByte((byte) (workingDetailProgressBoolean ? 1 : 0));
    }

    public int describeContents() {
        return 0;
    }

    public void release(boolean finishing) {
    }

    private static class ViewHolder {
        TextView hostName;
        TextView groupName;
        ImageView icon;
        ImageView iconDetails;
        View iconRemoteControll;
    }

    private boolean isEmpty(Host host) {
        return ((host == null) || (host.hostDescription == null));
    }

    /**
     * Status ids get their display name from Controller messages, and any name passed in for them
     * is ignored. Duplicates are detected with Pair equality, which compares both id and name. The
     * same id with a different name therefore adds a second group row.
     */
    public synchronized void addHostGroup(Integer _groupId, String _groupName) {
        switch(_groupId) {
            case GROUP_DEFAULT:
                _groupName = Controller.getInstance().getRawMessage(Messages.LMSG_DEFAULT_GROUP);
                break;
            case GROUP_NO_ACTIVE_PROFILE:
                _groupName = Controller.getInstance().getRawMessage(Messages.LMSG_NO_ACTIVE_PROFILE);
                break;
            case GROUP_NO_COMPUTER_IN_PROFILE:
                _groupName = Controller.getInstance().getRawMessage(Messages.LMSG_NO_COMPUTERS_IN_PROFILE);
                break;
            case GROUP_ERROR_FETCH_FAILED:
                _groupName = Controller.getInstance().getRawMessage(Messages.LMSG_ERROR_FETCHFAILED);
                break;
            default:
                break;
        }
        final Pair<Integer, String> hostGroupEntity = new Pair<Integer, String>(_groupId, _groupName);

        if (!hostGroupList.contains(hostGroupEntity)) {
            hostGroupList.add(hostGroupEntity);
        }
    }

    /**
     * Null hosts and hosts without a description are dropped. A status id such as -3 only adds a
     * group row. Any other host is stored, possibly watched for wake-on-LAN, and the list is
     * refiltered.
     */
    public synchronized void addHost(Host host) {
        if (!isEmpty(host)) {
            if (host.groupId < GROUP_DEFAULT) {
                addHostGroup(host.groupId, host.groupName);
            } else {
                data.add(host);
                addHostToWolWatchListIfEligible(host);
                doFilter();
            }
        }
    }

    /**
     * Unlike addHost, nothing is skipped: every host, status ones included, goes into data, and
     * doFilter runs once after the whole batch.
     */
    public synchronized void addHosts(List<Host> hosts) {
        if(FileLogger.FULL_LOG_ENABLED) logger.d("addHosts size:"+hosts.size());
        data.addAll(hosts);
        for(Host h : hosts) {
            addHostToWolWatchListIfEligible(h);
            addHostGroup(h.groupId, h.groupName);
        }
        doFilter();
    }

    /**
     * Watches only hosts with a positive wake command time difference that are not yet online. The
     * adapter is passed as listener so the controller's result reaches OnWOLSuccess or
     * OnWOLFalied.
     */
    private  void addHostToWolWatchListIfEligible(Host host) {
        if (host.getWOLCommandTimeDiff() > 0 && host.hostStatus != Constants.HOST_ONLINE)
            Controller.getInstance().getConnectionController().addHostToWolWatchList(host, this);
    }

    /**
     * setWorkingDetailProgress(false) also calls notifyDataSetChanged, so the emptied lists are
     * shown after this call.
     */
    public void clearHosts() {
        if(FileLogger.FULL_LOG_ENABLED) logger.d("clearHosts");
        hostGroupList.clear();
        data.clear();
        filteredData.clear();
        setWorkingDetailProgress(false);
        setActualHostDetailId(DEFAULT_HOST_DETAILS_ID);
    }

    public void updateAllViewTypeOnElements() {
    }

    public void setHostFilter(String text) {
        mTextForFilter = text;
        if (text.length() >= 0) {
            doFilter();
        }
        Host host4Details = (Host) LMIPrefs.getInstance().getParameter("SelectedHostForDetails");
        if ((text.length() > 0) && (!filteredData.contains(host4Details))) {
        }
    }

    public void clearHostFilter() {
        mTextForFilter = "";
        doFilter();
    }

    public String getHostFilter() {
        return mTextForFilter;
    }

    /**
     * With an empty master list nothing is cleared or refreshed. Matching is a case-insensitive
     * substring test on hostDescription against the trimmed filter, and an empty filter keeps
     * every host. For example, the filter " pc " matches "Office-PC". Groups with no matching host
     * drop out of hostGroupList.
     */
    public void doFilter() {
        /**
         *  Ha az adapter egyetlen hibacsoport-bejegyzést tartalmaz
         *  (-2, -3 vagy -4 -es kategória), nincs mit szűrni.
         */
        if (data.size() != 0) {
            if (data.size() == 1) {
                Host fh = data.get(0);
                if (fh.groupId == GROUP_ERROR_FETCH_FAILED || fh.groupId == GROUP_NO_ACTIVE_PROFILE || fh.groupId == GROUP_NO_COMPUTER_IN_PROFILE) {
                    return;
                }
            }
            filteredData.clear();
            hostGroupList.clear();
            // The trimmed text is stored back, so getHostFilter returns the trimmed value after
            // this pass.
            mTextForFilter = mTextForFilter.trim();
            for (Host h : data) {
                if(mTextForFilter.length()==0 || h.hostDescription.toLowerCase().contains(mTextForFilter.toLowerCase())) {
                    filteredData.add(h);
                    addHostGroup(h.groupId, h.groupName);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search of the master list, so hosts hidden by the filter are still found. Group
     * instances are skipped, and the first match wins; null means no host has this id.
     */
    public Host getHostByID(int hostID) {
        Host result = null;
        for (Host h : this.data) {
            if (!(h instanceof Group) && h.getHostId() == hostID) {
                result = h;
                break;
            }
        }
        return result;
    }

    /**
     * Does not refresh the list; callers such as OnWOLSuccess call notifyDataSetChanged
     * themselves.
     */
    public void changeHostState(int hostID, int state) {
        Host h = getHostByID(hostID);
        if (h != null && h.hostStatus != state) {
            if(FileLogger.FULL_LOG_ENABLED) logger.i("Host state changed in HostAdapter.");
            h.setHostStatus(state);
        }
    }

    public void onClick(View v) {
        if(FileLogger.FULL_LOG_ENABLED) logger.d("OnClick(View: " + v + ") Id: " + v.getId());
        switch (v.getId()) {
            // An offline host that is ready for wake-on-LAN and not already waking gets a wake
            // command. An online host is made the selected host and connected for remote control.
            // Any other host ignores the tap.
            case R.id.icon: {
                Host host = (Host) v.getTag();
                if (host != null && host.isWOLReady() && host.hostStatus != Constants.HOST_ONLINE && !Controller.getInstance().getConnectionController().isHostInWOLProgress(host)) {
                    ViewParent p = v.getParent();
                    if (p != null && p instanceof FrameLayout) {
                        // Resets the time difference before waking; watch-list eligibility in
                        // addHostToWolWatchListIfEligible depends on this value being positive.
                        host.setWOLCommandTimeDiff(0L);
                        int wolError = Controller.getInstance().getConnectionController().wakeUpHost(host.getHostId());
                        // Zero means the wake command was accepted. The host is then watched, and
                        // its icon becomes the animated progress drawable, started through
                        // animationHandler.
                        if (wolError == 0) {
                            Controller.getInstance().getConnectionController().addHostToWolWatchList(host, this);

                            ImageView icon = (ImageView) ((FrameLayout) p).findViewById(R.id.icon);
                            icon.setImageResource(R.drawable.wake_on_lan_progress);
                            Message message = Message.obtain(animationHandler, 0, icon.getDrawable());
                            message.sendToTarget();
                        } else {
                            if(FileLogger.FULL_LOG_ENABLED) logger.e(String.format("WOL error: %d (0x%X) ", wolError, wolError));
                        }
                    }
                } else if (host != null && host.hostStatus == Constants.HOST_ONLINE) {
                    // The tag is stored as the selected host and read back, and the connection
                    // starts only if the stored host is not a Group.
                    LMIPrefs.getInstance().setSelectedHost((Host) v.getTag());
                    Host selectedHost = LMIPrefs.getInstance().getSelectedHost();
                    if (selectedHost != null && !(selectedHost instanceof Group)) {
                        Controller.getInstance().getConnectionController().connectToHost(host, Constants.LMIIGNTRACKING_TYPE_RC, true, parentFragmentTag);
                    }
                }
                break;
            }
            case R.id.icon_remotecontroll: {
                if (selectionListener != null) {
                    selectionListener.onHostSelected(SELECTION_TYPE_HOST_REMOTE_CONTROLL, (Host) v.getTag());
                }
                break;
            }
            // Toggles detail loading. Tapping a host other than the current one while nothing is
            // loading sets its id and turns progress on. Any other tap still notifies the listener
            // but resets the id to -1 and clears progress. For example, from -1, tapping host 7
            // sets id 7 with progress on, and tapping 7 again returns to -1 with progress off.
            case R.id.icon_details: {
                if (getActualHostDetailId() != ((Host) v.getTag()).getHostId() && !isWorkingDetailProgress()) {
                    setActualHostDetailId(((Host) v.getTag()).getHostId());
                    notifyDataSetChanged();
                    if (selectionListener != null) {
                        selectionListener.onHostSelected(SELECTION_TYPE_HOST_DETAILS, (Host) v.getTag());
                    }
                    setWorkingDetailProgress(true);
                } else {
                    if (selectionListener != null) {
                        selectionListener.onHostSelected(SELECTION_TYPE_HOST_DETAILS, (Host) v.getTag());
                    }
                    setActualHostDetailId(DEFAULT_HOST_DETAILS_ID);
                    setWorkingDetailProgress(false);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * The long id is narrowed with intValue to match getHostByID. The host is marked online, and
     * the refresh makes getChildView remove it from the watch list.
     */
    public void OnWOLSuccess(long hostId) {
        changeHostState(Long.valueOf(hostId).intValue(), Constants.HOST_ONLINE);
        notifyDataSetChanged();

    }

    /**
     * Only redraws, so the row leaves the in-progress icon if the controller no longer reports the
     * host as waking.
     */
    public void OnWOLFalied(long hostId) {
        notifyDataSetChanged();
    }

    /**
     * childPosition counts only hosts of this group within filteredData. For example, with
     * filteredData [A(g1), B(g2), C(g1)], group g1 child 1 is C. Null is returned when the
     * position is past the group's hosts.
     */
    @Override
    public Host getChild(int groupPosition, int childPosition) {
        int currentPos=-1;
        int groupid = getGroup(groupPosition).first;
        for(Host host : filteredData) {
            if(host.groupId == groupid && ++currentPos == childPosition) {
                return host;
            }
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getHostId();
    }

    /**
     * Tags and listeners are reset on every bind because a recycled row may have shown another
     * host. Any exception during binding is caught, so a failed bind returns the row partly
     * filled.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Host host = getChild(groupPosition, childPosition);
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = convertView;
        try {
            ViewHolder holder = null;
            if (row == null) {
                holder = new ViewHolder();
                row = inflater.inflate(R.layout.row_hostlist2, null);
                holder.hostName = (TextView) row.findViewById(R.id.lblhostname);
                holder.groupName = (TextView) row.findViewById(R.id.lblgroupname);
                holder.icon = (ImageView) row.findViewById(R.id.icon);
                holder.iconDetails = (ImageView) row.findViewById(R.id.icon_details);
                holder.iconRemoteControll = row.findViewById(R.id.icon_remotecontroll);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            holder.icon.setTag(host);
            holder.icon.setOnClickListener(this);
            holder.iconDetails.setTag(host);
            holder.iconDetails.setOnClickListener(this);
            holder.iconRemoteControll.setTag(host);
            holder.iconRemoteControll.setOnClickListener(this);

            boolean isHostInWOLProgress = false;
            try {
                // A failure to read the wake state is logged and treated as not waking, so the row
                // still renders.
                isHostInWOLProgress = Controller.getInstance().getConnectionController().isHostInWOLProgress(host);
            } catch (Exception e) {
                logger.e("Can't get the WOL state of host ! Host: " + host.hostId + " - " + host.hostDescription);
            }

            if (mBitmapCache == null) {
                initResources(parent.getContext());
            }
            // Online hosts show the normal icon, and any pending wake watch for them is dropped
            // here, which is how a successful wake ends its watch.
            if (host.hostStatus == Constants.HOST_ONLINE) {
                holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer));
                holder.hostName.setText(host.hostDescription);
                Controller.getInstance().getConnectionController().removeHostFromWolWatchList(host);
            } else {
                switch (host.hostStatus) {
                    case Constants.HOST_OFFLINE: {
                        holder.hostName.setText(host.hostDescription + " (Offline)");
                        holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_offline));
                        break;
                    }
                    case Constants.HOST_BANNED: {
                        holder.hostName.setText(host.hostDescription + " (Banned)");
                        holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_banned));
                        break;
                    }
                    case 2: {
                        holder.hostName.setText(host.hostDescription + " (Expired)");
                        holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_expired));
                        break;
                    }
                    case Constants.HOST_DELETED: {
                        holder.hostName.setText(host.hostDescription + " (Deleted)");
                        holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_deleted));
                        break;
                    }
                    default: {
                        holder.hostName.setText(host.hostDescription + " (Unknown)");
                        holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_offline));
                        break;
                    }
                }

                // If the host is Wake on Lan adn is not in progress change the Icon to wake on lan
                if (host.isWOLReady() && (!isHostInWOLProgress)) {
                    holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_offline_wake_on));
                }
            }

            // The progress drawable replaces any icon set above. Starting it is posted to
            // animationHandler instead of being started inside the bind.
            if (isHostInWOLProgress) {
                holder.icon.setImageResource(R.drawable.wake_on_lan_progress);
                Message message = Message.obtain(animationHandler, 0, holder.icon.getDrawable());
                message.sendToTarget();
            }

            // Recycled rows keep the visibility of the last host they showed, so the operation
            // buttons are set again from selectedHostID whenever one exists.
            if (selectedHostID != null) {
                View operationButtons = row.findViewById(R.id.hostoperations);
                if (operationButtons != null) {
                    if (((Host) ((ViewHolder) row.getTag()).icon.getTag()).hostId.equalsIgnoreCase(selectedHostID)) {
                        operationButtons.setVisibility(View.VISIBLE);
                    } else {
                        operationButtons.setVisibility(View.GONE);
                    }
                }
            }

            // Only the row whose host id equals actualHostDetailId shows the animated detail icon,
            // and only while progress is on.
            if (host.getHostId() == this.actualHostDetailId && isWorkingDetailProgress()) {
                holder.iconDetails.setImageResource(R.anim.host_details_progress_anim);
                Message message = Message.obtain(animationHandler, 0, holder.iconDetails.getDrawable());
                message.sendToTarget();

            } else
            {
                holder.iconDetails.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_list_button_info));
            }

        } catch (Exception e) {
        	if(FileLogger.FULL_LOG_ENABLED) logger.e("Exception caught in HostAdapter.getView()!", e);
        }

        return row;
    }

    /**
     * Counts the hosts in filteredData that carry this group's id; it must agree with the
     * positions used in getChild.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int result = 0;
        int groupid = getGroup(groupPosition).first;
        for(Host h : filteredData) {
            if(h.groupId == groupid) {
                result++;
            }
        }
        return result;
    }

    @Override
    public Pair<Integer, String> getGroup(int groupPosition) {
        return hostGroupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return hostGroupList.size();
    }

    /**
     * Returns the group's id, or -1 if the position is out of range, since the lookup exception is
     * swallowed.
     */
    @Override
    public long getGroupId(int groupPosition) {
        long r = -1;
        try {
            Pair<Integer, String> p = hostGroupList.get(groupPosition);
            if(p!=null) {
                r = p.first;
            }
        } catch (Exception e) {
        }
        return r;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder = null;
        View row = convertView;
        if (row == null) {
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.row_hostlist_group, null);
            holder.groupName = (TextView) row.findViewById(R.id.lbl_host_group_name);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // Group rows show only the name; the holder's other fields stay unset for them.
        holder.groupName.setText(hostGroupList.get(groupPosition).second);

        return row;
    }

    /**
     * Ids come from host ids for children and group ids for groups, so they stay with the same
     * item across refreshes.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Collapses the operation buttons of every other visible row with a slide-out and opens the
     * clicked row's buttons with a slide-in. The clicked host's id is remembered for recycled
     * rows. Returning false leaves the click unconsumed for the list's own handling, and any
     * exception goes to GuardianInterface.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onChildClick(ExpandableListView parent, View v, int pos, int pos2, long id) {
        try{
            if(FileLogger.FULL_LOG_ENABLED) logger.w("ItemClick() View: "+v+" Id: "+v.getId()+" "+id+" Adapter: "+parent+" Pos: "+pos+" / "+pos2);
            Host selectedHost = (Host) ((ViewHolder) v.getTag()).icon.getTag();
            // The sweep only runs when the parent view is the list_of_computers list itself; any
            // other parent changes nothing.
            ListView lview = (ListView) parent.findViewById(R.id.list_of_computers);
            if ((lview != null) && (parent == lview)) {
                for (int i = 0; i < lview.getChildCount(); i++) {
                    View childView = lview.getChildAt(i);
                    View operationButtons = childView.findViewById(R.id.hostoperations);
                    if (operationButtons != null) {
                        // From API 14 on, the button panel is drawn in a software layer while it
                        // animates.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                            operationButtons.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }
                        if (childView != v) {
                            if (operationButtons.getVisibility() != View.GONE) {
                                operationButtons.startAnimation(slideOutRight);
                                operationButtons.setVisibility(View.GONE);
                            }
                        } else {
                            operationButtons.setVisibility(View.VISIBLE);
                            operationButtons.startAnimation(slideInLeft);
                            if (selectedHost != null) {
                                selectedHostID = selectedHost.hostId;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            GuardianInterface.handleException(e);
        }
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    /**
     * Starts AnimationDrawable objects on a later pass of this handler's message loop. It ignores
     * any other payload, including null.
     */
    private Handler animationHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.obj instanceof AnimationDrawable) {
                ((AnimationDrawable) msg.obj).start();
            }
        }
    };

    /**
     * Decodes the resource only on a cache miss and stores the result under the resource id, so
     * each drawable is decoded once while it stays cached.
     */
    public Bitmap addBitmapByResourceIDToMemoryCache(int _resourceID) {
        Integer resID = Integer.valueOf(_resourceID);
        Bitmap result = mBitmapCache.get(resID);
        if (result == null) {
            result = BitmapFactory.decodeResource(mResources, resID);
            mBitmapCache.put(resID, result);
        }
        return result;
    }

    /**
     * Checks the cache first, and on a miss delegates to addBitmapByResourceIDToMemoryCache, which
     * looks up the same key again before decoding. It needs mBitmapCache and mResources to be set
     * by initResources beforehand.
     */
    public Bitmap getBitmapFromMemCache(int _resourceID) {
        Integer resID = Integer.valueOf(_resourceID);
        Bitmap result = mBitmapCache.get(resID);
        if (result == null) {
            result = addBitmapByResourceIDToMemoryCache(resID);
        }
        return result;
    }
}
