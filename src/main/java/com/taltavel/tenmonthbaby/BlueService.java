/*
 * An Android bound service that opens an RFCOMM Bluetooth link to the device whose address the
 * application holds, reads its byte stream, and splits it into framed packets for analysis.
 * start() launches a ConnectThread, and on success that thread hands the socket to a ReadThread.
 * The ReadThread appends each read to a store buffer, scans it for headed packets, copies each
 * packet that passes its check into one of 54 reusable BluetoothData slots, and queues the slot
 * index. A HandleThread takes indexes off that queue under mUnhandleDataLock and passes each slot
 * to the WaveFile through analyse(). A failed connect or read reaches the OnExceptionExitListener,
 * while cancel() stops reading without that callback.
 */
package com.taltavel.tenmonthbaby;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class BlueService extends Service {
    private static final String TAG = "BlueService";
    /**
     * Set by start() and cleared by the thread at the end of its run() or by its cancel(); start()
     * cancels any live thread before it makes a new one.
     */
    private ConnectThread mConnectThread = null;
    /**
     * The one reader of the socket, replaced in ConnectThread.run() under the service lock and set
     * to null by cancel() or when a read fails.
     */
    private ReadThread mReadThread = null;
    /**
     * Created by the first ReadThread.run() that finds it null, and cleared by the handler itself
     * when it exits, so a later reader starts a fresh one.
     */
    private HandleThread mHandleThread = null;

    /**
     * Default adapter taken once at construction; start() uses it to turn the stored address into
     * mDevice.
     */
    private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Kept across calls: if the application address is null, start() reuses the device from an
     * earlier call, and if none was ever set no connect thread starts.
     */
    private BluetoothDevice mDevice;
    /*
     * 规定固定的UUID
     */
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Member fields
    public static final int STATE_NONE = 0; // we're doing nothing
    /**
     * start() sets CONNECTING even when it starts no connect thread; a ConnectThread keeps its
     * socket only if the state is still CONNECTING when its connect returns.
     */
    public static final int STATE_CONNECTING = 1; // now initiating an outgoing
                                                  // connection
    public static final int STATE_CONNECTED = 2; // now connected to a remote
                                                 // device
    private int mState;

    /**
     * Called through connectionLost() on the connect or read thread, so the listener runs on that
     * thread.
     */
    OnExceptionExitListener mOnExceptionExitListener;

    /**
     * Held by the ReadThread around each blocking read and parse.
     */
    private Object lock = new Object();

    /**
     * Guards mReads and is the monitor the handler waits on, both for new indexes and for
     * cancle().
     */
    private Object mUnhandleDataLock = new Object();

    // 保存数据的buffer
    private BluetoothData[] mData = null;
    /**
     * Raw read target of 3072 bytes, allocated when the first reader starts and kept for later
     * connections.
     */
    private byte[] mBuffer = null;
    /**
     * 4096-byte window of unparsed bytes; the live region runs from mPos for mLen bytes, both held
     * by the current ReadThread.
     */
    private byte[] mStoreBuffer = null;
    /**
     * Slot filled last; findAvaildBuffer() advances it before searching, so slots are reused in
     * ring order.
     */
    private int mIndex = 0;
    /**
     * FIFO of mData indexes that the reader has filled and the handler has not yet taken.
     */
    private ArrayList<Integer> mReads = new ArrayList<Integer>();

    /**
     * Created once, with the device name, when the first reader starts; analyse(), changeBeat()
     * and changeTocoResetState() all delegate to it.
     */
    private WaveFile mWaveFile;
    /**
     * Passed to every analyse() call, and set back to false when the handler is cancelled.
     */
    private boolean isRecord = false;

    /**
     * True until start() runs and again after cancel(). A ReadThread that begins while it is true
     * cancels itself, and on exit it clears the socket, state and handler only when it is true.
     */
    private boolean isSetCancel = true;

    /**
     * Cleared after each successful read.
     */
    private boolean dataLostFlag = false; // 数据丢失标志

    /**
     * Guards writes to dataLostFlag; the getter reads without it.
     */
    private Object mLock = new Object();
    
    /**
     * The connected socket, published by ConnectThread and set to null on a read failure or a
     * cancel(); sendByBluetooth() and getSocketValue() read it.
     */
    private BluetoothSocket mSocket;
    
    public boolean isDataLostFlag() {
        return dataLostFlag;
    }
    
    public void setDataLostFlag(boolean dataLostFlag) {
        synchronized (mLock) {
            this.dataLostFlag = dataLostFlag;
        }
    }

    /**
     * One binder for all clients; it returns this service instance, so clients call its methods
     * directly.
     */
    private final IBinder mBinder = new BlueBinder();

    public class BlueBinder extends Binder {
        public BlueService getService() {
            return BlueService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Called when a connect or read fails, not when cancel() stops the reader.
     */
    public interface OnExceptionExitListener {
        public void onExceptionExit();
    }

    /**
     * Only one listener is held, and a later call replaces the earlier one.
     */
    public void setOnExceptionExitListener(OnExceptionExitListener listener) {
        mOnExceptionExitListener = listener;
    }

    /*
     * 开始建立连接,开始的时候调用的函数
     */
    public synchronized void start() {
        XLog.i(TAG, "start");
        // Cleared first so the next ReadThread runs rather than cancelling itself, and so a reader
        // cancelled below leaves mSocket and state for the new connection.
        isSetCancel = false;
        // 取消其他正在尝试连接的线程
        if (mConnectThread != null) {
            // A connect thread cancelled here may still finish; the mConnectThread == this check
            // in its run() keeps its failure from being reported.
            if (mConnectThread.isAlive()) {
                mConnectThread.cancel();
            }
            mConnectThread = null;
        }
        // 取消其他正在处理连接的线程
        if (mReadThread != null) {
            if (mReadThread.isAlive()) {
                mReadThread.cancel();
            }
            mReadThread = null;
        }
        if (mHandleThread != null) {
            if (mHandleThread.isAlive()) {
                // The field is cleared below, so the next reader creates a fresh handler instead
                // of reusing this one.
                mHandleThread.cancle();
            }
            mHandleThread = null;
        }
        // The target address is read from the application object, so it must be stored there
        // before start() is called.
        String address = ((BabyApplication) getApplication()).getAddress();
        XLog.i(TAG, "" + address);
        if (address != null) {
            mDevice = mAdapter.getRemoteDevice(address);
        }
        // mConnectThread was cleared above, so a thread starts whenever a device is known.
        if (mConnectThread == null && mDevice != null) {
            mConnectThread = new ConnectThread();
            mConnectThread.start();
        }
        // Set after the thread starts, but start() holds the service lock until it returns and the
        // thread takes that lock before it reads mState, so the thread sees CONNECTING.
        setState(STATE_CONNECTING);
    }

    /*
     * 设置当前连接的状态
     */
    private synchronized void setState(int state) {
        // Synchronized like getConnState(), so a state written here is seen by the connect thread.
        XLog.i(TAG, "setState() " + mState + " -> " + state);
        mState = state;
    }

    /*
     * 获取当前连接的状态
     */
    public synchronized int getConnState() {
        return mState;
    }

    /*
     * 连接断开后的处理
     */
    private void connectionLost() {
        // Also reached when a connect fails, so the listener cannot tell a failed connect from a
        // dropped link.
        setState(STATE_NONE);
        // 通知监听器已经断开连接
        if (mOnExceptionExitListener != null) {
            XLog.v(TAG, "mOnExceptionExitListener()");
            mOnExceptionExitListener.onExceptionExit();
        }
    }

    /*
     * 取消所有的连接 
     */
    public void cancel() {
        XLog.w(TAG, "cancel()");
        XLog.w(TAG, mReadThread == null ? "mReadThread=null" : "not null");
        // Only the reader is stopped here. With this flag true, the reader's exit path also
        // cancels the handler, clears mSocket and sets STATE_NONE.
        isSetCancel = true;
        
        // 取消其他正在处理连接的线程
        if (mReadThread != null) {
            mReadThread.cancel();
            mReadThread = null;
        }
    }
    
    public void analyse(BluetoothData bluetoothData, boolean isExited, boolean isRecord) {
        // mWaveFile is created only by a reader's allocBuffer(), and the handler that calls this
        // starts after that.
        mWaveFile.analyse(bluetoothData, isExited, isRecord);
    }
    
    public byte[] getCurrData() {
        // Null until a reader has started and created the wave file.
        if (mWaveFile != null) {
            return mWaveFile.getCurrData();
        }
        return null;
    }
    
    public void clearCurrData() {
        if (mWaveFile != null) {
            mWaveFile.clearFhrData();
        }
    }
    
    public void changeBeat(byte[] value) {
        mWaveFile.changeBeat(value);
    }
    
    public void changeTocoResetState(byte[] value) {
        mWaveFile.changeTocoResetState(value);
    }
    
    /*
     * 出列一个未被处理的数据块
     */ 
    public BluetoothData getUnhandleData() {
        // Waits at most once; a notify from cancle(), or any wake that finds the queue empty,
        // makes this return null, which the handler loop skips.
        synchronized (mUnhandleDataLock) {
            if (mReads.size() == 0) {
                try {
                    mUnhandleDataLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            BluetoothData value = null;
            // 出列
            if (mReads.size() != 0) {
                // Taking from the front keeps FIFO order, so slots are analysed in the order their
                // packets arrived.
                int i = mReads.get(0);
                mReads.remove(0);
                value = mData[i];
            }
            return value;
        }
    }
    
    /*
     * 添加未被处理的数据块，入列
     */
    public void addUnhandleData(int index) {
        synchronized (mUnhandleDataLock) {
            mReads.add(index);
            // Wakes the handler if it is waiting in getUnhandleData().
            mUnhandleDataLock.notify();
        }
    }
    
    /*
     * 清空未被处理的数据块
     */
    public void clearUnhandleData() {
        synchronized (mUnhandleDataLock) {
            mReads.clear();
        }
        // Marks every slot free for reuse by the reader; mData must already have been allocated by
        // a reader.
        for (BluetoothData item : mData) {
            item.isHandled = true;
        }
    }
    
    /*
     * 开始录音
     */
    public void startRecord() {
        // The handler reads this on each analyse() call, so recording takes effect from the next
        // packet.
        isRecord = true;
        XLog.i(TAG, "startRecord()");
    }
    
    /*
     * 停止录音
     */
    public void stopRecord() {
        isRecord = false;
        XLog.i(TAG, "stopRecord()");
    }
    
    public void sendByBluetooth(byte[] data, int len) {
        try {
            // Writes through the socket the connect thread published; a write failure is printed
            // and not reported to the caller.
            OutputStream os = mSocket.getOutputStream();
            os.write(data, 0, len);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public BluetoothSocket getSocketValue() {
        return mSocket;
    }

    //连接线程
    private class ConnectThread extends Thread {
        /**
         * Kept in a field so cancel() can close it while connect() blocks, and set to null once
         * ownership passes to mSocket.
         */
        BluetoothSocket socket = null;
        public ConnectThread() {
        }

        @SuppressLint("NewApi")
		public void run() {
            XLog.i(TAG, "BEGIN mConnectThread" + this);

            // Make a connection to the BluetoothSocket
            try {
                // Insecure RFCOMM socket to MY_UUID; connect() blocks until the link is up or
                // fails.
                socket = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                socket.connect();
            } catch (Exception e) {
                // Close the socket
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                // The closed socket is dropped, so no reader starts on it.
                socket = null;
                Log.e(TAG, "connect() failed", e);
            }
            // getConnState() takes the service lock, so this waits for any start() still in
            // progress to return.
            XLog.i(TAG, "state=" + getConnState());
            if (null != socket) {
                // Start the connected thread
                synchronized (BlueService.this) {
                    // Checked under the service lock that start() and setState() also use, so a
                    // reader is created only while a start() request is still pending.
                    switch (mState) {
                    case STATE_CONNECTING:
                        // Situation normal. Start the connected thread.
                        if (mReadThread != null) {
                            if (mReadThread.isAlive()) {
                                mReadThread.cancel();
                            }
                            mReadThread = null;
                        }
                        // Ownership moves to mSocket before the reader is built because
                        // ReadThread's constructor reads mSocket; clearing the local keeps this
                        // thread's cancel() from closing the live socket.
                        mSocket = socket;
                        socket = null;
                        mReadThread = new ReadThread();
                        mReadThread.start();
                        setState(STATE_CONNECTED);
                        break;
                    // NONE means a failure or reset came first, and CONNECTED means another
                    // connect thread already finished.
                    case STATE_NONE:
                    case STATE_CONNECTED:
                        // Either not ready or already connected. Terminate
                        // new socket.
                        try {
                            socket.close();
                        } catch (IOException e2) {
                            Log.e(TAG, "Could not close unwanted socket", e2);
                        }
                        break;
                    }
                }
            } else if (mConnectThread == this) {
                // The failed connect is reported as a lost link, unless a newer start() has
                // replaced this thread.
                connectionLost();
            }
            XLog.i(TAG, "END mConnectThread");
            // Cleared on every exit, whether the connect succeeded or failed.
            mConnectThread = null;
        }

        public void cancel() {
            // Acts only once a socket exists; closing it makes a blocking connect() throw, and
            // run() then drops the socket.
            if (null != socket) {
                try {
                    if (null != socket) {
                        socket.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                } finally {
                    mConnectThread = null;
                }
            }
        }
    }

    private class ReadThread extends Thread {
        /**
         * Captured at construction, so cancel() and the exit path close this reader's own socket
         * even after mSocket has moved to a newer connection.
         */
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        /**
         * Set by cancel(); the loop checks it before each read and in the IOException handler.
         */
        private boolean isCancel;
        /**
         * mPos and mLen mark the unparsed region of mStoreBuffer and start at 0 for each new
         * reader.
         */
        private int mPos;
        private int mLen;

        public ReadThread() {
            // Get the BluetoothSocket input stream
            XLog.v(TAG, "create ReadThread");
            mmSocket = mSocket;
            InputStream tmpIn = null;
            try {
                tmpIn = mSocket.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }
            mmInStream = tmpIn;
            isCancel = false;
            mPos = 0;
            mLen = 0;
        }

        public void run() {
            XLog.v(TAG, "BEGIN mReadThread");
            // Buffers, slots and the wave file are shared by all readers and are only created on
            // first use.
            allocBuffer();
            // A cancel() made after start() but before this thread ran takes effect here, and the
            // loop then never reads.
            if (isSetCancel) {
                cancel();
            }
            if (mHandleThread == null) {
                mHandleThread = new HandleThread();
                mHandleThread.start();
            }
            // Keep listening to the InputStream while connected
            while (!isCancel) {
                // The lock is held across the blocking read, so any other user of it waits until
                // data arrives.
                synchronized (lock) {
                    try {
                        // One read may hold part of a packet or several packets; preHandleData and
                        // pushData sort that out.
                        int bytes = mmInStream.read(mBuffer);

                        XLog.i(TAG, "read bytes = " + bytes);

                        setDataLostFlag(false);

                        preHandleData(bytes);

                        // The whole store buffer is passed, but pushData only looks at the region
                        // from mPos for mLen bytes.
                        pushData(mStoreBuffer);
                    } catch (IOException e2) {
                        // A read ended by cancel() closing the socket is no lost link.
                        if (isCancel) {
                            break;
                        }
                        Log.e(TAG, "disconnected", e2);
                        // Shared fields are reset before the listener is told, so a listener that
                        // calls start() begins from a clean state.
                        mSocket = null;
                        mReadThread = null;
                        mHandleThread.cancle();
                        connectionLost();
                        break;
                    }
                }
            }
            // Reached after cancel(). Closes the stream and socket without notifying the listener.
            // When start() cancelled this thread, the new link's socket, handler and state stay.
            if (isCancel) {
                try {
                    mmInStream.close();
                    mmSocket.close();
                    // When start() cancelled this reader, isSetCancel is false and the field may
                    // already hold a handler started by the new reader, so that handler is left
                    // alone.
                    if (mHandleThread != null && isSetCancel) {
                        mHandleThread.cancle();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                } finally {
                    if (isSetCancel) {
                        mSocket = null;
                        setState(STATE_NONE);
                    }
                }
            }
        }

        /*
         * 将读到的数据追加到存储缓冲区中
         */
        private void preHandleData(int len) {
            // If appending would reach the end of the 4096-byte buffer, the live bytes move to the
            // front first. Example: mPos=3800, mLen=200, len=300 gives 4300 >= 4096 and 500 <=
            // 4096, so the 200 bytes move to 0..199, the read lands at 200..499 and mLen becomes
            // 500.
            if (mPos + mLen + len >= mStoreBuffer.length) {
                if (mLen + len <= mStoreBuffer.length) {
                    // Copying front to back works because i never passes mPos, so no byte is
                    // overwritten before it is read.
                    for (int i = 0; i < mLen; i++) {
                        mStoreBuffer[i] = mStoreBuffer[mPos++];
                    }
                    mPos = 0;
                    System.arraycopy(mBuffer, 0, mStoreBuffer, mLen, len);
                    mLen += len;
                } else {
                    for (int i = 0; i < mLen; i++) {
                        mStoreBuffer[i] = mStoreBuffer[mPos++];
                    }
                    mPos = 0;
                    // Even after compaction, old and new bytes do not fit, so only the first
                    // 4096-mLen new bytes are kept and the rest of this read is dropped. Example:
                    // mLen=1500, len=3000 gives count=2596 and mLen ends at 4096.
                    int count = mStoreBuffer.length - mLen;
                    System.arraycopy(mBuffer, 0, mStoreBuffer, mLen, count);
                    mLen += count;
                    Log.w(TAG, "mStoreBuffer isn't enough to store data!");
                }
            } else {
                // The read fits after the live bytes without compaction.
                System.arraycopy(mBuffer, 0, mStoreBuffer, mPos + mLen, len);
                mLen += len;
            }
            XLog.i(TAG, "mPos=" + mPos + ", mLen=" + mLen);
        }
        /*
         * 提取有效信息并可以添加到队列中
         */
        private void pushData(byte[] value) {
            // Scanning waits until at least SOUND_LENGTH (324) bytes are buffered, so a short FHR
            // packet waits in the window until enough data follows it.
            if (mLen >= BluetoothData.SOUND_LENGTH) {
                int i = mPos;
                // i stops 2 bytes before the end of the window, so value[i + 2] is always a
                // buffered byte.
                while (i < mPos + mLen - 2) {
                    // A packet starts with HEADER1, HEADER2 and a type byte, and the type selects
                    // the packet length and the check.
                    if (value[i] == BluetoothData.HEADER1 && value[i + 1] == BluetoothData.HEADER2) {
                        XLog.v(TAG, "HEADER!");
                        if (value[i + 2] == BluetoothData.SOUND) {
                            XLog.v(TAG, "Sound! left=" + (mPos + mLen - i));
                            // An incomplete packet ends the scan, and its bytes stay in the window
                            // until the next read.
                            if (mPos + mLen - i >= BluetoothData.SOUND_LENGTH) {
                                // 校验
                                if (checkSum(BluetoothData.DataType.TYPE_SOUND, value, i)) {
                                    XLog.v(TAG, "Sound checkSum() true");
                                    // When all 54 slots are still unhandled, the loop sleeps 30 ms
                                    // and retries the same packet, holding the reader and its lock
                                    // until a slot is freed.
                                    if (findAvaildBuffer()) {
                                        System.arraycopy(value, i, mData[mIndex].mValue, 0, BluetoothData.SOUND_LENGTH);
                                        mData[mIndex].dataType = BluetoothData.DataType.TYPE_SOUND;
                                        mData[mIndex].isHandled = false;
                                        addUnhandleData(mIndex);
                                        // Skips the whole packet, so its payload is not scanned
                                        // again for headers.
                                        i += BluetoothData.SOUND_LENGTH;
                                        continue;
                                    } else {
                                        // 没有空闲缓冲区时稍候重试同一个包
                                        Log.w(TAG, "Sound no avild buffer");
                                        try {
                                            Thread.sleep(30);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                } else {
                                    XLog.v(TAG, "Sound checkSum() false");
                                    // A failed check skips only the header and type bytes; the
                                    // payload is scanned again because a real packet may start
                                    // inside it.
                                    i += 3;
                                    continue;
                                }
                            } else {
                                break;
                            }
                        } else if (value[i + 2] == BluetoothData.SOUND1) {
                            XLog.v(TAG, "Sound! left=" + (mPos + mLen - i));
                            if (mPos + mLen - i >= BluetoothData.SOUND_LENGTH1) {
                                // 校验
                                if (checkSum(BluetoothData.DataType.TYPE_SOUND1, value, i)) {
                                    XLog.v(TAG, "Sound checkSum() true");
                                    if (findAvaildBuffer()) {
                                        System.arraycopy(value, i, mData[mIndex].mValue, 0, BluetoothData.SOUND_LENGTH1);
                                        mData[mIndex].dataType = BluetoothData.DataType.TYPE_SOUND1;
                                        mData[mIndex].isHandled = false;
                                        addUnhandleData(mIndex);
                                        i += BluetoothData.SOUND_LENGTH1;
                                        continue;
                                    } else {
                                        Log.w(TAG, "Sound no avild buffer");
                                        try {
                                            Thread.sleep(30);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                } else {
                                    XLog.v(TAG, "Sound checkSum() false");
                                    i += 3;
                                    continue;
                                }
                            } else {
                                break;
                            }
                        } else if (value[i + 2] == BluetoothData.FHR) {
                            XLog.v(TAG, "FHR! left=" + (mPos + mLen - i));
                            if (mPos + mLen - i >= BluetoothData.FHR_LENGTH) {
                                // 校验
                                if (checkSum(BluetoothData.DataType.TYPE_FHR, value, i)) {
                                    XLog.v(TAG, "FHR checkSum() true");
                                    if (findAvaildBuffer()) {
                                        System.arraycopy(value, i, mData[mIndex].mValue, 0, BluetoothData.FHR_LENGTH);
                                        mData[mIndex].dataType = BluetoothData.DataType.TYPE_FHR;
                                        mData[mIndex].isHandled = false;
                                        addUnhandleData(mIndex);
                                        i += BluetoothData.FHR_LENGTH;
                                        continue;
                                    } else {
                                        Log.w(TAG, "FHR no avild buffer");
                                        try {
                                            Thread.sleep(30);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                } else {
                                    XLog.v(TAG, "FHR checkSum() false");
                                    i += 3;
                                    continue;
                                }
                            } else {
                                break;
                            }
                        } else if (value[i + 2] == BluetoothData.FHR1) {
                            XLog.v(TAG, "FHR! left=" + (mPos + mLen - i));
                            if (mPos + mLen - i >= BluetoothData.FHR_LENGTH1) {
                                // 校验
                                if (checkSum(BluetoothData.DataType.TYPE_FHR1, value, i)) {
                                    XLog.v(TAG, "FHR checkSum() true");
                                    if (findAvaildBuffer()) {
                                        System.arraycopy(value, i, mData[mIndex].mValue, 0, BluetoothData.FHR_LENGTH1);
                                        mData[mIndex].dataType = BluetoothData.DataType.TYPE_FHR1;
                                        mData[mIndex].isHandled = false;
                                        addUnhandleData(mIndex);
                                        i += BluetoothData.FHR_LENGTH1;
                                        continue;
                                    } else {
                                        Log.w(TAG, "FHR no avild buffer");
                                        try {
                                            Thread.sleep(30);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                } else {
                                    XLog.v(TAG, "FHR checkSum() false");
                                    i += 3;
                                    continue;
                                }
                            } else {
                                break;
                            }
                        } else {
                            // A header pair with an unknown type byte: skip the two header bytes
                            // and keep scanning.
                            i += 2;
                        }
                    } else {
                        i++;
                    }
                }
                // Moves the window to the first byte not consumed. Example: mPos=0, mLen=400 and a
                // scan stopped at i=330 by a partial packet give mLen=70, mPos=330; if everything
                // was consumed, both become 0.
                if (i >= mPos + mLen) {
                    mPos = 0;
                    mLen = 0;
                } else {
                    mLen = mPos + mLen - i;
                    mPos = i;
                }
                XLog.v(TAG, "mPos=" + mPos + ", mLen=" + mLen);
            }
        }

        /*
         * 准备一些数据块备用
         */
        private void allocBuffer() {
            if (mData == null) {
                // 分配节点
                mData = new BluetoothData[54];
                for (int i = 0; i < mData.length; i++) {
                    mData[i] = new BluetoothData();
                }
            }
            if (mBuffer == null) {
                mBuffer = new byte[3072];
            }
            if (mStoreBuffer == null) {
                mStoreBuffer = new byte[4096];
            }
            if (mWaveFile == null) {
                // The wave file is created only once, so it keeps the name of the first connected
                // device for all later connections.
                mWaveFile = new WaveFile(BlueService.this, mDevice.getName());
            }
        }

        /*
         * 为了防止正在处理时，数据将其覆盖，在此寻找一个空闲的缓冲区
         */
        private boolean findAvaildBuffer() {
            // Starts at the slot after the last one used (53 wraps to 0), searches to the end,
            // then wraps once from 0. mIndex is left on the free slot that is found.
            if (mIndex < mData.length - 1) {
                mIndex++;
            } else {
                mIndex = 0;
            }
            boolean value = false;
            // 开始查找
            int i;
            for (i = mIndex; i < mData.length; i++) {
                if (mData[i].isHandled == true) {
                    mIndex = i;
                    value = true;
                    break;
                }
            }
            if (value == false) {
                for (i = 0; i < mIndex; i++) {
                    if (mData[i].isHandled == true) {
                        mIndex = i;
                        value = true;
                        break;
                    }
                }
            }
            if (value == false) {
                Log.w(TAG, "no buffer available");
            }
            return value;
        }

        /*
         * 对传入数据的校验
         */
        private boolean checkSum(int type, byte[] value, int index) {
            int sum = 0;
            // Skips the two header bytes and the type byte. For SOUND and FHR, the low 8 bits of
            // the signed sum of the next LENGTH-4 bytes must equal the packet's last byte.
            // Example: for FHR (9 bytes), bytes 3..7 are summed and compared with byte 8.
            index += 3;
            boolean isRight = false;
            int i;
            if (type == BluetoothData.DataType.TYPE_SOUND) {
                // 校验
                for (i = index; i < index + BluetoothData.SOUND_LENGTH - 4; i++) {
                    sum += value[i];
                }
                if (value[i] == (byte) (sum % 256)) {
                    isRight = true;
                }
            } else if (type == BluetoothData.DataType.TYPE_SOUND1) {
                // 包内不应再出现包头
                for (i = index; i < index + BluetoothData.SOUND_LENGTH1 - 10
                        && (value[i] != BluetoothData.HEADER1
                        || value[i + 1] != BluetoothData.HEADER2
                        || value[i + 2] != BluetoothData.SOUND1); i++) {
                }
                // SOUND1 and FHR1 carry no sum. A packet passes when no header pair followed by
                // its own type byte starts in its first LENGTH-10 bytes after the type byte; for
                // SOUND1 that is 97 start positions.
                if (i >= index + BluetoothData.SOUND_LENGTH1 - 10) {
                    isRight = true;
                }
            } else if (type == BluetoothData.DataType.TYPE_FHR) {
                for (i = index; i < index + BluetoothData.FHR_LENGTH - 4; i++) {
                    sum += value[i];
                }
                if (value[i] == (byte) (sum % 256)) {
                    isRight = true;
                }
            } else if (type == BluetoothData.DataType.TYPE_FHR1) {
                // 包内不应再出现包头
                for (i = index; i < index + BluetoothData.FHR_LENGTH1 - 7
                        && (value[i] != BluetoothData.HEADER1
                        || value[i + 1] != BluetoothData.HEADER2 
                        || value[i + 2] != BluetoothData.FHR1); i++) {
                }
                // For FHR1 (10 bytes) the test covers only the three start positions 3, 4 and 5 of
                // the packet.
                if (i >= index + BluetoothData.FHR_LENGTH1 - 7) {
                    isRight = true;
                }

            }
               return isRight;
        }

        /**
         * Sets the flag and closes the socket, which ends a read that waits for data.
         */
        public void cancel() {
            XLog.w(TAG, "ReadThread.cancel()");
            isCancel = true;
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public class HandleThread extends Thread {
        /**
         * Written and read only under mUnhandleDataLock, the same monitor that covers the wait in
         * getUnhandleData().
         */
        private boolean isCancel = false;

        public void run() {
            BluetoothData value;
            while (true) {
                // Checked under the queue lock, so a cancle() cannot come between the check and
                // the wait in getUnhandleData.
                synchronized (mUnhandleDataLock) {
                    if (isCancel) {
                        break;
                    }
                    // getUnhandleData() re-enters the same monitor, and its wait releases it, so
                    // the reader can still enqueue while this thread waits.
                    value = getUnhandleData();
                }
                // null comes back from any wake that finds the queue empty, including the wake
                // from cancle().
                if (value != null) {
                    // 数据处理
                    analyse(value, false, isRecord);
                }
            }
            // Reached through the cancel break; the final analyse(null, true, ...) call tells the
            // wave file the session ended, then recording stops and every slot is freed.
            if (isCancel) {
                analyse(null, true, isRecord);
                isRecord = false;
                clearUnhandleData();
            }
            // A newer HandleThread started after a start() stays referenced.
            if (mHandleThread == this) {
                mHandleThread = null;
            }
        }

        public void cancle() {
            synchronized (mUnhandleDataLock) {
                isCancel = true;
                // 唤醒等待数据的线程
                mUnhandleDataLock.notify();
            }
        }
    }
}
