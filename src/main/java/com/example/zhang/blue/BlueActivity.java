/*
 * Finds, pairs with and connects to a Bluetooth audio device, and reflects the state in a logo
 * image, a status text and two buttons. onCreate builds the views, registers one receiver for
 * discovery, bond, adapter and pairing broadcasts, and adopts any device already connected as
 * headset, A2DP or health. Discovery filters devices by class into myDevice and bonds them; when
 * discovery ends a HEADSET proxy connects myDevice. A completed bond saves the device name and
 * address in the "BLUE" preferences and adjusts audio through AudioSetUtil. myDevice, isPP and the
 * two profile proxies are shared by the receiver, the click handlers and onDestroy.
 */
package com.example.zhang.blue;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.CompatStatusBarActivity;

import java.lang.reflect.Method;
import java.util.List;

public class BlueActivity extends CompatStatusBarActivity {
    /**
     * True once a device is bonded or found connected; the stop button then disables the adapter
     * instead of searching again.
     */
    private boolean isPP = false;
    TextView mTextView;

    Button searchBlueBtn;
    Button stopBlueBtn;

    BluetoothAdapter bluetoothAdapter;
    BluetoothDevice device;
    /**
     * Adapter enabled state, read again on every stop button click before it is used.
     */
    boolean isOpen;

    /**
     * Holds BLUE_NAME and BLUE_ADDRESS of the last device that reached BOND_BONDED.
     */
    SharedPreferences mSharedPreferences;


    ImageView goBack;
    ImageView logoIV;
    Button goBackBtn;
    TextView mDeviceTV;
    TextView cancelBtn;


