/*
 * Bridges a BluetoothChatService to a caller's Handler. The chat service reports back through
 * btHandler, which relays state changes as message 1 and passes received bytes through domsg,
 * which sends them on as message 0 with the byte count in arg1 and the array in obj. domsg keeps
 * pairing state in fields across reads, so a multi-byte character split between two reads reaches
 * the caller whole.
 */
package backPower.Bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class BluetoothService {
	
	Context mcontext;
	private final Handler mHandler;
	private final BluetoothAdapter mAdapter;
    // Name of the connected device
    private String mConnectedDeviceName = null;
	private String Target_add=null;
    BluetoothChatService mChatService;
    
	boolean Toasten = true;
	/**
	 * btHandler is a field initializer, so it is already set when the chat service is built here.
	 */
	public BluetoothService(Context context,Handler handler) {
        mcontext = context;
        mHandler = handler;
        mChatService = new BluetoothChatService(context,btHandler);
        // Get the local Bluetooth adapter
        mAdapter = BluetoothAdapter.getDefaultAdapter();
		mChatService.start();

	}
	public void BluetoothConnect(String add){
		// The address is kept before connecting, so Target_address reports it even if the
		// connection never completes.
		this.Target_add = add;
        BluetoothDevice device = mAdapter.getRemoteDevice(add);
        // Attempt to connect to the device
		
		mChatService.connect(device);
   
	}

	public boolean BluetoothSend(byte[] buf){
    	// state 3: connected
    	if (mChatService.getState() != 3) {
            return false;
        }
        mChatService.write(buf);
        return true;
    }
	public boolean is_cennected(){
    	if (mChatService.getState() != 3) {
            return false;
        }
        return true;
    }
	public String Target_address(){
		return this.Target_add;
	}
	/**
	 * Stays null until the chat service sends the device-name message (what 4).
	 */
	public String Target_Name(){
		return this.mConnectedDeviceName;
	}
	/**
	 * Gates every Toast this class shows.
	 */
	public void Set_Toast_Enable(boolean en){
		this.Toasten = en;
	}
	public void Stop(){
    	if (mChatService != null) 
    		mChatService.stop();
    }
    // The Handler that gets information back from the BluetoothChatService
	@SuppressLint("HandlerLeak")
    private final Handler btHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // state change
                Log.i("BluetoothService", "MESSAGE_STATE_CHANGE: " + msg.arg1);
        		mHandler.obtainMessage(1, msg.arg1, -1).sendToTarget();
                switch (msg.arg1) {
                case 2: // connecting
                    if (Toasten) Toast.makeText(mcontext,"Connecting...", Toast.LENGTH_LONG).show();
                    break;
                case 3: // connected
                    // A new link starts with no held byte, so stale pairing state from a previous
                    // connection cannot be prepended to fresh data.
                    hz_high = false;
                    last_hz_high = false;
                    if (Toasten) Toast.makeText(mcontext,"Connected to " + mConnectedDeviceName, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case 2: // data read
                
                byte[] readBuf = (byte[]) msg.obj;
                domsg(readBuf,msg.arg1);
                Log.d("read",String.valueOf(msg.arg1)+ " bytes");
                break;
            case 4: // device name
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString("Device_name");
                break;
            case 5: // toast
                if (Toasten) Toast.makeText(mcontext,msg.getData().getString("Toast"),
                               Toast.LENGTH_SHORT).show();
                break;
            }

        }
    };
    private byte last_byte = 0;
    private boolean hz_high = false;
    private boolean last_hz_high = false;
    // Forwards received bytes, holding back a trailing lead byte (high bit set)
    // until its second byte arrives in the next read.
    private void domsg(byte[] msg,int len){
    	// hz_high carries over from the previous read, so when that read ended on a held lead
    	// byte, this read's first byte is taken as its partner. After the scan, hz_high is true
    	// only if the last byte here is an unpaired lead byte. Example: reading 41 C4 E3 80 sends
    	// 41 C4 E3 and holds 80, then reading 81 42 sends 80 81 42.
    	for (int i=0;i<len;i++){
    		if (hz_high){
    			hz_high = false;
    		}else if ((msg[i] & 0x80) == 0x80){
    			hz_high = true;
    		}
    	}
    	if (hz_high){
    		if (last_hz_high){
    			last_hz_high = false;
    			// The held byte from the last read goes first and this read's last byte is held
    			// back, so the length stays len.
    			byte[] temp = new byte[len] ;
    			temp[0] = last_byte;
    			for (int i=0;i<len-1;i++){
    				temp[i+1] = msg[i];
    			}
        		mHandler.obtainMessage(0, len, -1, temp).sendToTarget();

    		}else{
    			// A one-byte read that is itself a lead byte sends nothing and is only held.
    			if (len-1 > 0){
    				byte[] temp = new byte[len-1] ;
    				for (int i=0;i<len-1;i++){
    					temp[i] = msg[i];
    				}
        		mHandler.obtainMessage(0, len-1, -1, temp).sendToTarget();
    			}
    		}
			last_hz_high = true;
			last_byte = msg[len-1];
    	}else{
			if (last_hz_high){
    			last_hz_high = false;
    			byte[] temp = new byte[len+1] ;
    			temp[0] = last_byte;
    			for (int i=0;i<len;i++){
    				temp[i+1] = msg[i];
    			}
        		mHandler.obtainMessage(0, len+1, -1, temp).sendToTarget();
        		return;
			}
        // The raw buffer is passed along, and arg1 tells the receiver how many bytes are valid.
        mHandler.obtainMessage(0, len, -1, msg).sendToTarget();
    	}
    }
}
