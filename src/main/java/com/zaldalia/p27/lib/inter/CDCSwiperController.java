package com.zaldalia.p27.lib.inter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.model.BlueManager;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.DCPackageOrder;
import com.zaldalia.p27.lib.util.DcConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CDCSwiperController {

	private static final String TAG = "CDCSwiperController";

	/**
	 * 返回数据的KEY值定义开始
	 */
	/** 设备终端号 */
	public static final String DCSWIPER_RETURN_MAP_KEY_TERMINALSN = "TERMINALSN";
	/** KSN */
	public static final String DCSWIPER_RETURN_MAP_KEY_KSN = "KSN";
	/** 卡号 */
	public static final String DCSWIPER_RETURN_MAP_KEY_CARDNUMBER = "CARDNUMBER";

	/** 有效磁道报文（磁道1） */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK1 = "TRACK1";
	/** 有效磁道报文长度（磁道1） */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK1LENGTH = "TRACK1LENGTH";
	/** 有效磁道报文（磁道2） */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2 = "TRACK2";
	/** 有效磁道报文长度（磁道2） */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH = "TRACK2LENGTH";
	/** 有效磁道报文（磁道3） */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3 = "TRACK3";
	/** 有效磁道报文长度（磁道3） */
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH = "TRACK3LENGTH";

	/** IC卡标记 */
	public static final String DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG = "ICCARDFLAG";
	/** IC卡55域数据 */
	public static final String DCSWIPER_RETURN_MAP_KEY_ICDATA = "ICDATA";

	/** 需要输入密码的标记 */
	public static final String DCSWIPER_RETURN_MAP_KEY_NEEDPIN = "NEEDPIN";
	/** IC卡的序列号 */
	public static final String DCSWIPER_RETURN_MAP_KEY_CRDSQN = "CRDSQN";
	/** 卡的有效期 */
	public static final String DCSWIPER_RETURN_MAP_KEY_EXPIRED = "EXPIRED";

	/** 随机数 */
	public static final String DCSWIPER_RETURN_MAP_KEY_RANDOM = "RANDOM";
	/** 电池电压 */
	public static final String DCSWIPER_RETURN_MAP_KEY_BATTERY = "BATTERY";
	/**
	 * 返回数据的KEY值定义结束
	 */

	/** 刷卡器状态 -- 电池电量正常 --*/
	private final int BATTERYNORMAL = 0x01;
	/** 刷卡器状态 -- 电池电量低--*/
	private final int BATTERYLOW = 0x00;
	/** 刷卡器状态 -- 电池电量过低--*/
	private final int BATTERYVLOW = -1;

	/**
	 * 错误码定义开始
	 */
	/** 成功 */
	public static final int DCSWIPER_ERROR_OK = 0;
	/** 调用失败 */
	public static final int DCSWIPER_ERROR_FAILED = 10001;
	/** 读取卡号失败 */
	public static final int DCSWIPER_ERROR_READ_CARDNUMBER = 1002;
	/** 刷卡器解析磁道1失败 */
	public static final int DCSWIPER_ERROR_READ_TRACK1 = 1003;
	/** 刷卡器解析磁道2失败 */
	public static final int DCSWIPER_ERROR_READ_TRACK2 = 1004;
	/** 刷卡器解析磁道3失败 */
	public static final int DCSWIPER_ERROR_READ_TRACK3 = 1005;
	public static final int DCSWIPER_ERROR_SWIPER_IC = 1006;
	/** 传输中... 请稍候 */
	public static final int DCSWIPER_ERROR_TRANSMITING = 1007;
	/** 卡片操作错误 */
	public static final int DCSWIPER_ERROR_OPERATE_CARD = 1008;
	/** 刷卡器参数错误 */
	public static final int DCSWIPER_ERROR_PARAM = 1009;
	/** 需要重新刷卡 */
	public static final int DCSWIPER_ERROR_NEED_SWIPER = 1010;
	/** POS拒绝交易 */
	public static final int DCSWIPER_ERROR_TRANS_REFUSE = 2000;
	/** 服务不允许（本卡交易不允许） */
	public static final int DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW = 2001;
	/** 交易异常终止 */
	public static final int DCSWIPER_ERROR_TRANS_EXCEPTION = 2002;
	/** 蓝牙未开启 */
	public static final int DCSWIPER_ERROR_BLT_SERVICE_DONT_USE = 2003;
	/**
	 * 错误码定义结束
	 */

	private Context m_ctx = null;

	private DCSwiperControllerListener m_swiperControllerListener = null;

	private BlueManager m_blueManager = null;

	private BluetoothAdapter m_bluetoothAdapter = null;

	private List<DcBleDevice> list = new ArrayList<DcBleDevice>();

	private Map<String, String> resMap = null;

	private Map<String, String> cardInfos = null;

	private boolean isTransfering = false;

	/**
	 * 交易类型
	 */
	private int m_transType = 0;

	private String m_amount = "";

	/** 卡类型: 1 -- 磁条卡, 2 -- IC卡, 3 -- 射频卡/默认 */
	private char m_cardType = '\u0003';

	private String m_cardNumber = "";

	public CDCSwiperController(Context ctx,
							   DCSwiperControllerListener cswiperControllerListener) {
		m_ctx = ctx;

		m_swiperControllerListener = cswiperControllerListener;

		m_blueManager = BlueManager.creatBlueManager(m_ctx, listener);

		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public void resetSwiperController() {

		isTransfering = false;

		list.clear();

		resMap = null;
		cardInfos = null;

		m_transType = 0;

		m_amount = "";

		m_cardType = '\u0003';

		m_cardNumber = "";

		if (m_blueManager != null) {
			m_blueManager.onDestroy();
		}

		m_blueManager = null;

		m_bluetoothAdapter = null;

		m_ctx = null;
	}

	public void startScan(String[] filterName, long timeout) {

		DCCharUtils.showLogD(TAG, "enter startScan ......");

		if (m_bluetoothAdapter == null) {
			return;
		}

		if (!m_bluetoothAdapter.isEnabled()) {
			m_swiperControllerListener
					.onError(DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
			return;
		}

		List<String> btNameFilter = null;

		if (filterName != null && filterName.length != 0) {
			btNameFilter = new ArrayList<String>();
			for (int i = 0; i < filterName.length; i++) {
				btNameFilter.add(filterName[i]);
			}
		}

		m_swiperControllerListener.onDeviceScanning();

		m_blueManager.setNameFilter(btNameFilter);

		m_blueManager.startDiscovery(timeout * 1000);
	}

	public void stopScan() {
		DCCharUtils.showLogD(TAG, "enter stopScan ......");

		if (m_blueManager != null) {
			m_blueManager.stopDiscovery();
		}
	}

	public void connectDevice(String devAddress, long timeout) {

		DCCharUtils.showLogD(TAG, "enter connectDevice ......");

		if (m_bluetoothAdapter == null) {
			return;
		}

		// 1、判断蓝牙适配器是否开启
		if (!m_bluetoothAdapter.isEnabled()) {
			m_swiperControllerListener
					.onError(DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
			return;
		}

		m_blueManager.startConnect(devAddress, timeout * 1000);
	}

	public void disconnectDevice() {
		DCCharUtils.showLogD(TAG, "enter disconnectDevice ......");

		if (m_blueManager != null) {
			m_blueManager.disconnectDevice();
		}
	}

	public void cancleTrans() {
		if (m_blueManager != null) {
			m_blueManager.cancleTrans();
		}
	}

	public boolean isConnected() {

		boolean bResult = false;

		if (m_blueManager != null) {
			bResult = m_blueManager.isConnected();
		}

		return bResult;
	}

	public void getDeviceInfo() {

		DCCharUtils.showLogD(TAG, "enter getDeviceInfo ......");

		if (!isConnected()) {
			m_swiperControllerListener
					.onWaitingForDevice();
			return;
		}

		if (isTransfering) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANSMITING);
			return;
		}

		isTransfering = true;
		Map<String, String> devinfos = m_blueManager.getDeviceInfo();
		isTransfering = false;

		if (devinfos == null) {
			DCCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return;
		}

		String state = devinfos.get("0000");

		if ("0001".equals(state))
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
		else if ("0002".equals(state))
			m_swiperControllerListener
					.onTimeout();
		else {

			Map<String, String> returnDevinfos = new HashMap<String, String>();

			// 设备终端号
			returnDevinfos.put(DCSWIPER_RETURN_MAP_KEY_TERMINALSN,
					devinfos.get("01"));
			// KSN
			returnDevinfos.put(DCSWIPER_RETURN_MAP_KEY_KSN,
					devinfos.get("06"));

			m_swiperControllerListener.onReturnDeviceInfo(returnDevinfos);
		}
	}

	public int getBatteryStatus() {
		try {

			DCCharUtils.showLogD(TAG, "enter getBatteryStatus ......");

			int batteryState = DCSWIPER_ERROR_FAILED;

			if (!isConnected()) {
				m_swiperControllerListener.onWaitingForDevice();
				return DCSWIPER_ERROR_FAILED;
			}

			if (isTransfering) {
				m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANSMITING);
				return DCSWIPER_ERROR_TRANSMITING;
			}

			isTransfering = true;
			Map<String, String> battery = m_blueManager.getBatteryStatus();
			isTransfering = false;

			if (battery == null) {
				DCCharUtils.showLogD(TAG,
						"getBatteryStatus...resMap is null");
				m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
				return DCSWIPER_ERROR_FAILED;
			}

			String state = battery.get("0000");

			if ("0001".equals(state)) {
				m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
				batteryState = DCSWIPER_ERROR_FAILED;
			}

			else if ("0002".equals(state)) {
				m_swiperControllerListener.onTimeout();
				batteryState = 3037;
			}

			else {

				Map<String, String> returnDevinfos = new HashMap<String, String>();

				// 电池电压
				returnDevinfos.put(DCSWIPER_RETURN_MAP_KEY_BATTERY,
						battery.get("01"));
				String str =battery.get("01").substring(2, battery.get("01").length());
				batteryState = Integer.parseInt(str, 16);
				if (batteryState >= 2) {
					batteryState = BATTERYNORMAL;
				}else if (1 <= batteryState && batteryState < 2) {
					batteryState = BATTERYLOW;
				}else {
					batteryState = BATTERYVLOW;
				}
			}

			return batteryState;

		} catch (Exception e) {
			isTransfering = false;

			DCCharUtils.showLogE(TAG, e.getMessage());

			return DCSWIPER_ERROR_FAILED;
		}
	}

	public void setSwiperParameters(int type, Object data) {
		DCCharUtils.showLogD(TAG, "enter setSwiperParameters ......");

		switch (type) {
			// 交易类型
			case 1:
				m_transType = Integer.parseInt(String.valueOf(data));
				break;

			default:
				break;
		}
	}

	public void startSwiper(String amount, long timeout) {

		DCCharUtils.showLogD(TAG, "enter startSwiper ......");

		if (!isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return;
		}

		if (isTransfering) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANSMITING);
			return;
		}

		if (amount == null || "".equals(amount))
			this.m_amount = "0.01";
		else
			this.m_amount = amount;

		isTransfering = true;
		m_swiperControllerListener.onWaitingForCardSwipe();

		new Thread(new Runnable() {
			public void run() {
				m_cardType = '\u0003';
				if (m_blueManager != null) {
					resMap = m_blueManager
							.startCSwiper(m_cardType, (int) timeout);
					DCCharUtils.showLogD(TAG, "startCSwiper end......");
					mHandler.sendEmptyMessage(1014);
				} else {
					DCCharUtils
							.showLogE(TAG, "startCSwiper... m_blueManager is null");
				}
			}
		}).start();
	}

	public boolean importWorkingKey(String strPin, String strMac,
									String strDes) {

		DCCharUtils.showLogD(TAG, "enter importWorkingKey ......");

		boolean bRet = false;

		if (!isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return bRet;
		}

		if (isTransfering) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANSMITING);
			return bRet;
		}

		int pinLen = 0;
		int macLen = 0;
		int desLen = 0;

		byte[] pinKey = null;
		byte[] macKey = null;
		byte[] desKey = null;

		if (strPin != null) {
			pinLen = strPin.length() / 2;
			pinKey = DCCharUtils.hexString2ByteArray(strPin);
		}

		if (strMac != null) {
			macLen = strMac.length() / 2;
			macKey = DCCharUtils.hexString2ByteArray(strMac);
		}

		if (strDes != null) {
			desLen = strDes.length() / 2;
			desKey = DCCharUtils.hexString2ByteArray(strDes);
		}

		if (desLen == 0 && pinLen == 0 && macLen == 0) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_PARAM);
			return bRet;
		}

		// 按 PIN、MAC、DES 顺序拼接工作密钥
		byte[] data = new byte[pinLen + macLen + desLen];

		if (pinLen != 0) {
			System.arraycopy(pinKey, 0, data, 0, pinLen);
		}

		if (macLen != 0) {
			System.arraycopy(macKey, 0, data, pinLen, macLen);
		}

		if (desLen != 0) {
			System.arraycopy(desKey, 0, data, pinLen + macLen, desLen);
		}

		isTransfering = true;

		bRet = m_blueManager.loadWorkKey(1, data, null);

		isTransfering = false;

		return bRet;
	}

	public String calcMac(String macData) {

		DCCharUtils.showLogD(TAG, "enter calcMac ......");

		if (!isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return null;
		}

		if (isTransfering) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANSMITING);
			return null;
		}

		if (macData == null || macData.length() == 0
				|| macData.length() % 2 != 0) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return null;
		}

		isTransfering = true;

		Map<String, String> macResMap = m_blueManager.calcMac(1,
				DCCharUtils.hexString2ByteArray(macData), true);

		isTransfering = false;

		return dealMacTLV(macResMap);
	}

	public String encryptPin(String strPin) {

		DCCharUtils.showLogD(TAG, "enter encryptPin ......");

		int type = 0;

		if (!isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return null;
		}

		if (isTransfering) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANSMITING);
			return null;
		}

		if (m_cardType == '\u0001') {
			type = 1;
		} else if (m_cardType == '\u0002') {
			type = 0;
		} else {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_OPERATE_CARD);
			return null;
		}

		String pinBlockStr = DCPackageOrder.getPinBlockNoPan(strPin);

		isTransfering = true;

		Map<String, String> resMap = m_blueManager.getPinBlock(
				DCCharUtils.hexString2ByteArray(pinBlockStr), type);

		isTransfering = false;

		return dealPinBlock(resMap);
	}

	public void getPinBlock(final int timeout) {

		DCCharUtils.showLogD(TAG, "enter getPinBlock ......");

		if (!isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return;
		}

		if (isTransfering) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANSMITING);
			return;
		}

		if (m_cardType != '\u0002'
				&& m_cardType != '\u0001') {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
			return;
		}

		if (m_transType != 2
				&& m_transType != 4) {

			m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
			return;
		}

		if (m_amount == null || m_amount.length() == 0) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
			return;
		}

		isTransfering = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (m_blueManager != null) {
					resMap = m_blueManager.getPinBlock(timeout, m_cardType,
							m_transType, m_amount);

					mHandler.sendEmptyMessage(1032);
				} else {
					DCCharUtils
							.showLogE(TAG, "startCSwiper... m_blueManager is null");
				}
			}
		}).start();
	}

	/**
	 * 蓝牙连接设置状态监听
	 */
	private BlueStateListener listener = new BlueStateListener() {

		@Override
		public void scanDeviceState(int state, DcBleDevice devices) {
			DCCharUtils.showLogD(TAG, "state::" + state);
			// 1 -- 找到设备, 0 -- 扫描结束
			if (state == 1) {
				changeList();
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1063);
				}

			} else if (state == 0) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1064);
				}

			}
		}

		@Override
		public void conDeviceState(int state, DcBleDevice device) {
			DCCharUtils.showLogD(TAG, "state::" + state);
			// 0 -- 连接失败, 1 -- 连接成功, 其他 -- 断开连接
			if (state == 0) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1002);
				}
			} // BLE设备连接成功
			else if (state == 1) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1001);
				}
			} else {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1004);
				}
			}
		}

		@Override
		public void deviceNoConnect() {
			// 设备未连接或者设备断开连接
			if (mHandler != null) {
				mHandler.sendEmptyMessage(1003);
			}
		}
	};

	/**
	 * UI队列
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

				// 找到新设备
				case 1063:

					DCCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_SUCCESS");

					m_swiperControllerListener.onDeviceListRefresh(list);

					break;

				// 扫描结束
				case 1064:

					DCCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_OVER");

					m_swiperControllerListener.onDeviceScanStopped();

					break;

				// 未连接
				case 1003:

					isTransfering = false;

					m_swiperControllerListener.onWaitingForDevice();

					break;

				// 断开连接
				case 1004:

					isTransfering = false;

					DCCharUtils
							.showLogD(TAG, "DcConstant.STATE_DISCONNECTED");

					m_swiperControllerListener.onDeviceDisconnected();

					break;

				// 连接失败
				case 1002:

					isTransfering = false;

					m_swiperControllerListener.onDeviceConnectedFailed();

					break;

				// 连接成功
				case 1001:
					m_swiperControllerListener.onDeviceConnected();

					break;

				// 刷卡返回
				case 1014:

					isTransfering = false;

					dealOpenDevice(resMap);

					break;

				/**
				 * 读卡方式操作(磁条卡)
				 **/
				case 1021:

					isTransfering = true;
					new Thread(new Runnable() {
						public void run() {
							resMap = m_blueManager.getCardNumber();
							mHandler.sendEmptyMessage(1022);
						}
					}).start();

					break;

				case 1022:

					isTransfering = false;

					cardInfos = getTrackInfoTLV(resMap);

					if (cardInfos != null) {
						m_cardType = '\u0001';

						m_swiperControllerListener.onReturnCardInfo(cardInfos);
					}

					break;

				/**
				 * PBOC标准接口(IC卡)
				 **/
				case 1025:

					isTransfering = true;
					new Thread(new Runnable() {
						public void run() {
							DCCharUtils.showLogD(TAG,
									"dealPBOCStandTrans before..."
											+ String.valueOf(m_transType));
							resMap = m_blueManager.dealPBOCStandTrans(
									m_transType, m_amount);
							mHandler.sendEmptyMessage(1026);
						}
					}).start();

					break;

				case 1026:

					isTransfering = false;

					cardInfos = dealPBOCTransTLV(resMap);

					if (cardInfos != null) {

						m_cardType = '\u0002';
						cardInfos.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "01");

						m_swiperControllerListener.onReturnCardInfo(cardInfos);
					}

					break;

				/**
				 * 读卡方式操作(射频卡)
				 **/
				case 1066:

					isTransfering = true;
					new Thread(new Runnable() {
						public void run() {
							resMap = m_blueManager.getPBOCRFIDTrans(m_transType, m_amount);
							mHandler.sendEmptyMessage(1067);
						}
					}).start();

					break;

				case 1067:

					isTransfering = false;

					cardInfos = dealPBOCTransTLV(resMap);

					if (cardInfos != null) {

						m_cardType = '\u0003';
						cardInfos.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "01");

						m_swiperControllerListener.onReturnCardInfo(cardInfos);
					}
					break;

				// 获取PINBLOCK返回
				case 1032:

					isTransfering = false;

					dealPinBlockForListener(resMap);

					break;

				default:
					break;
			}
		}
	};

	/**
	 * 获取扫描到的蓝牙设备列表
	 */
	private void changeList() {
		list.clear();
		if (m_blueManager != null) {
			List<DcBleDevice> t_list = m_blueManager.getDeviceList();

			for (DcBleDevice t_device : t_list) {
				DCCharUtils.showLogE(TAG,
						"address::" + t_device.getAddress());
				list.add(t_device);
			}
		}
	}

	/** 处理刷卡返回的卡类型 **/
	private void dealOpenDevice(Map<String, String> resMap) {

		DCCharUtils.showLogD(TAG, "dealOpenDevice...");

		if (resMap == null) {
			DCCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return;
		}

		String state = resMap.get("0000");

		if ("0001".equals(state)) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
		} else if ("0002".equals(state)) {
			m_swiperControllerListener.onTimeout();
		} else {
			// 卡类型: 2 -- IC卡, 1 -- 磁条卡, 3 -- 射频卡, 4 -- 取消键
			String v1 = resMap.get("01");
			if (v1 != null) {
				if (v1.charAt(0) == '\u0002') {
					if (!isTransfering)
						mHandler.sendEmptyMessage(1025);
				} else if (v1.charAt(0) == '\u0001') {

					if (!isTransfering)
						mHandler.sendEmptyMessage(1021);
				} else if (v1.charAt(0) == '\u0003') {
					if (!isTransfering)
						mHandler.sendEmptyMessage(1066);
				} else if (v1.charAt(0) == '\u0004') {
					if (!isTransfering) {
						isTransfering = false;

						m_swiperControllerListener.onPressCancleKey();

						return;
					}
				} else {
					m_swiperControllerListener
							.onError(DCSWIPER_ERROR_FAILED);
				}

				m_swiperControllerListener.onDetectedCard();
			}

			String v2 = resMap.get("02");
			if (v2 != null) {
				DcConstant.MACKey = v2;
			}
		}
	}

	/**
	 * 解析磁条返回的值
	 */
	private Map<String, String> getTrackInfoTLV(Map<String, String> resMap) {

		Map<String, String> upcardinfo = new HashMap<String, String>();

		DCCharUtils.showLogD(TAG, "getTrackInfoTLV...");

		if (resMap == null) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return null;
		}

		String state = resMap.get("0000");
		if ("0001".equals(state)) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return null;
		} else if ("0002".equals(state)) {
			m_swiperControllerListener.onTimeout();
			return null;
		} else if ("0003".equals(state)) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_OPERATE_CARD);
			return null;
		} else if ("0005".equals(state)) {
			m_swiperControllerListener.onNeedInsertICCard();
			return null;
		} else {

			String v1 = resMap.get("01");
			if (v1 != null && !"00".equals(v1)) {
				m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
				return null;
			}

			// 随机数
			String v4 = resMap.get("04");
			if (v4 != null) {
				if (m_cardNumber == null) {
					m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
					return null;
				} else {
					upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, v4);
				}
			}
			// 卡号
			String v5 = resMap.get("05");
			if (v5 != null) {
				m_cardNumber = v5.replaceAll("F", "");
				if (m_cardNumber == null || "".equals(m_cardNumber)) {
					m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
					return null;
				} else {
					upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER,
							m_cardNumber);
				}
			}

			// 有效期
			String v6 = resMap.get("06");
			if (v6 != null) {
				upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, v6);
			} else {
				m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
				return null;
			}

			// 磁道2长度
			String v8 = resMap.get("08");
			if (v8 != null) {
				if ("00".equals(v8) || "FF".equals(v8)) {
					m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_TRACK2);
					return null;
				}
			}
			// 磁道3长度
			String v9 = resMap.get("09");
			if (v9 != null) {

				if ("00".equals(v9)) {
				} else if ("FF".equals(v9)) {
				}
			}
			// [Choice] 磁道2
			String v10 = resMap.get("0A");
			if (v10 != null && v10.length() > 0) {
				upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, v10);
				upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH,
						String.valueOf(v10.length()));
			}
			// [Choice] 磁道3
			String v11 = resMap.get("0B");
			if (v11 != null && v11.length() > 0) {
				upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK3, v11);
				upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH,
						String.valueOf(v11.length()));
			}
			upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");
			upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "00");
			return upcardinfo;
		}
	}

	/** 处理MAC码的返回值 */
	private String dealMacTLV(Map<String, String> resMap) {
		DCCharUtils.showLogD(TAG, "dealMacTLV...");

		String state = resMap.get("0000");

		if ("0001".equals(state)) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return null;
		} else if ("0002".equals(state)) {
			m_swiperControllerListener.onTimeout();
			return null;
		} else {

			String strMac = resMap.get("01");

			return DCCharUtils.showResult16Str(strMac.getBytes());
		}
	}

	/*****************************
	 * 获取PINBLOCK参数解析 *
	 ******************************/
	private String dealPinBlock(Map<String, String> resMap) {
		DCCharUtils.showLogD(TAG, "dealPinBlock...");

		String state = resMap.get("0000");

		if ("0001".equals(state)) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);

			return null;
		} else if ("0002".equals(state)) {
			m_swiperControllerListener.onTimeout();

			return null;
		} else {

			String pinBlock = resMap.get("01");

			return pinBlock;
		}
	}

	private void dealPinBlockForListener(Map<String, String> resMap) {
		DCCharUtils.showLogD(TAG, "dealPinBlock...");

		if (resMap == null) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return;
		}

		String state = resMap.get("0000");

		if ("0001".equals(state)) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return;
		} else if ("0002".equals(state)) {
			m_swiperControllerListener.onTimeout();
			return;
		} else {

			String v01 = resMap.get("01");

			if (v01 == null) {
				m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
				return;
			}

			if (v01.equals("00")) {
				m_swiperControllerListener.onPressCancleKey();
				return;
			}

			String pinBlock = resMap.get("02");

			if (pinBlock == null) {
				m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
				return;
			}

			m_swiperControllerListener.onReturnPinBlock(pinBlock);
		}
	}

	/**
	 * PBOC交易返回值 接口解析
	 */
	private Map<String, String> dealPBOCTransTLV(Map<String, String> resMap) {

		DCCharUtils.showLogD(TAG, "dealPBOCTransTLV...");

		Map<String, String> iccardinfo = new HashMap<String, String>();

		if (resMap == null) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return null;
		}

		String state = resMap.get("0000");

		if ("0001".equals(state)) {

			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);

			return null;

		} else if ("0002".equals(state)) {

			m_swiperControllerListener.onTimeout();

			return null;

		}

		else if ("0003".equals(state)) {

			m_swiperControllerListener.onError(DCSWIPER_ERROR_OPERATE_CARD);

			return null;

		} else {

			String v_57 = resMap.get("57");// 57域[TLV]

			if (v_57 == null) {
				m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_TRACK2);

				return null;

			} else {

				iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH,
						String.valueOf(v_57.length()));
				iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, v_57);
			}

			String reg_55_5A = resMap.get("5A");// 5A域[TLV]
			if (reg_55_5A != null) {
				m_cardNumber = reg_55_5A.replaceAll("F", "");

				if (m_cardNumber == null || "".equals(m_cardNumber)) {
					m_swiperControllerListener
							.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
					return null;
				}

				iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER,
						m_cardNumber);
			}

			String v_5F34 = resMap.get("5F34");// 5F34域[TLV]
			if (v_5F34 == null || "".equals(v_5F34)) {
				iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_CRDSQN, "00");
			} else {
				iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_CRDSQN, v_5F34);
			}

			String v_5F24 = resMap.get("5F24");// 5F24域[TLV]
			if (v_5F24 == null || "".equals(v_5F24)) {
				iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, "00");
			} else {
				iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, v_5F24);
			}

			// 交易结果
			String v_DF75 = resMap.get("DF75");// DF75域

			if (v_DF75 != null) {

				if ("09".equals(v_DF75)) {

					String region_55_Str = resMap.get("55");// 55域TAG数据

					DCCharUtils.showLogD(TAG, "region_55_Str::"
							+ region_55_Str);

					iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_ICDATA,
							region_55_Str);
					iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");
				} else if ("03".equals(v_DF75)) {

					String region_55_Str = resMap.get("55");// 55域TAG数据

					DCCharUtils.showLogD(TAG, "region_55_Str::"
							+ region_55_Str);

					iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_ICDATA,
							region_55_Str);
					iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "00");

				} else if ("02".equals(v_DF75)) {

					m_swiperControllerListener
							.onError(DCSWIPER_ERROR_TRANS_REFUSE);

					return null;

				} else if ("05".equals(v_DF75)) {

					m_swiperControllerListener
							.onError(DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW);

					return null;

				} else {

					m_swiperControllerListener
							.onError(DCSWIPER_ERROR_TRANS_EXCEPTION);

					return null;
				}
			}

			return iccardinfo;
		}
	}
}
