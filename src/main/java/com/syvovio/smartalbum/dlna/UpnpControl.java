/*
 * Wraps the cybergarage UpnpController as a process-wide DLNA controller that finds media
 * renderers on the network and pushes files to a chosen one. Construction takes a Wi-Fi multicast
 * lock, resolves the host IP, initializes the controller stack and starts the shared HTTP file
 * server. Renderer lists come from getDmrDevice, keyed by friendly name. Add and remove events
 * reach mHandler through UpnpListener, and mHandler rebuilds devicesList and tells the registered
 * listener; setDevice then picks one by index or name. setPath2Dmr turns a local path into a URL
 * built from mHostIp and sends it, and a failed set-URI result triggers up to five resends.
 */
package com.syvovio.smartalbum.dlna;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.syvovio.smartalbum.tools.FileUtils;
import com.syvovio.smartalbum.tools.NetUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.std.av.controller.IUpnpControllerInterface;
import org.cybergarage.upnp.std.av.controller.UpnpController;
import org.cybergarage.upnp.std.av.controller.UpnpPositionInfo;
import org.cybergarage.upnp.std.av.player.ConstantData;

public class UpnpControl implements IUpnpController {

    private Context             mContext;

    private final String        TAG             = "DLNA";

    private UpnpController      upnpController;
    /**
     * True only after initUpnpProtocolControllerStack reported success; stopDMC clears it, and
     * startDMC reinitializes whenever it is false.
     */
    private boolean             mUpnpStatus     = false;
    private static UpnpControl  upnpControl     = null;
    /**
     * Guards the status check in destroyUPNP.
     */
    private Object              locker          = new Object();
    private WifiManager         mWifiManager    = null;
    private WifiManager.MulticastLock multicastLock = null;
    
    /**
     * Listener from the last getDmrDevice call with a non-null argument; UpnpListener forwards
     * renderer add and remove events to it.
     */
    private IupdateDeviceIntf   upDeviceIntf;
    /**
     * Used both to build the URLs of pushed files and to leave this host's own renderer out of
     * discovery.
     */
    public static String        mHostIp         = null;

    String                      curDeviceName;
    int                         UPDATE_DEVICE_LIST = 1;
    /**
     * Last name-to-device table, replaced by mHandler. Keys are friendly names, so when two
     * renderers share a name only the later one is kept.
     */
    Hashtable<String, Device>   mDeviceTable         = null;
    /**
     * Keys of mDeviceTable in Hashtable iteration order, so an index passed to setDevice(int)
     * refers to this list as of the last update.
     */
    public List<String>               devicesList        = new ArrayList<String>();
    /**
     * URL from the last setPath2Dmr, kept so OnSetAVTransportURIResult can resend it.
     */
    private String              shareUrl;
    /**
     * Remaining resends of shareUrl; setPath2Dmr resets it to 5.
     */
    private int                 repeateTime     = 5;

    /**
     * The context is used only by the call that creates the instance. destroyUPNP can clear the
     * instance, after which the next call builds a new one.
     */
    public static UpnpControl getInstance(Context context) {
        if (upnpControl == null) {
            upnpControl = new UpnpControl(context);
        }
        return upnpControl;
    }

    /**
     * Blocks the calling thread: initUpnpControl can sleep up to 2.5 s waiting for an IP and 0.5 s
     * retrying stack init.
     */
    public UpnpControl(Context context) {
        mContext = context;
        initUpnpControl();
        startHttpServer();
        
    }
    
