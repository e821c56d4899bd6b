/*
 * Feeds an ExpandableListView with hosts grouped by group id. Each group is an (id, name) pair in
 * hostGroupList, and each child is a Host in filteredData with a matching groupId. Hosts enter
 * data through addHost or addHosts, which register pending wake-on-LAN hosts with the connection
 * controller and call doFilter. doFilter rebuilds filteredData and hostGroupList from data by a
 * case-insensitive substring match, then redraws. Row taps either wake an offline host, connect to
 * an online one, or pass a details selection to the listener, and WOL callbacks update status and
 * redraw.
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
import android.graphics.drawable.Drawable;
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.preference.Group;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.preference.LMIPrefs;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The {@link BaseExpandableListAdapter} of the ListView which shows the list/ hierarchical
 * representation of the imported hosts.
 */
public class HostAdapterTemp extends BaseExpandableListAdapter implements IWOLStatusListener,
		View.OnClickListener, Parcelable, ExpandableListView.OnChildClickListener
{

	/**
	 * Special group ids. Any id below GROUP_DEFAULT marks a placeholder group with no real hosts,
	 * which addHost tests with a `<` comparison, and addHostGroup swaps the names of all four for
	 * localized messages.
	 */
	public static final int GROUP_DEFAULT = -1;
	public static final int GROUP_NO_COMPUTER_IN_PROFILE = -2;
	public static final int GROUP_NO_ACTIVE_PROFILE = -3;
	public static final int GROUP_ERROR_FETCH_FAILED = -4;
	/**
	 * Value of actualHostDetailId when no row's details are loading; clearHosts resets to it.
	 */
	public static final int DEFAULT_HOST_DETAILS_ID = -1;

	/** Selection type for {@link IOnHostSelectionListener}. */
	public static final int SELECTION_TYPE_NONE = 0;
	/**
	 * Codes for onHostSelected; within this adapter only SELECTION_TYPE_HOST_DETAILS is ever sent,
	 * from onClick.
	 */
	public static final int SELECTION_TYPE_HOST_LOGIN = 1;
	public static final int SELECTION_TYPE_HOST_DETAILS = 2;
	public static final int SELECTION_TYPE_HOST_FILE_MANAGE = 3;
	public static final int SELECTION_TYPE_HOST_REMOTE_CONTROLL = 4;
	public static final int SELECTION_TYPE_HOST_WOL = 5;

	/** List of computer descriptions */
	private List<Host> data;
	/**
	 * Hosts from data that match the filter, in data order; getChild, getChildrenCount and
	 * getRowCount read only this list, so a host missing here is not shown.
	 */
	private List<Host> filteredData;
	private String parentFragmentTag;
	private IOnHostSelectionListener selectionListener;
	/**
	 * Decoded bitmaps keyed by drawable resource id, sized in bytes.
	 */
	private LruCache<Integer, Bitmap> mBitmapCache;
	/**
	 * doFilter trims this in place; an empty value matches every host.
	 */
	private String mTextForFilter = "";
	private Resources mResources = null;
	/**
	 * Together with workingDetailProgressBoolean, picks the one row whose info icon shows the
	 * progress animation in getChildView.
	 */
	private long actualHostDetailId = DEFAULT_HOST_DETAILS_ID;
	private boolean workingDetailProgressBoolean;
	/**
	 * Group position equals index here. Entries are unique by Pair equality on both id and name,
	 * so one id with two names yields two groups.
	 */
	private ArrayList<Pair<Integer, String>> hostGroupList = new ArrayList<Pair<Integer, String>>();
	private static FileLogger.Logger logger = FileLogger.getLogger("HostAdapterTemp");

	/**
	 * Starts an AnimationDrawable carried in a message on this Handler's Looper thread once the
	 * current call returns; getChildView and onClick post icon drawables here rather than starting
	 * them inline.
	 */
	private Handler animationHandler = new Handler()
	{
		@Override
		public void handleMessage(Message inputMessage)
		{
			if (inputMessage.obj instanceof AnimationDrawable)
			{
				((AnimationDrawable) inputMessage.obj).start();
			}
		}
	};

	public boolean isWorkingDetailProgress()
	{
		return workingDetailProgressBoolean;
	}

	/**
	 * Redraws so the detail icon animation starts or stops at once.
	 */
	public void setWorkingDetailProgress(boolean _value)
	{
		workingDetailProgressBoolean = _value;
		notifyDataSetChanged();
	}

	/**
	 * Only stores the id; the row changes on the next notifyDataSetChanged, such as the one
	 * setWorkingDetailProgress triggers.
	 */
	public void setActualHostDetailId(long _id)
	{
		actualHostDetailId = _id;
	}

	public long getActualHostDetailId()
	{
		return actualHostDetailId;
	}

	/**
	 * Constructor of HostAdapter.
	 * 
	 * @param context
	 */
	public HostAdapterTemp(Activity context, String parentFragmentTag)
	{
		super();

		// Initialize the Data Array
		this.parentFragmentTag = parentFragmentTag;
		// data holds every accepted host; filteredData is always derived from it by doFilter.
		data = Collections.synchronizedList(new ArrayList<Host>());
		filteredData = new ArrayList<Host>();

		// Must run before any getBitmapFromMemCache call, which needs both mBitmapCache and
		// mResources.
		initResources(context);
	}

	public void setOnHostSelectionListener(IOnHostSelectionListener listener)
	{
		selectionListener = listener;
	}

	public final void initResources(Context context)
	{
		mResources = context.getResources();
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		// Memory class is in megabytes; the cache gets one eighth of it in bytes, e.g. 64 gives
		// 1024*1024*64/8 = 8,388,608 bytes, matching the byte sizes sizeOf returns.
		int memClass = am.getMemoryClass();

		// The cache is built once; later calls only refresh mResources.
		if (mBitmapCache == null)
		{
			mBitmapCache = new LruCache<Integer, Bitmap>(1024 * 1024 * memClass / 8)
			{
				@SuppressLint("NewApi")
				@Override
				protected int sizeOf(Integer key, Bitmap bitmap)
				{
					// getByteCount exists only from API 12, so older versions compute rows times
					// row bytes.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
					{
						// API 12 and below
						return bitmap.getRowBytes() * bitmap.getHeight();
					}
					else
					{
						// API 13+
						return bitmap.getByteCount();
					}
				}

				// Recycles each bitmap leaving the cache, whether evicted or replaced by put,
				// releasing its pixel data; a later lookup decodes it again.
				@Override
				protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue,
						Bitmap newValue)
				{
					super.entryRemoved(evicted, key, oldValue, newValue);
					if (oldValue != null)
					{
						oldValue.recycle();
					}
				}
			};
		}
	}

	/**
	 * Rebuilds the adapter through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<HostAdapterTemp> CREATOR = new Parcelable.Creator<HostAdapterTemp>()
	{
		public HostAdapterTemp createFromParcel(Parcel in)
		{
			return new HostAdapterTemp(in);
		}

		public HostAdapterTemp[] newArray(int size)
		{
			return new HostAdapterTemp[size];
		}
	};

	/**
	 * Write order must match the read order in the Parcel constructor. hostGroupList and the
	 * bitmap cache are not written; the constructor derives the former and rebuilds the latter.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(parentFragmentTag);
		out.writeString(mTextForFilter);
		out.writeList(data);
		out.writeList(filteredData);
		out.writeLong(actualHostDetailId);
		out.writeByte((byte) (workingDetailProgressBoolean ? 1 : 0));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	private HostAdapterTemp(Parcel in)
	{
		parentFragmentTag = in.readString();
		mTextForFilter = in.readString();

		data = Collections.synchronizedList(new ArrayList<Host>());
		filteredData = new ArrayList<Host>();

		// Groups are rebuilt from data, not filteredData, so groups of hosts filtered out are
		// listed again until the next doFilter.
		hostGroupList = new ArrayList<Pair<Integer, String>>();

		in.readList(data, Host.class.getClassLoader());
		in.readList(filteredData, Host.class.getClassLoader());

		for (Host h : data)
		{
			addHostGroup(h.groupId, h.groupName);
		}

		// Without an application context the cache is left null; getChildView builds it lazily
		// from the parent's context.
		if (Controller.getInstance().getApplicationContext() != null)
		{
			initResources(Controller.getInstance().getApplicationContext());
		}
		actualHostDetailId = in.readLong();
		workingDetailProgressBoolean = (in.readByte() == 1);

	}

	public void release()
	{

	}

	/**
	 * Null hosts and hosts without a description are skipped by addHost.
	 */
	private boolean isEmpty(Host host)
	{
		return (host == null || host.hostDescription == null);
	}

	/**
	 * Add a new group to the adapter, in case of error the computer list can hold these
	 * items as well, so we need to communicate this to the UI
	 * 
	 * @param _groupId
	 *            id of the group
	 * @param _groupName
	 *            name of the group, replaced for the special group ids
	 */

	public synchronized void addHostGroup(Integer _groupId, String _groupName)
	{
		// Special ids get a localized name from Controller, replacing the one passed; e.g. (-2,
		// "x") is stored as (-2, no-computers message). Other ids keep the given name.
		switch (_groupId)
		{
			case HostAdapterTemp.GROUP_NO_COMPUTER_IN_PROFILE:
				_groupName = Controller.getInstance().getRawMessage(Messages.LMSG_NO_COMPUTERS_IN_PROFILE);
				break;
			case HostAdapterTemp.GROUP_NO_ACTIVE_PROFILE:
				_groupName = Controller.getInstance().getRawMessage(Messages.LMSG_NO_ACTIVE_PROFILE);
				break;
			case HostAdapterTemp.GROUP_ERROR_FETCH_FAILED:
				_groupName = Controller.getInstance().getRawMessage(Messages.LMSG_ERROR_FETCHFAILED);
				break;

			case HostAdapterTemp.GROUP_DEFAULT:
				_groupName = Controller.getInstance().getRawMessage(Messages.LMSG_DEFAULT_GROUP);
				break;
		}

		Pair<Integer, String> hostGroupEntity = new Pair<Integer, String>(_groupId, _groupName);
		// Pair.equals compares id and name, so only exact duplicates are dropped.
		if (!hostGroupList.contains(hostGroupEntity))
		{
			hostGroupList.add(hostGroupEntity);
		}
	}

	/**
	 * Add a new item to the adapter.
	 * 
	 * @param _host
	 *            that will be added to the List
	 */
	public synchronized void addHost(Host _host)
	{
		// Placeholder entries only create a header with no children and are never put in data; ids
		// of -1 and above are real hosts.
		if (_host.groupId < HostAdapterTemp.GROUP_DEFAULT)
		{
			// add new non-Host item to the adapter
			addHostGroup(_host.groupId, _host.groupName);
		}
		else
		{
			// add new Host item to the adapter
			if (isEmpty(_host) == false)
			{
				// Each accepted host triggers a full doFilter, so n single adds filter n times;
				// addHosts filters once per batch.
				data.add(_host);
				// add it to WOL watchlist, in case if it wasn't
				addHostToWolWatchListIfEligible(_host);
				doFilter();
			}
		}
	}

	public synchronized void addHosts(List<Host> hosts)
	{
		if (FileLogger.FULL_LOG_ENABLED)
		{
			logger.d("addHosts size:" + hosts.size());
		}
		// Adds the hosts as given, without the isEmpty check addHost applies.
		data.addAll(hosts);
		for (Host h : hosts)
		{
			addHostToWolWatchListIfEligible(h);
			addHostGroup(h.groupId, h.groupName);
		}
		doFilter();
	}

	private void addHostToWolWatchListIfEligible(Host host)
	{
		// Eligible when a WOL command time difference is positive and the host is not online; the
		// adapter registers itself so OnWOLSuccess or OnWOLFalied reach it.
		if (host.getWOLCommandTimeDiff() > 0 && host.hostStatus != Constants.HOST_ONLINE)
		{
			Controller.getInstance().getConnectionController().addHostToWolWatchList(host, this);
		}
	}

	/**
	 * Clear all the items from the adapter.
	 */
	public void clearHosts()
	{
		if (FileLogger.FULL_LOG_ENABLED)
		{
			logger.d("clearHosts");
		}
		// setWorkingDetailProgress(false) below also notifies, so the emptied list is redrawn.
		hostGroupList.clear();
		data.clear();
		filteredData.clear();
		setWorkingDetailProgress(false);
		setActualHostDetailId(DEFAULT_HOST_DETAILS_ID);

	}

	public void updateAllViewTypeOnElements()
	{

	}

	/**
	 * Set substring for {@link Host} filtering.
	 * 
	 * @param text
	 *            Filter substring
	 */
	public void setHostFilter(String text)
	{
		// text must be non-null because its length is read; filtering runs immediately.
		mTextForFilter = text;

		// perform filtering
		if (text.length() >= 0)
		{
			doFilter();

		}

		Host host4Details = (Host) LMIPrefs.getInstance().getParameter("SelectedHostForDetails");

		if (text.length() > 0 && filteredData.contains(host4Details) == false)
		{
		}
	}

	/**
	 * Remove host filtering.
	 */
	public void clearHostFilter()
	{
		mTextForFilter = "";
		doFilter();
	}

	/**
	 * Returns with the filtered string.
	 * 
	 * @return Filter substring
	 */
	public String getHostFilter()
	{
		return mTextForFilter;
	}

	/**
	 * Filter host data for the actual substring.
	 */
	public void doFilter()
	{
		// With empty data nothing changes, so a placeholder header added by addHost stays visible.
		if (data.size() != 0)
		{
			// A single data entry with a placeholder group id leaves the lists as they are and
			// does not redraw.
			if (data.size() == 1)
			{
				Host fh = data.get(0);
				switch (fh.groupId)
				{
					case HostAdapterTemp.GROUP_ERROR_FETCH_FAILED:
					case HostAdapterTemp.GROUP_NO_ACTIVE_PROFILE:
					case HostAdapterTemp.GROUP_NO_COMPUTER_IN_PROFILE:
						return;
				}
			}

			// Groups are rebuilt in first-match order, so groups with no match disappear. E.g.
			// data A(1,"Office"), B(2,"Lab") with filter "off" gives filteredData [A] and groups
			// [(1,"Office")].
			filteredData.clear();
			hostGroupList.clear();

			mTextForFilter = mTextForFilter.trim();

			for (final Host h : data)
			{
				// Both sides are lowercased with the default locale, making the match
				// case-insensitive.
				if (mTextForFilter.length() == 0
						|| h.hostDescription.toLowerCase()
								.contains(mTextForFilter.toLowerCase()))
				{
					filteredData.add(h);
					addHostGroup(h.groupId, h.groupName);
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Linear scan of data, not filteredData, skipping Group entries; returns the first id match or
	 * null.
	 */
	public Host getHostByID(int hostID)
	{
		Host result = null;
		for (Host h : data)
		{
			if (!(h instanceof Group))
			{
				if (h.getHostId() == hostID)
				{
					result = h;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Only mutates the Host; the caller must redraw, as OnWOLSuccess does.
	 */
	public void changeHostState(int hostID, int state)
	{
		Host h = getHostByID(hostID);

		if (h != null)
		{
			if (h.hostStatus != state)
			{
				if (FileLogger.FULL_LOG_ENABLED)
				{
					logger.i("Host state changed in HostAdapter.");
				}
				h.setHostStatus(state);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (FileLogger.FULL_LOG_ENABLED) logger.d("OnClick(View: " + v + ") Id: " + v.getId());

		switch (v.getId())
		{
			// A WOL-ready host that is not online and not already waking gets a wake request; an
			// online host is connected for remote control; any other state does nothing.
			case R.id.layoutHLHostInner:
				Host host = (Host) v.getTag();
				if (host != null
						&& host.isWOLReady()
						&& host.hostStatus != Constants.HOST_ONLINE
						&& !Controller.getInstance().getConnectionController()
								.isHostInWOLProgress(host))
				{
					ViewParent p = v.getParent();
					// The request is sent only when the tapped view sits in a FrameLayout, where
					// the status icon is looked up; the command time difference is reset to 0
					// first.
					if (p != null && p instanceof FrameLayout)
					{
						host.setWOLCommandTimeDiff(0L);
						int lmiignerror = Controller.getInstance().getConnectionController()
								.wakeUpHost(host.getHostId());
						// 0 means the wake request was accepted, so the host is watched and shows
						// the animated progress icon; other codes are logged as decimal and hex.
						if (lmiignerror == 0)
						{
							Controller.getInstance().getConnectionController()
									.addHostToWolWatchList(host, this);
							ImageView icon = (ImageView) ((FrameLayout) p).findViewById(R.id.icon);
							icon.setImageResource(R.drawable.wake_on_lan_progress);

							Message message = Message.obtain(animationHandler, 0, icon.getDrawable());
							message.sendToTarget();
						}
						else
						{
							if (FileLogger.FULL_LOG_ENABLED)
								logger.e(String.format("WOL error: %d (0x%X) ",
										lmiignerror, lmiignerror));
						}
					}
				}
				else if (host != null && host.hostStatus == Constants.HOST_ONLINE)
				{
					// The host is stored as selected and read back; the connection starts only if
					// what prefs returns is non-null and not a Group.
					LMIPrefs.getInstance().setSelectedHost((Host) v.getTag());

					Host selectedHost = LMIPrefs.getInstance().getSelectedHost();
					if (selectedHost != null && !(selectedHost instanceof Group))
					{
						Controller.getInstance().getConnectionController()
								.connectToHost(host, Constants.LMIIGNTRACKING_TYPE_RC, true, parentFragmentTag);
					}
				}
				break;
			// These three views all carry the row's host as tag, set in getChildView, and report a
			// details selection.
			case R.id.detailicon: // Details
			case R.id.detailDummyPanelTop:
			case R.id.detailDummyPanelBottom:
				if (selectionListener != null)
				{
					selectionListener.onHostSelected(SELECTION_TYPE_HOST_DETAILS, (Host) v.getTag());
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void OnWOLSuccess(long hostId)
	{
		// Marks the host online and redraws; getChildView then takes it off the WOL watch list
		// when drawing it online.
		changeHostState((int) hostId, Constants.HOST_ONLINE);
		notifyDataSetChanged();
	}

	@Override
	public void OnWOLFalied(long hostId)
	{
		// Status is left unchanged; the redraw shows the icon for whatever isHostInWOLProgress now
		// returns.
		notifyDataSetChanged();
	}

	/**
	 * Child positions count only filteredData hosts of that group id; for [A(g1), B(g2), C(g1)],
	 * child 1 of g1 is C. A position past the count gives null.
	 */
	@Override
	public Host getChild(int groupPosition, int childPosition)
	{
		int currentPos = -1;
		int groupid = getGroup(groupPosition).first;
		Host returnHost = null;

		for (Host h : filteredData)
		{
			if (h.groupId == groupid)
			{
				currentPos++;

				if (currentPos == childPosition)
				{
					returnHost = h;
					break;
				}
			}
		}

		return returnHost;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return getChild(groupPosition, childPosition).getHostId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		Host host = getChild(groupPosition, childPosition);
		Context context = parent.getContext();
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Any exception is logged only when full logging is enabled, and the view is returned as
		// far as it was bound.
		try
		{
			if (convertView == null)
			{
				holder = new ViewHolder();

				convertView = layoutInflater.inflate(R.layout.row_hostlist_temp, null);

				holder.hostName = (TextView) convertView.findViewById(R.id.lblhostname);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.iconDetails = (ImageView) convertView.findViewById(R.id.detailicon);
				holder.detailDummyPanelTop = (ImageView) convertView
						.findViewById(R.id.detailDummyPanelTop);
				holder.detailDummyPanelBottom = (ImageView) convertView
						.findViewById(R.id.detailDummyPanelBottom);
				holder.layoutHostInner = (FrameLayout) convertView
						.findViewById(R.id.layoutHLHostInner);
				holder.computerIconDummyPanelTop = (ImageView) convertView
						.findViewById(R.id.computerIconDummyPanelTop);
				holder.computerIconDummyPanelBottom = (ImageView) convertView
						.findViewById(R.id.computerIconDummyPanelBottom);

				convertView.setTag(holder);

			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Refreshed from the parent each call; getBitmapFromMemCache decodes with it on cache
			// misses.
			mResources = parent.getResources();

			// Background follows position: single, top, bottom or center. Each drawable is loaded
			// once per holder, so recycled views reuse it.
			if (childPosition == 0)
			{
				// top or only element
				if (isLastChild)
				{
					// only element
					if (holder.rowBgSingle == null)
					{
						holder.rowBgSingle = mResources
								.getDrawable(R.drawable.computer_list_onecomputer_selector);
					}
					holder.layoutHostInner.setBackgroundDrawable(holder.rowBgSingle);
				}
				else
				{
					// top element
					if (holder.rowBgTop == null)
					{
						holder.rowBgTop = mResources
								.getDrawable(R.drawable.computer_list_top_selector);
					}
					holder.layoutHostInner.setBackgroundDrawable(holder.rowBgTop);
				}
			}
			else
			{
				// not first element
				if (isLastChild)
				{
					// last element
					if (holder.rowBgBottom == null)
					{
						holder.rowBgBottom = mResources
								.getDrawable(R.drawable.computer_list_bottom_selector);
					}
					holder.layoutHostInner.setBackgroundDrawable(holder.rowBgBottom);

				}
				else
				{
					// center element
					if (holder.rowBgCenter == null)
					{
						holder.rowBgCenter = mResources
								.getDrawable(R.drawable.computer_list_center_selector);
					}
					holder.layoutHostInner.setBackgroundDrawable(holder.rowBgCenter);
				}
			}

			// Listeners and host tags are set on every bind because a recycled view may still
			// carry a previous host. The computer icon panels have no case in onClick, so taps
			// there hit its default branch.
			holder.iconDetails.setTag(host);
			holder.iconDetails.setOnClickListener(this);
			holder.layoutHostInner.setOnClickListener(this);
			holder.layoutHostInner.setTag(host);
			holder.detailDummyPanelTop.setTag(host);
			holder.detailDummyPanelTop.setOnClickListener(this);
			holder.detailDummyPanelBottom.setTag(host);
			holder.detailDummyPanelBottom.setOnClickListener(this);
			holder.computerIconDummyPanelTop.setOnClickListener(this);
			holder.computerIconDummyPanelTop.setTag(host);
			holder.computerIconDummyPanelBottom.setOnClickListener(this);
			holder.computerIconDummyPanelBottom.setTag(host);

			// get the status of WOL pending state
			boolean isHostInWOLProgress = false;
			// A failed query is logged and treated as not in progress.
			try
			{
				isHostInWOLProgress = Controller.getInstance().getConnectionController()
						.isHostInWOLProgress(host);
			}
			catch (Exception e)
			{
				logger.e("Can't get the WOL state of host ! Host: " + host.hostId + " - "
						+ host.hostDescription);
			}

			// Covers an adapter restored from a Parcel when no application context was available.
			if (mBitmapCache == null)
			{
				initResources(parent.getContext());
			}

			// icon change based on the host status
			if (host.hostStatus == Constants.HOST_ONLINE)
			{
				// Before WOL operation triggered host was offline
				// so we need to update the list.
				holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer));
				holder.hostName.setText(host.hostDescription);
				// Every draw of an online host also removes it from the WOL watch list.
				Controller.getInstance().getConnectionController()
						.removeHostFromWolWatchList(host);
			}
			else
			{
				switch (host.hostStatus)
				{
					case Constants.HOST_OFFLINE:
						holder.hostName.setText(host.hostDescription + " (Offline)");
						holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_offline));
						break;
					case 2:
						holder.hostName.setText(host.hostDescription + " (Expired)");
						holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_expired));
						break;
					case Constants.HOST_BANNED:
						holder.hostName.setText(host.hostDescription + " (Banned)");
						holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_banned));
						break;
					case Constants.HOST_DELETED:
						holder.hostName.setText(host.hostDescription + " (Deleted)");
						holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_deleted));
						break;
					default:
						holder.hostName.setText(host.hostDescription + " (Unknown)");
						holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_offline));
						break;
				}
				// we check, that all of our host is already send to WOL, or not, and show this with
				// different color images
				if (isHostInWOLProgress)
				{
					// WOL command
					holder.icon.setImageResource(R.drawable.wake_on_lan_progress);

					// The progress icon replaces the status icon set by the switch; its animation
					// starts through animationHandler.
					Message message = Message.obtain(animationHandler, 0,
							holder.icon.getDrawable());
					message.sendToTarget();
				}
				else if (host.isWOLReady() && isHostInWOLProgress == false)
				{
					// Host WOL READY
					holder.icon.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_offline_wake_on));
				}
			}
			// Only the row whose id equals actualHostDetailId shows the animated detail icon, and
			// only while the progress flag is set.
			if (host.getHostId() == actualHostDetailId && isWorkingDetailProgress())
			{
				holder.iconDetails.setImageResource(R.anim.host_details_progress_anim);
				Message message = Message
						.obtain(animationHandler, 0, holder.iconDetails.getDrawable());
				message.sendToTarget();
			}
			else
			{
				holder.iconDetails.setImageBitmap(getBitmapFromMemCache(R.drawable.normal_computer_list_button_info));
			}
		}
		catch (Exception e)
		{
			if (FileLogger.FULL_LOG_ENABLED)
			{
				logger.e("Exception caught in HostAdapter.getView()!", e);
			}
		}

		return convertView;

	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		int result = 0;
		int groupid = getGroup(groupPosition).first;

		for (Host h : filteredData)
		{
			if (h.groupId == groupid)
			{
				result++;
			}
		}

		return result;
	}

	/**
	 * Return the number of rows in this adapter:
	 *   + number of group-level items 
	 *   + number of all elements on the sub-levels
	 * @return (int) Number of rows
	 */
	public int getRowCount()
	{
		// Total rows are groups plus their children; two groups with 3 and 1 matching hosts give 4
		// + 2 = 6.
		int gc = hostGroupList.size();
		int result = 0;
		int groupid = -1;
		
		for (int i = 0; i < gc; i++) 
		{
			groupid = getGroup(i).first;
			for (Host h : filteredData)
			{
				if (h.groupId == groupid)
				{
					result++;
				}
			}
		}
		
		result += gc;
		
		return result;
	}
	
	
	@Override
	public Pair<Integer, String> getGroup(int groupPosition)
	{
		// Throws for a position outside hostGroupList, unlike getGroupId.
		return hostGroupList.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return hostGroupList.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// An out-of-range position is swallowed and yields -1, the same value as GROUP_DEFAULT.
		long r = -1;

		try
		{
			Pair<Integer, String> p = hostGroupList.get(groupPosition);
			if (p != null)
			{
				r = p.first;
			}
		}
		catch (Exception ex)
		{

		}
		return r;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent)
	{
		ViewHolder holder = null;
		Context context = parent.getContext();
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null)
		{
			holder = new ViewHolder();

			convertView = layoutInflater.inflate(R.layout.row_hostlist_group_temp, null);

			holder.groupName = (TextView) convertView.findViewById(R.id.lbl_host_group_name);
			holder.layoutGroup = (RelativeLayout) convertView.findViewById(R.id.layoutHLGroup);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Headers are made non-clickable and non-focusable so taps on them do not act as row
		// selections.
		holder.layoutGroup.setVisibility(View.VISIBLE);
		holder.groupName.setText(hostGroupList.get(groupPosition).second);

		holder.layoutGroup.setOnClickListener(null);
		holder.layoutGroup.setClickable(false);
		holder.layoutGroup.setFocusable(false);
		holder.layoutGroup.setFocusable(false);

		convertView.setClickable(false);
		convertView.setFocusable(false);
		convertView.setFocusable(false);

		return convertView;
	}

	@Override
	public boolean hasStableIds()
	{
		// Child ids are host ids and group ids are group ids, both independent of position.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id)
	{
		// Returning false leaves the list's default child-click handling in place; row actions
		// come from the onClick listeners bound in getChildView.
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition)
	{
		super.onGroupCollapsed(groupPosition);
	}

	/**
	 * Shared by group and child rows; each layout fills only its own fields, and rowBg drawables
	 * are cached per recycled view.
	 */
	private static class ViewHolder
	{
		RelativeLayout layoutGroup;
		FrameLayout layoutHostInner;
		TextView groupName;
		ImageView icon;
		ImageView iconDetails;
		TextView hostName;
		ImageView detailDummyPanelTop;
		ImageView detailDummyPanelBottom;
		ImageView computerIconDummyPanelTop;
		ImageView computerIconDummyPanelBottom;
		Drawable rowBgSingle;
		Drawable rowBgTop;
		Drawable rowBgBottom;
		Drawable rowBgCenter;
	}

	/**
	 * Decodes on a miss and stores the result; the put may evict, and so recycle, other bitmaps.
	 */
	public Bitmap addBitmapByResourceIDToMemoryCache(int _resourceID)
	{
		Integer resID = Integer.valueOf(_resourceID);
		Bitmap result = mBitmapCache.get(resID);
		if (result == null)
		{
			result = BitmapFactory.decodeResource(mResources, resID);
			mBitmapCache.put(resID, result);
		}
		return result;
	}

	public Bitmap getBitmapFromMemCache(int _resourceID)
	{
		// On a miss it delegates, which reads the cache again before decoding.
		Bitmap result = mBitmapCache.get(_resourceID);
		if (result == null)
		{

			result = addBitmapByResourceIDToMemoryCache(_resourceID);
		}
		return result;
	}
}
