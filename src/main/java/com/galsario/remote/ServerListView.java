/*
 * Shows saved servers from a content provider alongside servers found live on the LAN and over the
 * WAN, marking each one online or offline. `dbList` holds the provider rows, and `listItem` backs
 * the adapter; `repaintListView` sorts `listItem` and redraws it. A worker thread pulls discovery
 * reports from native code and posts them to the UI thread. There `getServerFromLan` (work type 1,
 * id -1) or `getServerFromWan` (work type 2, id -2) passes each report to `on_update` or
 * `off_update`, which update matching rows or add and remove temporary ones. `doHandshake` probes
 * the saved addresses in an `AsyncTask` whose results arrive as work type 0, and a `Timer` sends a
 * UPnP probe every 60 seconds.
 */
package com.galsario.remote;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.provider.Remote;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.ServerComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ServerListView extends ListView
{
	private static final String TAG = "IRISMain";
	private static final boolean DEBUG = false;

	/**
	 * Saved rows as loaded from the provider. The handshake task and the timer thread read it too,
	 * so each scan locks on it.
	 */
	private Vector<ServerBean> dbList;
	/**
	 * The same `Vector` is handed to the adapter, so any change here appears once
	 * `repaintListView` runs.
	 */
	private Vector<ServerBean> listItem;
	/**
	 * Latest online WAN report per Jid, taken from the shared cache; `refresh_wan_list` replays it
	 * into the list.
	 */
	private Hashtable<String, ServerBean> wanServerMap;
	private ServerListAdapter mListAdapter;
	private ListViewListener mListener;
	private AsyncTask<Void, Void, ServerBean[]> handshakeAsyncTask;
	private GetServerItemThread mGetServerItemThread = null;
	/**
	 * Until `startGetJingleInfoThread` sets this, WAN reports are only recorded in `wanServerMap`
	 * and not merged into the list.
	 */
	private boolean bJingleThreadRun = false;
	/**
	 * Built on the thread that constructs the view, so the worker's posted runnables run there.
	 */
	private Handler mHandler = new Handler();
	private final Timer timer = new Timer();

	class HandshakeAsyncTask extends AsyncTask<Void, Void, ServerBean[]>
	{
		List<ServerBean> handshakePool = null;
		ServerBean[] handshakeSucceedArray = null;
		List<ServerBean> domainResPool = null;
	
		/**
		 * Runs on the UI thread. Rows with save type 0 first take the address resolved for their
		 * clone with the same id. Online and offline marking happens only when the native call
		 * returned an array.
		 */
		private void handshakePost()
		{
			synchronized(dbList)
			{
				for(ServerBean server: dbList)
				{
					if(server.getMacSaveType() == 0)
					{
						for(ServerBean domain: domainResPool)
						{
							if(server.getId() == domain.getId())
							{
								server.setMacIP(domain.getMacIP());
								break;	
							}
						}
					}
				}				
			}
			if(handshakeSucceedArray != null)
			{
				for(ServerBean server: handshakePool)
				{
					boolean bMatched = false;
					for(ServerBean res: handshakeSucceedArray)
					{
						// A result matches a pool entry on same uid and same IP, or on IP and port
						// when the entry has no uid yet, or on uid alone when the entry has a
						// nonzero save type.
						boolean bSameUidAndIp = is_same_uid(server,res) && is_same_ip(server,res)? true:false;
						boolean bNewSameAddress = ((server.getMacUid() == null) && is_same_ip_and_port(server,res))? true:false;
						boolean bSameUidStored = (is_same_uid(server,res) && (server.getMacSaveType() != 0))? true:false;
																	
						if(bSameUidAndIp || bNewSameAddress || bSameUidStored)
						{
							server.setMacOnline(true);
							server.setMacUid(res.getMacUid());
							server.setMacWorkType(0);
							server.setMacHWAddr(res.getMacHWAddr());
							server.setMacNetDevType(res.getMacNetDevType());
							on_update(server);
							bMatched = true;
							break;
						}
					}
					// An entry that is already online with work type 2 keeps its WAN state. Every
					// other unmatched entry is reported offline.
					if(!bMatched && (!server.getMacOnline()|| (2 != server.getMacWorkType())))
					{
						server.setMacOnline(false);
						server.setMacWorkType(0);
						off_update(server);
					}					
				}
			}
			// Cleared so that a later post cannot apply an old result.
			handshakeSucceedArray = null;
		}
		
		@Override
		protected ServerBean[] doInBackground(Void... params) 
		{
			handshakePool = new ArrayList<ServerBean>();
			domainResPool = new ArrayList<ServerBean>();

			handshakeSucceedArray = null;
						
			synchronized(dbList)
			{
				for(ServerBean server: dbList)
				{
					// The background step works on clones, so `updateMacIP` never changes the
					// `dbList` objects the UI is reading.
					domainResPool.add((ServerBean) server.clone());
				}
			}
			
			for(ServerBean server: domainResPool)
			{
				server.updateMacIP();
				if(!"0.0.0.0".equals(server.getMacIP()))
				{
					handshakePool.add(server);
				}
			}
			if(handshakePool.size() > 0)
			{
				// A null result makes `handshakePost` skip the online and offline marking.
				handshakeSucceedArray = JNILib.nativeHandshakeServer(handshakePool.toArray(new ServerBean[handshakePool.size()]),
						4);				
			}
			return handshakeSucceedArray;
		}
		
		@Override
		protected void onPostExecute(ServerBean[] result) 
		{
			// A task replaced by a newer `doHandshake` does not apply its stale results.
			if(!isCancelled())
			{
				handshakePost();
			}
		}
	}
	
	public interface ListViewListener
	{
		void doHandshakeBeforeConnect(ServerBean item);
	}
		
	// This is a work thread which will listen the Jingle Item
	private class GetServerItemThread extends Thread
	{
		/**
		 * Volatile so that `close`, called from another thread, is seen by the loop.
		 */
		volatile boolean mIsHalt = false;
		
		/**
		 * The flag is checked only between native calls, so `join` waits until the current
		 * `nativeGetServerItem` returns.
		 */
		public void close()
		{
			try
			{
				mIsHalt = true;
				join();
			}
			catch(Exception e)
			{
				Log.e(TAG, "GetServerItemThread::close " + e.toString());
			}
		}
		
		@Override
		public void run()
		{
			while(!mIsHalt)
			{
				// A new bean on each pass, because the posted runnable keeps a reference to it
				// after the loop moves on.
				final ServerBean mac = new ServerBean();
				if(!JNILib.nativeGetServerItem(mac))
				{
					break;
				}
				mHandler.post(new Runnable()
				{
					public void run()
					{
						// A report with an IP but no Jid counts as LAN. Every other report,
						// including the "CLEAN_ALL" marker, goes the WAN way.
						if(TextUtils.isEmpty(mac.getMacJid()) && !TextUtils.isEmpty(mac.getMacIP()))
						{
							getServerFromLan(mac);	
						}
						else
						{
							getServerFromWan(mac);						
						}
					}
				});
			}
		}
	}
	
	/**
	 * These comparers return false when either bean is null or either field is empty, so two blank
	 * values never match.
	 */
	private boolean is_same_uid(ServerBean server1, ServerBean server2)
	{
		boolean ret = false;
		if(null == server1 || null == server2) return ret;	
		ret = TextUtils.isEmpty(server1.getMacUid())||TextUtils.isEmpty(server2.getMacUid())? false:
			server1.getMacUid().equals(server2.getMacUid());
		
		return ret;
	}
	
	private boolean is_same_ip(ServerBean server1, ServerBean server2)
	{
		boolean ret = false;
		if(null == server1 || null == server2) return ret;		
		ret = (TextUtils.isEmpty(server1.getMacIP()))||(TextUtils.isEmpty(server2.getMacIP()))? 
				false:server1.getMacIP().equals(server2.getMacIP());
					
		return ret;
	}
	
	/**
	 * Matches only when both the IP strings and the port numbers are equal.
	 */
	private boolean is_same_ip_and_port(ServerBean server1, ServerBean server2)
	{
		boolean ret = false;
		if(null == server1 || null == server2) return ret;			
		ret = (TextUtils.isEmpty(server1.getMacIP()))||(TextUtils.isEmpty(server2.getMacIP()))? 
				false:(server1.getMacIP().equals(server2.getMacIP())) && (server1.getMacPort() == server2.getMacPort());
		
		return ret;
	}
	
	private boolean is_same_jid(ServerBean server1, ServerBean server2)
	{			
		boolean ret = false;
		if(null == server1 || null == server2) return ret;
		ret = TextUtils.isEmpty(server1.getMacJid())||TextUtils.isEmpty(server2.getMacJid())? 
				false:server1.getMacJid().equals(server2.getMacJid());
		return ret;
	}

	/**
	 * Handles an offline report. For a saved row, a work type 0 report matches on uid and IP; a
	 * matching row goes offline and loses its IP if its save type is 2. A work type 2 report turns
	 * off saved WAN rows with the same Jid. A temporary WAN row with the same Jid is removed
	 * instead.
	 */
	private void off_update(ServerBean server)
	{
		// The count is read before locking; the removal happens after the loop, outside the lock.
		int itemCount = listItem.size();
		int index = -1;
		
		if(null == server) return;
		
		synchronized (listItem)
		{
			for(int i = 0; i < itemCount; i++)
			{				
				ServerBean targetServer = listItem.get(i);
				if(!targetServer.getMacOnline()) continue;
				
				if((targetServer.getId() >= 0))
				{
					if(0 == server.getMacWorkType())
					{
						if(TextUtils.isEmpty(server.getMacUid())) 
						{
							// A report without a uid cannot match any row, so the scan ends.
							break;
						}
						if(!TextUtils.isEmpty(targetServer.getMacUid()) && is_same_uid(server,targetServer) && is_same_ip(server,targetServer))
						{
							targetServer.setMacOnline(false);
							
							if (2 == targetServer.getMacSaveType())
							{
								targetServer.setMacIP("0.0.0.0");
							}
						}						
					}
					else if(2 == server.getMacWorkType())
					{
						if (TextUtils.isEmpty(server.getMacJid())) break;
						
						if(!TextUtils.isEmpty(targetServer.getMacJid()))
						{
							switch(targetServer.getMacWorkType())
							{
								case 2:
								{
									if(is_same_jid(server,targetServer)) targetServer.setMacOnline(false);
									break;
								}
								default:
								{
									break;
								}
							}
						}
					}
				}
				else 
				{
					if(TextUtils.isEmpty(server.getMacJid()))
					{
						break;
					}
					if(!TextUtils.isEmpty(targetServer.getMacJid()))
					{
						int workType = targetServer.getMacWorkType();

						switch(workType)
						{
							case 2:
							{					
								if(2 == server.getMacWorkType())
								{
									boolean bSameJid = is_same_jid(server,targetServer);
									if(bSameJid)
									{
										index = listItem.indexOf(targetServer);
									}									
								}
								break;
							}
							default:
							{
								break;
							}
						}
						// Stops at the first temporary row found for removal.
						if(index >= 0)
						{
							break;
						}
					}
				}
			}
		}
		
		if(index >= 0)
		{
			listItem.remove(index);
		}
		repaintListView();
	}

	// Try to update mac
	private void try_update_mac(ServerBean targetServer,ServerBean server)
	{
		// try to update mac address info in database
		boolean bUpdate = (server.getMacNetDevType() == 0)?true:false;		
		// The `do`/`while(false)` acts as a block that can be left early. The database is written
		// only when the report's net device type is 0, the row's type is 0, 9999, or 1 with the
		// same IP, and the hardware address strings differ.
		do
		{
			if(!bUpdate) break;
						
			bUpdate = ((targetServer.getMacNetDevType() == 0) || (targetServer.getMacNetDevType() == 9999) || ((targetServer.getMacNetDevType() == 1)&& is_same_ip(targetServer,server)))? true:false;
			
			if(!bUpdate) break;
			
			bUpdate = (targetServer.getMacHWAddrString().equals(server.getMacHWAddrString())? false:true);
		}while(false);
		if(bUpdate)
		{
			targetServer.setMacNetDevType(server.getMacNetDevType());
			targetServer.setMacHWAddr(server.getMacHWAddr());
			updateRecordToDB(targetServer);
		}
	}

	/**
	 * Updates the provider row that has this server's id with the values from `getCV()`.
	 */
	private void updateRecordToDB(ServerBean server)
	{
		Uri uri = ContentUris.withAppendedId(Remote.Servers.CONTENT_URI, server.getId());
		getContext().getContentResolver().update(uri, server.getCV(), null, null);
	}
	
	/**
	 * Merges an online report into `listItem`. Saved rows without a uid match on IP for report
	 * types 0 and 1, then take the uid and go online. Saved rows with the same uid go online or
	 * refresh their address. Temporary rows with the same uid are replaced or refreshed.
	 */
	private void on_update(ServerBean server)
	{
		// Reading the count before the scan means a report added at the end is not matched again
		// in this call.
		int itemCount = listItem.size();
		boolean bNoMatch = true;
		boolean bMatch = false;
		synchronized(listItem)
			{
			for(int i = 0; i < itemCount; i++)
			{				
				ServerBean targetServer = listItem.get(i);
				if((targetServer.getId() >= 0))
				{
					if(TextUtils.isEmpty(targetServer.getMacUid()))
					{			
						bMatch = false;
						
						switch(server.getMacWorkType())
						{
							case 0:
							case 1:
							{
								bMatch = is_same_ip(server,targetServer);			
								break;
							}
							default:
							{
								break;
							}
						}
	
						if(!bMatch)
						{
							continue;
						}
				
						bNoMatch = false;
							
						try_update_mac(targetServer,server);
			
						targetServer.setMacOnline(true);
						targetServer.setMacUid(server.getMacUid());
						targetServer.setMacWorkType(0);
					}
					else if(is_same_uid(server,targetServer))
					{
						try_update_mac(targetServer,server);
																
						do
						{
							// A row with save type 0 goes online only from a work type 0 report
							// that comes from the same IP.
							boolean bAb = (0 == targetServer.getMacSaveType());
							if(bAb)
							{
								bAb = is_same_ip(server,targetServer) && (0 == server.getMacWorkType());
								if(!bAb) 
								{
									break;
								}
								targetServer.setMacOnline(true);
								targetServer.setMacWorkType(server.getMacWorkType());
								bNoMatch = false;
								break;
							}
							
							bNoMatch = false;
							boolean bTakeAddress = false;
							if(!targetServer.getMacOnline())
							{
								targetServer.setMacOnline(true);
								targetServer.setMacWorkType(server.getMacWorkType());
								bTakeAddress = true;
							}
							else
							{
								// A lower work type wins. For example, a row online through WAN
								// (2) that gets a LAN report (1) switches to 1 and takes the IP; a
								// row at 1 that gets a WAN report stays at 1 and keeps its
								// address.
								if(server.getMacWorkType() < targetServer.getMacWorkType())
								{
									targetServer.setMacWorkType(server.getMacWorkType());
									bTakeAddress = true;
								}
								// A row still at work type 2 takes the report's address on every
								// report.
								if(2 == targetServer.getMacWorkType())
								{
									bTakeAddress = true;
								}
							}
							
							if(bTakeAddress)
							{
								switch(targetServer.getMacWorkType())
								{
									case 0:
									case 1:
									{
										targetServer.setMacIP(server.getMacIP());												
										break;
									}
									case 2:
									{
										targetServer.setMacIP(server.getMacIP());
										targetServer.setMacJid(server.getMacJid());
										targetServer.setMacUpnpIp(server.getMacUpnpIp());
										targetServer.setMacUpnpAuthPort(server.getMacUpnpAuthPort());
										targetServer.setMacUpnpVideoPort(server.getMacUpnpVideoPort());
										targetServer.setMacUpnpAudioPort(server.getMacUpnpAudioPort());
										break;
									}
									default:
									{
										break;
									}
								}
							}
						}while(false);
					}
				}	
				else
				{					
					bMatch = is_same_uid(server,targetServer);
					if(!bMatch)
					{
						continue;
					}
					bNoMatch = false;
					switch(server.getMacWorkType())
					{
						case 1:
						{
							int workType = targetServer.getMacWorkType();
							switch(workType)
							{
								case 2:
									// A LAN report replaces a temporary WAN row for the same uid
									// with a clone of the report.
									int index = listItem.indexOf(targetServer);
									listItem.set(index,(ServerBean)server.clone());
									break;
								default:
									break;
								}
							break;
						}
						case 2:
						{
							int workType = targetServer.getMacWorkType();
							switch(workType)
							{
								case 2:
									targetServer.setMacUpnpIp(server.getMacUpnpIp());
									targetServer.setMacUpnpAuthPort(server.getMacUpnpAuthPort());
									targetServer.setMacUpnpVideoPort(server.getMacUpnpVideoPort());
									targetServer.setMacUpnpAudioPort(server.getMacUpnpAudioPort());
									break;
								default:
									break;
							}
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
		// bNoMatch stays true only when no row matched, and then the report itself becomes a new row.
		if(bNoMatch)
		{
			listItem.add(server);
		}
		repaintListView();
	}

	/**
	 * Id -1 marks a temporary LAN row, and its displayed address is its IP.
	 */
	private void getServerFromLan(ServerBean server)
	{
		server.setMacOnline(true);
		server.setMacWorkType(1);		
		server.setId(-1L);
		
		server.setMacAddr(server.getMacIP());
		
		on_update(server);
	}
	
	/**
	 * Drops every temporary WAN row (id -2) and clears the WAN map. Saved rows reached through WAN
	 * stay in the list but are marked offline.
	 */
	private void clearJingleList()
	{
		wanServerMap.clear();
		
		List<ServerBean> tempList = new ArrayList<ServerBean>();
		
		synchronized (listItem)
		{
			for(ServerBean item: listItem)
			{
				if(item.getId() != -2L)
				{
					tempList.add(item);
				}
			}
		}
		
		// The kept items are the same objects as in `listItem`, so this marks the displayed rows.
		for(ServerBean item: tempList)
		{
			if((2 == item.getMacWorkType()) && (item.getId() >= 0) )
			{
				item.setMacOnline(false);
			}
		}
		
		listItem.clear();
		listItem.addAll(tempList);
		repaintListView();
	}
	
	/**
	 * Id -2 marks a temporary WAN row. The Jid "CLEAN_ALL" wipes all WAN state; otherwise the map
	 * is updated at once, and the list is updated only when `bJingleThreadRun` is set.
	 */
	private void getServerFromWan(ServerBean server)
	{
		server.setMacWorkType(2);		
		server.setId(-2L);

		server.setMacAddr("0.0.0.0");
		
		if(server.getMacJid().equals("CLEAN_ALL"))	
		{
			clearJingleList();
		}
		else if (!server.getMacOnline())
		{
			wanServerMap.remove(server.getMacJid());
			if (bJingleThreadRun) off_update(server);
		}
		else
		{
			wanServerMap.put(server.getMacJid(), server);

			if (bJingleThreadRun) on_update(server);			
		}
	}
	
	private Vector<ServerBean> getServerListFromDB()
	{
		Vector<ServerBean> db = new Vector<ServerBean>(); 
		// The view needs an `Activity` context; this cast is outside the `try`.
		Activity context = (Activity)getContext();
		ServerBean item;
		
		try
		{
			Uri uri = context.getIntent().getData();
			// Queries the activity intent's data URI, sorted by addr descending. Rows without a
			// name are skipped, and every row starts offline.
			Cursor cs = context.managedQuery(uri, Remote.Servers.PROJECTION,
	                  null, null,
	                  "addr DESC");
			
			if(cs.moveToFirst())
			{
				do
				{
					item = new ServerBean(cs);
					if(!TextUtils.isEmpty(item.getMacName()))
					{
						item.setMacOnline(false);
						db.add(item);
					}
				}while(cs.moveToNext());
			}
		}
		catch(Exception e)
		{
			// On any failure, the rows read so far are returned.
			Log.e(TAG, "ServerListView::getServerListFromDB " + e.toString());
		}
		
		return db;
	}
	
	/**
	 * Copies the entries that have a uid while holding the lock, then merges them outside it.
	 */
	private void refresh_wan_list()
	{
		List<ServerBean> query_wan_list = new ArrayList<ServerBean>();
		
		synchronized (wanServerMap)
		{
			if (wanServerMap.size() > 0)	
			{
				for (Map.Entry<String, ServerBean> entry: wanServerMap.entrySet())
				{
					if (entry.getValue() != null)
						if (!TextUtils.isEmpty(entry.getValue().getMacUid())) query_wan_list.add(entry.getValue());
				}
			}
		}
		
		for (ServerBean item: query_wan_list)
		{
			on_update(item);
		}
	}
	
	/**
	 * Runs on the timer thread. Gathers the WAN map entries that have a uid, plus saved rows that
	 * are online with work type 2 and have a uid, and probes them in one native call.
	 */
	private void do_xf_upnp_probe()
	{
		List<ServerBean> query_wan_list = new ArrayList<ServerBean>();
		
		synchronized (wanServerMap)
		{
			for (Map.Entry<String, ServerBean> entry: wanServerMap.entrySet())
			{
				if (!TextUtils.isEmpty(entry.getValue().getMacUid())) query_wan_list.add(entry.getValue());
			}
		}
		
		synchronized (dbList)
		{
			for (int i = 0; i < dbList.size(); i++)
			{
				ServerBean dbItem = dbList.get(i);
				if (dbItem == null) continue;
					
				if (2 == dbItem.getMacWorkType())
				{
					if (dbItem.getMacOnline())
						if (!TextUtils.isEmpty(dbList.get(i).getMacUid())) query_wan_list.add(dbList.get(i));
				}
			}
		}
		
		if (query_wan_list.size() > 0) 
		{
			JNILib.nativeHandshakeXfServer(query_wan_list.toArray(new ServerBean[query_wan_list.size()]), 15);
		}
	}
	
	/**
	 * The adapter is bound to `listItem` before anything fills it. The worker starts once per
	 * view, the saved rows are shown offline, and the timer's first probe runs with no delay.
	 */
	private void init()
	{
		listItem = new Vector<ServerBean>();
		mListAdapter = new ServerListAdapter(getContext(), R.layout.list_items, listItem);
		setAdapter(mListAdapter);
		mListAdapter.sort((new ServerComparator()).IdComparator);
		setListener();
		
		dbList = getServerListFromDB();
		wanServerMap = ServerListCache.getInstance().getWANListCache();
		
		if(Common.isEnableInternetDiscovery())
			JNILib.nativeInitJingleProbe();
		
		if(mGetServerItemThread == null)
		{
			// Here should avoid create again.
			mGetServerItemThread = new GetServerItemThread();
			mGetServerItemThread.start();			
		}
		
		listItem.addAll(dbList);
		repaintListView();
		
		init_xf_probe_timer();
	}
	
	/**
	 * Each call adds another 60-second task to the same timer. After `destroy` has cancelled the
	 * timer, a call throws `IllegalStateException`.
	 */
	public void init_xf_probe_timer()
	{
		this.timer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				do_xf_upnp_probe();
			}
		}, 0, 60000);
	}
	
	private void setListener()
	{
		setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Needs a listener set through `setListViewListener` before the first click.
				ServerBean server = mListAdapter.getItem(position);	
				mListener.doHandshakeBeforeConnect(server);				
			}
		});
	}
	
	public ServerListView(Context context)
	{
		super(context);
		init();
	}
	public ServerListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	public ServerListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Stops the worker (this blocks until its native call returns) and cancels the timer.
	 */
	public void destroy()
	{
		if(mGetServerItemThread != null)
		{
			mGetServerItemThread.close();
			mGetServerItemThread = null;
		}
		this.timer.cancel();
	}
	
	/**
	 * A server whose id is already in `dbList` is ignored.
	 */
	public void addToDBList(ServerBean server)
	{
		boolean bListed = false;
		synchronized(dbList)
		{
			for(ServerBean targetServer: dbList)
			{
				if(server.getId() == targetServer.getId())
				{
					bListed = true;
				}
			}
		}
		
		if(!bListed)
		{
			dbList.add(server);
			// With a nonzero save type, any temporary row for the same server is removed first, so
			// it is not shown twice.
			if (server.getMacSaveType() != 0)
				deleteFromItemList(server);
			
			listItem.add(server);		
			repaintListView();
		}	
	}
	
	/**
	 * Removes the first row that matches: a saved row with the same id, a LAN row with the same
	 * uid, or a WAN row with the same Jid. If nothing matches, nothing happens.
	 */
	public void deleteFromItemList(ServerBean server)
	{
		do
		{
			if(null == server) break;
			boolean bFound = false;
			ServerBean rec = null;
			synchronized (listItem)
			{
				for(ServerBean targetServer: listItem)
				{
					if(targetServer.getId() >= 0)
					{
						if(server.getId() == targetServer.getId())
						{
							bFound = true;
							rec = targetServer;
							break;
						}
					}	
					else if(targetServer.getMacWorkType() == 1)
					{
						boolean bNoUid = TextUtils.isEmpty(targetServer.getMacUid());
						if(bNoUid)
						{
							continue;
						}
						bFound = is_same_uid(server,targetServer);
						if(!bFound)
						{
							continue;
						}
						rec = targetServer;
						break;			
					}
					else if(targetServer.getMacWorkType() == 2)
					{
						boolean bNoJid = TextUtils.isEmpty(server.getMacJid());
						if(bNoJid)
						{
							continue;
						}
						if(TextUtils.isEmpty(targetServer.getMacJid()))
						{	
							continue;
						}
						bFound = is_same_jid(server,targetServer);
						if(!bFound)
						{
							continue;
						}
						rec = targetServer;
						break;
					}
				}
			}
			if(bFound && rec != null)
			{
				listItem.remove(rec);
				repaintListView();
			}
		}while(false);
	}
	
	/**
	 * Removes the saved row with this id, then its row on screen, using the same rules as
	 * `deleteFromItemList`.
	 */
	public void deleteFromDBList(long id)
	{		
		ServerBean item = null;
		
		synchronized (dbList)
		{
			for(ServerBean targetServer: dbList)
			{
				if(id == targetServer.getId())
				{
					item = targetServer;
					break;
				}
			}
		}

		if(item != null)
		{
			dbList.remove(item);
			
			deleteFromItemList(item);
		}
		
	}
	
	public int getItemCount()
	{
		return mListAdapter.getCount();
	}
	
	/**
	 * Marks every saved row offline and rebuilds the list from `dbList` alone, which drops every
	 * temporary row.
	 */
	public void darkenItem()
	{
		synchronized(dbList)
		{
			for(ServerBean item: dbList)
			{
				item.setMacOnline(false);
			}
		}
		listItem.clear();
		listItem.addAll(dbList);
		repaintListView();
	}	
	
	/**
	 * Cancels any running handshake so only the newest one applies its results. With no saved
	 * rows, no task starts.
	 */
	public void doHandshake()
	{
		if(handshakeAsyncTask != null)
		{
			handshakeAsyncTask.cancel(true);
		}
		if(dbList.size() > 0)
		{
			handshakeAsyncTask = new HandshakeAsyncTask().execute();			
		}
	}
	
	/**
	 * Every path that changes `listItem` ends here, which keeps the rows sorted by the id
	 * comparator.
	 */
	public void repaintListView()
	{
		Collections.sort(listItem, (new ServerComparator()).IdComparator);
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds the list from saved rows, then replays the cached WAN reports if WAN merging is on.
	 */
	public void reconServerList()
	{
		listItem.clear();
		listItem.addAll(dbList);
		if(bJingleThreadRun)
		{
			refresh_wan_list();
		}
		repaintListView();
	}
	
	/**
	 * Starts no thread: it turns on WAN merging and replays the reports cached so far.
	 */
	public void startGetJingleInfoThread()
	{
		bJingleThreadRun = true;
		refresh_wan_list();
	}
	
	public void setListViewListener(ListViewListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Each list gets its own clone, so after this call `dbList` and `listItem` no longer share
	 * that row's object.
	 */
	public void updateToDBList(ServerBean server)
	{
		synchronized(dbList)
		{
			for(ServerBean targetServer: dbList)
			{
				if(server.getId() == targetServer.getId())
				{
					int index = dbList.indexOf(targetServer);
					dbList.set(index, (ServerBean)server.clone());
					break;
				}
			}
		}
		synchronized(listItem)
		{
			for(ServerBean targetServer: listItem)
			{
				if(server.getId() == targetServer.getId())
				{
					int index = listItem.indexOf(targetServer);
					listItem.set(index, (ServerBean)server.clone());
					repaintListView();
					break;
				}
			}
		}
	}
	
	public boolean hasDvmtest()
	{
		boolean ret = false;
		
		synchronized(listItem)
		{
			for(ServerBean targetServer: listItem)
			{
				if (TextUtils.isEmpty(targetServer.getMacName())) continue;
				
				// Case-insensitive prefix check that skips rows with blank names.
				ret = targetServer.getMacName().toLowerCase().startsWith("dvmtest");
				if(ret) break;
			}
		}
		
		return ret;
	}
}