    /**
     * Set by startLoading so noLoaded and isLoaded can stop the running animation; null until the
     * first search.
     */
    AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        // The toolbar and status bar are tinted only on KitKat and later; on older versions both
        // are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int hpColor = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(hpColor);
            setImmersiveStatusBar(false, hpColor);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }

        String SPCache = "BLUE";
        mSharedPreferences = getSharedPreferences(SPCache, Context.MODE_PRIVATE);

        // init() must run before the adapter check below, because the null-adapter branch writes
        // to mTextView and the buttons that init assigns.
        init();

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // One receiver serves all five actions and is unregistered in onDestroy.
        registerReceiver(mReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter both buttons are hidden, so neither click handler that calls
        // bluetoothAdapter can run.
        if (bluetoothAdapter == null) {
            // 没有蓝牙搜索模块
            mTextView.setText("抱歉，没有找到您手机上\n的蓝牙设备,无法使用此功能");
            stopBlueBtn.setVisibility(View.GONE);
            searchBlueBtn.setVisibility(View.GONE);

        } else {
            bluetoothAdapter.getName();
            String blueAddress = bluetoothAdapter.getAddress();

            Log.e("blue", "blueAddress:" + blueAddress);

            Log.e("blue", bluetoothAdapter.isEnabled() + "");

            // Only when the adapter is already on does the screen look for a profile that already
            // has a connected device.
            if (bluetoothAdapter.isEnabled()) {
                int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                int health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
                final int f = -1;
                int i = f;
                // Headset wins over A2DP, which wins over health; i stays -1 when none is
                // connected. Example: headset disconnected and A2DP connected gives i = A2DP.
                if (headset == BluetoothProfile.STATE_CONNECTED) {
                    i = BluetoothProfile.HEADSET;
                } else if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                    i = BluetoothProfile.A2DP;
                } else if (health == BluetoothProfile.STATE_CONNECTED) {
                    i = BluetoothProfile.HEALTH;
                }

                Log.e("blue--------", "" + i);

                if (i != f) {
                    // The proxy arrives later in onServiceConnected, and the UI switches to the
                    // linked state there.
                    bluetoothAdapter.getProfileProxy(BlueActivity.this, new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceDisconnected(int profile) {

                        }

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {

                            List<BluetoothDevice> mDevices = proxy.getConnectedDevices();

                            final String address = mSharedPreferences.getString("BLUE_ADDRESS", "");

                            if (mDevices != null && mDevices.size() > 0) {

                                // With several connected devices, the last one in the list ends up
                                // in myDevice.
                                for (BluetoothDevice device : mDevices) {

                                    Log.e("blue--------", device.getName() + "," + device.getAddress());

                                    myDevice = device;

                                    // An A2DP proxy is kept for the disconnect in removeBond and
                                    // is closed in onDestroy; any other proxy is closed right
                                    // after this loop.
                                    if (profile == BluetoothProfile.A2DP) {
                                        bluetoothHeadset2 = (BluetoothA2dp) proxy;
                                    }

                                    isLoaded();

                                    isLoaded();
                                    mTextView.setText(getString(R.string.linked));
                                    stopBlueBtn.setText(getString(R.string.dislink));
                                    isPP = true;
                                    searchBlueBtn.setVisibility(View.GONE);

                                }
                            }
                            if (proxy != bluetoothHeadset2) {
                                bluetoothAdapter.closeProfileProxy(profile, proxy);
                            }
                        }
                    }, i);
                }
            }

            isOpen = bluetoothAdapter.isEnabled();
        }


    }


    /**
     * Calls the device's createBond method by reflection through btClass and returns its Boolean
     * result unboxed; reflection failures and a null result reach the caller as exceptions.
     */
    public static boolean createBond(Class btClass, BluetoothDevice btDevice)
            throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();

    }

    /**
     * The device being worked on: set by the connected-device scan in onCreate and by each
     * matching discovery result, and used for the PIN reply, connecting and unbonding.
     */
    BluetoothDevice myDevice;
    /**
     * HEADSET proxy obtained when discovery finishes; an earlier one is closed before it is
     * replaced.
     */
    BluetoothHeadset bluetoothHeadset;
    /**
     * A2DP proxy kept from onCreate; removeBond needs it for the disconnect call.
     */
    BluetoothA2dp bluetoothHeadset2;

    /**
     * First, when an A2DP proxy is held, disconnects btDevice through the A2DP class's disconnect
     * method by reflection; failures there are only logged. Then calls removeBond on btDevice by
     * reflection, and errors from that step reach the caller.
     */
    public boolean removeBond(Class btClass, BluetoothDevice btDevice) throws Exception {

        try {
            if (btDevice != null && bluetoothHeadset2 != null) {
                Method connect = BluetoothA2dp.class.getMethod("disconnect", BluetoothDevice.class);
                connect.setAccessible(true);
                connect.invoke(bluetoothHeadset2, btDevice);
            }
            Log.e("blue", "断开完成:");
        } catch (Exception e) {
            Log.e("blue", e.toString());
        }

        Method removeBondMethod = btClass.getMethod("removeBond");
        Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    /*广播接收器*/
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Each intent goes through separate checks for different actions, so at most one branch
        // acts on a given broadcast.
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e("Blue", "action:" + action);
            // Only pairing requests for myDevice are handled here: the broadcast is aborted, the
            // fixed PIN is passed to ClsUtils.setPin and the method returns. Requests for other
            // devices are left alone.
            if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")
                    && myDevice != null && myDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                BluetoothDevice mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                try {
                    abortBroadcast();
                    ClsUtils.setPin(mBluetoothDevice.getClass(), mBluetoothDevice, "0000");
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            /**获得蓝牙广播数据*/
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 在找到设备时,搜索到一个设备就会发送一个广播
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 通过BluetoothDevice对象获得设备名和MAC地址
                Log.e("Blue", device.getName() + ":" + device.getAddress() + ":" + device.getUuids());

                // 按设备类别筛选音视频设备
                if (device.getBluetoothClass().getDeviceClass() >= 1024 && device.getBluetoothClass().getDeviceClass() <= 1280) {
                    // The device class must lie in 1024..1280 inclusive. Every match overwrites
                    // myDevice and starts bonding, so with several matches the last one found is
                    // the one connected when discovery ends.
                    myDevice = device;

                    try {

                        // createBond is called only on KitKat and later; progress comes back as
                        // ACTION_BOND_STATE_CHANGED.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            boolean bonded = myDevice.createBond();
                            Log.e("blue", "绑定完成:" + bonded);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 在搜索完成后发送
                if (myDevice == null) {
                    // myDevice is null only when neither onCreate nor this scan set it; the logo
                    // then shows its idle image and the button text becomes R.string.btn_relink.
                    Log.e("Blue", "find over");
                    mTextView.setText("没有找到您的故事机，请确保\n您的故事机已经打开");
                    noLoaded();
                    stopBlueBtn.setText(getString(R.string.btn_relink));

                } else {

                    // Connects myDevice through the HEADSET profile once that proxy is ready.
                    Log.e("Blue", "myDevice 不是空");

                    bluetoothAdapter.getProfileProxy(BlueActivity.this, new BluetoothProfile.ServiceListener() {
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {

                            Log.e("Blue", "onServiceConnected" + profile);
                            // Closes an earlier HEADSET proxy so that only one is held.
                            if (bluetoothHeadset != null) {
                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
                            }
                            bluetoothHeadset = (BluetoothHeadset) proxy;

                            Class<BluetoothHeadset> btHeadsetCls = BluetoothHeadset.class;
                            try {
                                // connect is looked up on the HEADSET class by reflection; any
                                // failure shows an error text and makes the search button visible
                                // again.
                                Method connect = btHeadsetCls.getMethod("connect", BluetoothDevice.class);
                                connect.setAccessible(true);
                                connect.invoke(bluetoothHeadset, myDevice);
                                Log.e("blue", "连接完成:");
                            } catch (Exception e) {
                                mTextView.setText("连接异常，请您重试");
                                searchBlueBtn.setVisibility(View.VISIBLE);
                            }

                        }

                        public void onServiceDisconnected(int profile) {
                            Log.e("Blue", "onServiceDisconnected" + profile);
                        }
                    }, BluetoothProfile.HEADSET);

                }
            }

            /*蓝牙配对状态改变*/
            if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // Reacts to bond changes of any device, not only myDevice.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                String address = device.getAddress();

                // The default of -1 matches none of the cases, so an intent without the extra is
                // ignored.
                int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                switch (bond) {
                    case BluetoothDevice.BOND_NONE:
                        Log.e("Blue", "BOND_NONE 删除配对");

                        noLoaded();

                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.e("Blue", "BOND_BONDING 正在配对");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.e("Blue", "BOND_BONDED 配对成功");
                        // commit writes synchronously; BLUE_NAME is the value shown by init and by
                        // the logo click.
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putString("BLUE_NAME", name);
                        editor.putString("BLUE_ADDRESS", address);
                        editor.commit();

                        isLoaded();

                        // After bonding, audio routing goes through AudioSetUtil, which starts SCO
                        // only when A2DP is off.
                        AudioSetUtil audioSetUtil = new AudioSetUtil();
                        audioSetUtil.setBluePlay(context);

                        mTextView.setText(getString(R.string.linked));
                        stopBlueBtn.setText(getString(R.string.dislink));

                        isPP = true;
                        searchBlueBtn.setVisibility(View.GONE);

                        break;
                }
            }

            /*蓝牙开启状态改变*/
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // ERROR as the default matches no case, so an intent without the state is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF://手机蓝牙关闭
                        Log.e("Blue", "STATE_OFF 手机蓝牙关闭");

                        noLoaded();

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e("Blue", "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e("Blue", "STATE_ON 手机蓝牙开启");


                        // Once the adapter reports STATE_ON, a search starts on its own; this is
                        // how enabling Bluetooth from the stop button leads to discovery.
                        mTextView.setText(getString(R.string.linking));
                        stopBlueBtn.setText(getString(R.string.dislink));

                        startSearchBlue();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.e("Blue", "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                }

            }


        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only request code 1001; on success a search starts, otherwise the screen shows
        // R.string.no_blue, isPP is cleared and the stop button is set to R.string.btn_link.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                Log.e("Blue", "成功");
                mTextView.setText(getString(R.string.linking));
                startSearchBlue();
                stopBlueBtn.setText(getString(R.string.dislink));
            } else {
                mTextView.setText(getString(R.string.no_blue));

                stopBlueBtn.setVisibility(View.VISIBLE);
                isPP = false;
                stopBlueBtn.setText(getString(R.string.btn_link));
            }
        }

    }


    /*** 初始化控件  监听事件*/
    private void init() {
        // Binds views and click handlers; the handlers read bluetoothAdapter only when clicked,
        // after onCreate has assigned it.
        goBack = (ImageView) findViewById(R.id.go_back);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        logoIV = (ImageView) findViewById(R.id.image);
        mDeviceTV = (TextView) findViewById(R.id.device);

        cancelBtn = (TextView) findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unbonding needs a device; exceptions from removeBond are caught and logged here.
                if (myDevice != null) {
                    try {
                        Log.e("blue", myDevice.getAddress());
                        Log.e("blue", myDevice.getName());
                        boolean removed = removeBond(myDevice.getClass(), myDevice);
                        Log.e("blue", "解除完成" + removed);
                    } catch (Exception e) {
                        Log.e("blue", "Exception");
                        e.printStackTrace();
                    }
                } else {
                    Log.e("blue", "myDevice 是空");
                }
            }
        });

        logoIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceTV.setVisibility(View.VISIBLE);
                String name = mSharedPreferences.getString("BLUE_NAME", " ");
                mDeviceTV.setText("已经配对故事机:" + name);
            }
        });

        // The saved name is shown at start, or a single space when nothing has been saved yet.
        mDeviceTV.setVisibility(View.VISIBLE);
        String name = mSharedPreferences.getString("BLUE_NAME", " ");
        mDeviceTV.setText("已经配对故事机:" + name);

        goBackBtn = (Button) findViewById(R.id.goBack);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        stopBlueBtn = (Button) findViewById(R.id.stop_blue);
        stopBlueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three outcomes: adapter on and paired disables Bluetooth; on and not paired
                // starts a new search; off enables the adapter, whose STATE_ON broadcast then
                // starts the search.
                isOpen = bluetoothAdapter.isEnabled();
                if (isOpen) {
                    Log.e("Blue", "isClose" + isOpen);
                    if (isPP) {
                        bluetoothAdapter.disable();
                        mTextView.setText(getString(R.string.no_link));
                        stopBlueBtn.setText(getString(R.string.btn_link));

                    } else {
                        mTextView.setText(getString(R.string.linking));
                        stopBlueBtn.setText(getString(R.string.dislink));

                        //重新查找
                        startSearchBlue();
                    }
                } else {
                    Log.e("Blue", "isClose" + isOpen);
                    stopBlueBtn.setText(getString(R.string.dislink));
                    bluetoothAdapter.enable();
                }
            }
        });

        mTextView = (TextView) findViewById(R.id.text);

        searchBlueBtn = (Button) findViewById(R.id.search_story_math);
        searchBlueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles discovery: stops it when running, otherwise starts it and relabels the
                // button.
                if (bluetoothAdapter.isDiscovering()) {
                    searchBlueBtn.setText(getString(R.string.btn_relink));
                    stopSearchBlue();
                } else {
                    Log.e("Blue", "重新查找");
                    mTextView.setText(getString(R.string.linking));
                    startSearchBlue();
                    searchBlueBtn.setText("停止查找");
                }


            }
        });


    }


    private void startLoading() {

        // a_loading must be an AnimationDrawable for the cast below; it is kept in
        // animationDrawable so the other image methods can stop it.
        logoIV.setImageResource(R.drawable.a_loading);

        animationDrawable = (AnimationDrawable) logoIV.getDrawable();
        Log.e("animationDrawable", "start");
        animationDrawable.start();
    }

    /**
     * Stops any animation and shows the image used when no device is found, the bond is removed or
     * Bluetooth turns off.
     */
    private void noLoaded(){
        Log.e("animationDrawable", "stop");
        if (animationDrawable !=null) animationDrawable.stop();
        logoIV.setImageResource(R.drawable.story_machine_b);
    }

    /**
     * Stops any animation and shows the image used for the bonded or connected state.
     */
    private void isLoaded() {
        Log.e("animationDrawable", "stop");
        if (animationDrawable !=null) animationDrawable.stop();
        logoIV.setImageResource(R.drawable.story_machine_w);
    }


    private void startSearchBlue() {

        // The animation starts before discovery; results come back as ACTION_FOUND broadcasts and
        // end with ACTION_DISCOVERY_FINISHED.
        startLoading();

        bluetoothAdapter.startDiscovery();
    }

    private void stopSearchBlue() {

        // Stopping a search by hand shows the bonded-state image, not the idle one.
        isLoaded();

        bluetoothAdapter.cancelDiscovery();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Don't forget to unregister the ACTION_FOUND receiver.
        unregisterReceiver(mReceiver);
        // Closes whichever profile proxies are still held, each with the profile it was obtained
        // for.
        if (bluetoothHeadset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        }
        if (bluetoothHeadset2 != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothHeadset2);
        }
    }
}