    private void initUpnpControl() {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        multicastLock = mWifiManager.createMulticastLock("multicast.test");
        multicastLock.acquire();
        mHostIp = NetUtil.getWifiIpAddress(mContext);
        if (mHostIp == null || mHostIp.equals("0.0.0.0")) {
            mHostIp = NetUtil.getLocalIpAddress();
        }
        Log.v(TAG, "initUpnpControl mHostIp====>" + mHostIp);
        int counter = 0;
        while (mHostIp == null || mHostIp.equals("") || mHostIp.equals("0.0.0.0")) {
            mHostIp = NetUtil.getLocalIpAddress();
            counter++;
            if (counter > 5) {
                break;
            }
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null is replaced here so that equals(mHostIp) in getDmrDevice is not given a null
        // argument.
        mHostIp = (mHostIp == null) ? "" : mHostIp;
        
        // An existing controller is stopped and its stack deinitialized before a new one is built,
        // so startDMC can rerun this method.
        if (upnpController != null) {
            upnpController.Stop();
            upnpController.deinitUpnpProtocolControllerStack();
            upnpController = null;
        }

        if (upnpController == null) {
            upnpController = new UpnpController();
            upnpController.setContext(mContext);
			// Stack init is tried up to six times, 100 ms apart; mUpnpStatus records only the last
			// outcome.
			boolean isOK = false;
        	int count = 0;
			while (!isOK){
				isOK = upnpController.initUpnpProtocolControllerStack(new UpnpListener());
				count ++;
				if (count > 5)break;
				try{Thread.sleep(100);}catch(Exception e){}
			}
        	mUpnpStatus = isOK;
        }
    }

    
	/**
	 * 启动开启发现推送设备服务
	 */
    @Override
    public void startDMC() {
    	// Reinitializes when the stack never came up, when stopDMC cleared the status, or when the
    	// controller reports it did not start.
    	if(!mUpnpStatus || !upnpController.getIsStartedOK()){
    		initUpnpControl();
    	}
    }

    /**
     * The multicast lock is released whatever the status. The early return when mUpnpStatus is
     * false also skips stopping the HTTP server and clearing the singleton. Otherwise the stack is
     * deinitialized on a background thread, which then nulls upnpController.
     */
    private void destroyUPNP() {
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
        synchronized (locker) {
            if (!mUpnpStatus)
                return;
            if (upnpController != null) {
                new Thread() {

                    @Override
                    public void run() {
                        upnpController.deinitUpnpProtocolControllerStack();
                        upnpController = null;
                    }

                }.start();
            }

        }
        MediaMangerServer.getInstance().stopService();
        upnpControl = null;
    }

    
    private void startHttpServer() {
        MediaMangerServer.getInstance().startService();
    }

    /**
     * Registers a listener that forwards each add or remove table to mHandler, then posts the
     * current table as well, so devicesList is filled at once. Every path sends the same message,
     * so the list is only rebuilt on mHandler's thread.
     */
    public void getDmrDevices() {
    	mDeviceTable = getDmrDevice(new IupdateDeviceIntf() {
			
			@Override
			public void deviceRemoved(Hashtable<String, Device> deviceTable) {
                Message message = new Message();
                message.what = UPDATE_DEVICE_LIST;
                message.obj = deviceTable;
                mHandler.sendMessage(message);
			}
			
			@Override
			public void deviceAdded(Hashtable<String, Device> deviceTable) {
                Message message = new Message();
                message.what = UPDATE_DEVICE_LIST;
                message.obj = deviceTable;
                mHandler.sendMessage(message);
			}
		});
		mHandler.obtainMessage(UPDATE_DEVICE_LIST, mDeviceTable).sendToTarget();
	}
    
    /**
     * True once the controller reports a current renderer.
     */
    public boolean connectedDevice(){
    	return (getCurDmr() != null);
    }
    
    /**
     * Out-of-range positions return false; with three names, for example, position 3 fails.
     */
    public boolean setDevice(int position) {
    	boolean result = false;
    	if (position >=0 && position < devicesList.size()) {
    		String deviceName = devicesList.get(position);
        	result = setDevice(deviceName);
		}
    	return result;
    }
    
    /**
     * curDeviceName is recorded whenever the name is in the table, even if SetMR returns false.
     */
    public boolean setDevice(String deviceName) {
    	boolean result = false;
    	if (mDeviceTable != null && mDeviceTable.containsKey(deviceName)) {
        	result = setDmrDevice(mDeviceTable.get(deviceName));
    		curDeviceName = deviceName;
		}
    	return result;
    }
    
    /**
     * The no-argument Handler constructor binds it to the looper of the thread that created this
     * object. Each UPDATE_DEVICE_LIST message replaces mDeviceTable with the table it carries and
     * rebuilds devicesList from its keys before notifying.
     */
    private Handler mHandler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
            if (msg.what == UPDATE_DEVICE_LIST) {
                mDeviceTable = (Hashtable<String, Device>) msg.obj;
                Log.v(TAG, "mDeviceTable.size()====>"+mDeviceTable.size());
                devicesList.clear();
                if (mDeviceTable != null) {
                    for (String deviceName : mDeviceTable.keySet()) {
                    	devicesList.add(deviceName);
                	} 
				}
                if (onDevicesUpdateLinstener != null) {
                	onDevicesUpdateLinstener.onDevicesUpdate();
        		}
                
			}
    	}
    };
    
    private OnDevicesUpdateLinstener onDevicesUpdateLinstener;
    
    public void setOnDevicesUpdateLinstener(OnDevicesUpdateLinstener l) {
		onDevicesUpdateLinstener = l;
	}
    
    /**
     * Called after devicesList has been rebuilt, on mHandler's thread.
     */
    public interface OnDevicesUpdateLinstener{
    	void onDevicesUpdate();
    }
    
    /**
     * Receives controller results. Only the set-URI result and the renderer add and remove events
     * act; the other callbacks are empty or only log.
     */
    class UpnpListener implements IUpnpControllerInterface {

        @Override
        public void OnPlayResult(int result, Device device) {
        }

        @Override
        public void OnPauseResult(int result, Device device) {
        }

        @Override
        public void OnSeekResult(int result, Device device) {          
        }

        @Override
        public void OnStopResult(int result, Device device) {
        	Log.v(TAG, "OnStopResult:::"+result);
        }

        @Override
        public void OnNextResult(int result, Device device) {
        }

        @Override
        public void OnPreviousResult(int result, Device device) {
        }

        /**
         * Result 0 starts playback. Any other result resends shareUrl while repeateTime is
         * positive. Example: after setPath2Dmr sets 5, five failures in a row cause five resends,
         * and a sixth failure sends nothing.
         */
        @Override
        public void OnSetAVTransportURIResult(int result, Device device) {
        	Log.v(TAG, "OnSetAVTransportURIResult====>"+result);
            if(result == 0){
            	play();
            }else {         
                // retry sending the url while retries remain
            	if (repeateTime > 0) {
            		setUrl2Dmr(shareUrl);
            		repeateTime --;
				}
            }
        }

		@Override
		public void OnGetPositionInfoResult(int result, Device device,
				UpnpPositionInfo info) {
		}

		@Override
		public void OnDmrStatusResult(int result, Device device,
				ConstantData.PLAYER_STATE status) {
			
		}

		@Override
		public void OnDmrMediaInfoResult(int result, Device device,
				long duration) {
		}

		@Override
		public void OnSetMouseResult(int result, Device device) {
			
		}

		/**
		 * Re-reads the renderer list with a null listener, which keeps the stored upDeviceIntf,
		 * and hands on the whole table rather than the added device.
		 */
		@Override
		public void OnRenderDeviceAdded() {
			if(upDeviceIntf!=null){
				upDeviceIntf.deviceAdded(getDmrDevice(null));
			}
		}

		@Override
		public void OnRenderDeviceRemoved() {
			if(upDeviceIntf!=null){
				upDeviceIntf.deviceRemoved(getDmrDevice(null));
			}
		}
		@Override
		public void OnSetMessageResult(int result, Device device) {
			
		}

    }

	@Override
	public boolean setPath2Dmr(String filepath) {
		boolean ret = true;
        if (getCurDmr() == null) {
            Log.v(TAG, "====>getCurDmr == null");
            ret = false;
        } else {
        	repeateTime = 5;
        	shareUrl = FileUtils.getUrlFromFilePath(mHostIp, filepath);
        	Log.v(TAG, "push filepath====>"+filepath);
        	ret = setUrl2Dmr(shareUrl);
        	Log.v(TAG, "push result====>"+ret+"=="+shareUrl);
        }
		return ret;
	}

	@Override
	public boolean setUrl2Dmr(String url) {
		boolean ret = false;
		 if (getCurDmr() == null) {
	            Log.v(TAG, "====>getCurDmr == null");
		 }else if (!TextUtils.isEmpty(url) &&url.startsWith("http://")) {
			 Log.v(TAG, "url====>"+url);
			 upnpController.Stop();
             upnpController.SetAVTransportURI(url);
             ret = play();
         } else {
             Log.v(TAG, "url ====>empty or error");
         }         
		return ret;
	}

	@Override
	public boolean play() {
		return upnpController.Play();
	}

	@Override
	public boolean pause() {
		return upnpController.Pause();
	}

	@Override
	public boolean seekTo(int time) {
		return false;
	}

	@Override
	public boolean stop() {
		return upnpController.Stop();
	}

	@Override
	public boolean next() {
		return upnpController.Next();
	}

	@Override
	public boolean previous() {
		return upnpController.Previous();
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public boolean setPlayMode(String status) {
		return upnpController.SetPlayMode(status);
	}

	@Override
	public boolean canPause() {
		return false;
	}

	@Override
	public void getDmrStatus() {
		 upnpController.GetDMRStatus();
	}

	@Override
	public void getDmrDuration() {
		 upnpController.GetDmrMediaDuration();
	}

	/**
	 * True only means the request was issued; the position itself goes to
	 * UpnpListener.OnGetPositionInfoResult.
	 */
	@Override
	public boolean getPositionInfo() {
		boolean result = false;
		if (upnpController != null) {
			upnpController.GetPositionInfo();
			result = true;
		}
		return result;
	}

	/**
	 * Returns a new table on each call, empty when the controller is null. A non-null listener
	 * replaces upDeviceIntf, and null leaves it as it was. A renderer is skipped when its SSDP
	 * remote address equals mHostIp, so this host does not list itself.
	 */
	@Override
	public Hashtable<String, Device> getDmrDevice(IupdateDeviceIntf upDevListener) {
        Hashtable<String, Device> dmrDevices = new Hashtable<String, Device>();
		if(upnpController != null)
		{
			if(upDevListener != null){
				upDeviceIntf = upDevListener;
			}
		    DeviceList deviceData = upnpController.GetMR(mContext);
	        if (deviceData != null) {
	            for (int i = 0; i < deviceData.size(); i++) {
	                Device dlnaDeviceData = deviceData.getDevice(i);
	                String name = dlnaDeviceData.getFriendlyName();
	                dmrDevices.elements();
	                // skip this host's own renderer
	                if (dlnaDeviceData.getSSDPPacket().getRemoteAddress() != null
	                        && dlnaDeviceData.getSSDPPacket().getRemoteAddress().equals(mHostIp)) {
	                    continue;
	                }
	                dmrDevices.put(name, dlnaDeviceData);
	                continue;
	            }
	        }
		}
		return dmrDevices;
	}

	@Override
	public boolean setDmrDevice(Device dmrDevice) {
		boolean result = upnpController.SetMR(dmrDevice);
		Log.v(TAG, "setDmrDevice====>"+result);
		return result;
	}

	@Override
	public void destroy() {
		destroyUPNP();
	}

	@Override
	public boolean getUpnpStatus() {
		return mUpnpStatus;
	}

	@Override
	public boolean rotateImage() {
		return false;
	}

	/**
	 * Only clears the status flag and leaves the stack running; the next startDMC then
	 * reinitializes it.
	 */
	@Override
	public void stopDMC() {
		mUpnpStatus = false;
	}

	@Override
	public String getHostIp() {
		return mHostIp;
	}

	@Override
	public Device getCurDmr() {
        return upnpController.GetCurMR();
    }

	/**
	 * The IP is refreshed after the search restarts and only from getLocalIpAddress, so it may
	 * differ from a Wi-Fi address chosen in initUpnpControl. No null-to-empty replacement is made
	 * here.
	 */
	@Override
	public void restartSearch() {
		if(upnpController!=null){
			upnpController.restartSearch();
		}
		Log.v(TAG, "restartSearch mHostIp====>" + mHostIp);
        mHostIp = NetUtil.getLocalIpAddress();
	}

	@Override
	public boolean isUpnpControllerOK() {
		return upnpController.getIsStartedOK();
	}

}
