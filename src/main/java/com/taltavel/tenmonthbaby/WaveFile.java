/*
 * Turns Bluetooth packets handed to analyse into live audio, a queue of FHR readings and, while
 * recording, a pair of files. Sound packets are either 8-bit packed or ADPCM; both are decoded
 * into mHandleBuffer and streamed to an AudioTrack at 4000 Hz. FHR packets are queued in mFhrData
 * under mFhrDataLock, where a chart reads them through getCurrData. When the caller's record flag
 * turns on, prepareWav and prepareFhr open the files. When it turns off, or a complete packet
 * arrives, saveRecord flushes the audio and FHR data and then fills in the WAV header.
 * mFhrDataHolderIndex links chart reads to writeFhr, so the entry the chart last read stays in
 * memory.
 */
package com.taltavel.tenmonthbaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.taltavel.tenmonthbaby.utils.ADPCM;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WaveFile {

    private final static String TAG = "WaveFile";

    /**
     * Sample rate of playback and of the saved header, so the saved file plays at the speed that
     * was heard.
     */
    private final static int FREQ = 4000;

    private WaveHeader mWaveHeader = null;
    private Context mContext = null;
    private AudioTrack mAudioTrack;
    private byte[] mHandleBuffer = null;
    /**
     * Count of audio bytes written to the current WAV file; it becomes the header's data size and
     * is reset once the header is written.
     */
    private int mSamples = 0;
    /**
     * Next free index in mHandleBuffer; reset to 0 after each played packet when not recording, or
     * after each flush to the WAV file.
     */
    private int mHandlePos = 0;

    private File mWavFile;
    private DataOutputStream mDos = null;
    private DataOutputStream mFHRDos = null;
    private File mFhrFile;
    /**
     * Shared prefix of the .wav and .fhr names, in the form week_day_millis from getOutputName;
     * prepareFhr parses it back into the FHR header.
     */
    private String mOutputName;

    private ArrayList<byte[]> mFhrData = new ArrayList<byte[]>();//fhr数据
    private Object mFhrDataLock = new Object(); // lock for the {@link #mFhrData}

    //保存新生成的fhr数据的条数 防止界面和保存同时操作该变量
    private int mFhrDataHolderIndex = -1;
    /**
     * Recording state from the previous call; analyse compares it with the caller's flag to detect
     * a start or a stop.
     */
    private boolean isRecord = false;

    private String bluetoothName = null;

    public WaveFile(Context context) {

        this.mContext = context;

        if (mHandleBuffer == null) {
            // 5120 bytes. SOUND audio flushes at 4608, and each packet adds 256, so the position
            // never exceeds 4863. SOUND1 audio flushes at 4720 and keeps a 400-byte margin.
            mHandleBuffer = new byte[2048 * 2 + 1024];
        }
        // Only the four chunk tags are set here; the sizes and format fields are filled in by
        // writeWaveHeader at save time.
        if (mWaveHeader == null) {
            mWaveHeader = new WaveHeader();
            mWaveHeader.mRiffID = new byte[] { 0x52, 0x49, 0x46, 0x46 };
            mWaveHeader.mRiffFormat = new byte[] { 0x57, 0x41, 0x56, 0x45 };
            mWaveHeader.mFmtID = new byte[] { 0x66, 0x6d, 0x74, 0x20 };
            mWaveHeader.mDataID = new byte[] { 0x64, 0x61, 0x74, 0x61 };
        }
    }

    /**
     * Same setup as the other constructor; the name is stored in each FHR file header, and "null"
     * is written when it is absent.
     */
    public WaveFile(Context context, String bluetoothName) {

        this.mContext = context;
        this.bluetoothName = bluetoothName;

        if (mHandleBuffer == null) {
            mHandleBuffer = new byte[2048 * 2 + 1024];
        }
        if (mWaveHeader == null) {
            mWaveHeader = new WaveHeader();
            mWaveHeader.mRiffID = new byte[] { 0x52, 0x49, 0x46, 0x46 };
            mWaveHeader.mRiffFormat = new byte[] { 0x57, 0x41, 0x56, 0x45 };
            mWaveHeader.mFmtID = new byte[] { 0x66, 0x6d, 0x74, 0x20 };
            mWaveHeader.mDataID = new byte[] { 0x64, 0x61, 0x74, 0x61 };
        }
    }

    /**
     * A complete packet stops playback, saves any open recording and resets counters. Otherwise a
     * change of isRecord saves or starts the files before the payload is decoded by its type.
     */
    public void analyse(BluetoothData btData, boolean isComplete, boolean isRecord) {
        if (isComplete) {
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
            if (this.isRecord) {
                saveRecord(true);
                this.isRecord = false;
            }
            clear();
            return;
        }

        if (this.isRecord != isRecord) {
            XLog.v(TAG, "isRecord=" + this.isRecord + ", record=" + isRecord);
            if (this.isRecord && !isRecord) {
                saveRecord(false);
            } else if (!this.isRecord && isRecord) {
                // Starting a recording trims the FHR queue to its last entry, so the new file does
                // not begin with stale readings.
                clearFhrData();
                prepareWav();
                prepareFhr();
            }
            this.isRecord = isRecord;
        }

        if (btData.dataType == BluetoothData.DataType.TYPE_SOUND) { //声音数据 八位格式
            int anFourChPkg[] = new int[4];
            byte HighByte;
            byte[] anDataDst = btData.mValue;

            int begin = mHandlePos;

            // Each of the 64 groups is 5 bytes from offset 3: four low bytes, then a byte holding
            // the top 2 bits of each, giving four 10-bit samples. Shifting right by 2 keeps the
            // top 8 bits; e.g. high bits 0b10 and low byte 0x40 give 0x240, stored as 0x90.
            for (int index = 0; index < 64; index++) {
                HighByte = anDataDst[index * 5 + 7];

                anFourChPkg[0] = ((HighByte << 2) & (0x03 << 8))
                        | (anDataDst[index * 5 + 3] & 0xFF);
                anFourChPkg[1] = ((HighByte << 4) & (0x03 << 8))
                        | (anDataDst[index * 5 + 4] & 0xFF);
                anFourChPkg[2] = ((HighByte << 6) & (0x03 << 8))
                        | (anDataDst[index * 5 + 5] & 0xFF);
                anFourChPkg[3] = ((HighByte << 8) & (0x03 << 8))
                        | (anDataDst[index * 5 + 6] & 0xFF);

                for (int i = 0; i < 4; i++) {
                    mHandleBuffer[mHandlePos++] = (byte) (anFourChPkg[i] >> 2);
                }

            }

            btData.isHandled = true;

            // The track is created on the first audio packet and released only when a complete
            // packet arrives.
            if (mAudioTrack == null) {
                prepareAudioTrack();
            }
            // Only this packet's 256 new bytes are played, starting where they were decoded.
            mAudioTrack.write(mHandleBuffer, begin, 64 * 4);
            // When not recording, the buffer is reused from 0 on every packet, so nothing
            // accumulates.
            if (!this.isRecord) {
                mHandlePos = 0;
                return;
            }
            if (mHandlePos >= mHandleBuffer.length - 256 * 2) {
                writeWav();
            }

        } else if (btData.dataType == BluetoothData.DataType.TYPE_SOUND1) { // ADPCM格式音频数据
            int begin = mHandlePos;
            // decodeAdpcm's return value advances the position, while the track is sent a fixed
            // 200 bytes starting from begin.
            mHandlePos += ADPCM.decodeAdpcm(mHandleBuffer, mHandlePos,
                    btData.mValue, 0, 100, BluetoothData.SOUND_LENGTH1);
            btData.isHandled = true;

            if (mAudioTrack == null) {
                prepareAudioTrack();
            }
            mAudioTrack.write(mHandleBuffer, begin, 200);
            if (!this.isRecord) {
                mHandlePos = 0;
                return;
            }
            if (mHandlePos >= mHandleBuffer.length - 200 * 2) {
                writeWav();
            }
        } else if (btData.dataType == BluetoothData.DataType.TYPE_FHR) { // FHR 数据

            // The sixth byte is a counter that getCurrData increments each time the chart reads
            // this entry.
            byte[] intervalData = new byte[6];
            // 5 bytes of FHR data; the last byte is left for the read counter
            intervalData[0] = btData.mValue[3];
            intervalData[1] = btData.mValue[4];
            intervalData[2] = btData.mValue[5];
            intervalData[3] = btData.mValue[6];
            intervalData[4] = btData.mValue[7];

            btData.isHandled = true;

            synchronized (mFhrDataLock) {
                mFhrData.add(intervalData);
            }

            // Once 512 entries are queued, they go to the file while recording; otherwise all but
            // the last are dropped. isComplete is always false here, because complete packets
            // return earlier.
            if (mFhrData.size() >= 256 * 2) {
                if (this.isRecord) {
                    writeFhr(false, isComplete);
                } else {
                    clearFhrData();
                }
            }
        } else if (btData.dataType == BluetoothData.DataType.TYPE_FHR1) { // FHR 数据

            byte[] intervalData = new byte[6];
            // 5 bytes of FHR data, byte 4 of the packet is skipped
            intervalData[0] = btData.mValue[3];
            intervalData[1] = btData.mValue[5];
            intervalData[2] = btData.mValue[6];
            intervalData[3] = btData.mValue[7];
            intervalData[4] = btData.mValue[8];

            btData.isHandled = true;

            synchronized (mFhrDataLock) {
                mFhrData.add(intervalData);
            }

            if (mFhrData.size() >= 256 * 2) {
                if (this.isRecord) {
                    writeFhr(false, isComplete);
                } else {
                    clearFhrData();
                }
            }
        }
    }

    /**
     * Flushes the remaining audio and FHR entries, closes both streams, then patches the WAV
     * header from the byte count. The finally block nulls the fields, so the next start opens new
     * files even after an I/O error.
     */
    private void saveRecord(boolean isComplete) {
        try {
            if (mDos != null) {
                writeWav();
                mDos.close();
            }
            if (mFHRDos != null) {
                writeFhr(true, isComplete);
                mFHRDos.close();
            }

            // Must run after writeWav so that mSamples includes the last flush.
            if (mWavFile != null)
                writeWaveHeader();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            mDos = null;
            mFHRDos = null;
            mWavFile = null;
            mFhrFile = null;
            mOutputName = null;
        }
    }

    /**
     * 清空fhr数据
     */
    public void clearFhrData() {
        // The last entry is kept so the chart still has a current value after clearing.
        byte[] last = null;
        synchronized (mFhrDataLock) {
            if (mFhrData.size() > 0) {
                last = mFhrData.get(mFhrData.size() - 1);
            }
            // A new list is assigned rather than the old one cleared, so a list already captured
            // by writeFhr is left unchanged.
            mFhrData = new ArrayList<byte[]>();
            if (last != null) {
                mFhrData.add(last);
            }
        }
    }

    private void writeWaveHeader() {
        // The data bytes plus the 36 header bytes that follow the RIFF size field; e.g. 8000 bytes
        // of audio give 8036.
        mWaveHeader.mRiffSize = mSamples + 36;
        mWaveHeader.mFmtSize = 16;
        mWaveHeader.mFormatTag = 1;
        mWaveHeader.mChannels = 1;
        mWaveHeader.mSamplesPerSec = FREQ;
        mWaveHeader.mBitsPerSample = 8;
        // 4000 samples per second at 1 byte each give 4000 bytes per second.
        mWaveHeader.mAvgBytesPerSec = mWaveHeader.mSamplesPerSec
                * mWaveHeader.mBitsPerSample / 8;
        mWaveHeader.mBlockAlign = 1;
        mWaveHeader.mDataSize = mSamples;
        mSamples = 0;

        try {
            RandomAccessFile raf = new RandomAccessFile(mWavFile, "rw");
            // Overwrites the 44 zero bytes that prepareWav reserved, in WAV field order.
            // RandomAccessFile writes big-endian, so each number first passes through a Utils
            // conversion.
            raf.seek(0);
            raf.write(mWaveHeader.mRiffID);
            raf.writeInt(Utils.BigEndian2LittleEndian32(mWaveHeader.mRiffSize));
            raf.write(mWaveHeader.mRiffFormat);
            raf.write(mWaveHeader.mFmtID);
            raf.writeInt(Utils.BigEndian2LittleEndian32(mWaveHeader.mFmtSize));
            raf.writeShort(Utils.BigEndian2LittleEndian16(mWaveHeader.mFormatTag));
            raf.writeShort(Utils.BigEndian2LittleEndian16(mWaveHeader.mChannels));
            raf.writeInt(Utils.BigEndian2LittleEndian32(mWaveHeader.mSamplesPerSec));
            raf.writeInt(Utils.BigEndian2LittleEndian32(mWaveHeader.mAvgBytesPerSec));
            raf.writeShort(Utils.BigEndian2LittleEndian16(mWaveHeader.mBlockAlign));
            raf.writeShort(Utils.BigEndian2LittleEndian16(mWaveHeader.mBitsPerSample));
            raf.write(mWaveHeader.mDataID);
            raf.writeInt(Utils.BigEndian2LittleEndian32(mWaveHeader.mDataSize));
            raf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the buffer position, byte count, name and chart index; open files and the FHR queue
     * are left alone.
     */
    public void clear() {
        mSamples = 0;
        mHandlePos = 0;
        mOutputName = null;
        mFhrDataHolderIndex = -1;
    }

    /**
     * Writes a header to the .fhr file, then opens an appending stream so the entries follow it.
     * Does nothing while a stream is already open.
     */
    public void prepareFhr() {
        if (mOutputName == null)
            mOutputName = getOutputName();
        if (mFHRDos == null) {
            mFhrFile = new File(Utils.RecordFile, mOutputName + ".fhr");
            try {
                if (!mFhrFile.exists()) {
                    mFhrFile.createNewFile();
                }

                String btName;
                if (bluetoothName == null)
                    btName = "null";
                else
                    btName = bluetoothName;

                // The name is week_day_millis, and its three parts map to the header's arguments
                // in that order.
                String[] strInfo = mOutputName.split("_");

                FhrHeader fh = new FhrHeader(Integer.parseInt(strInfo[0]),
                        Integer.parseInt(strInfo[1]), btName, Long.parseLong(strInfo[2]));

                fh.writeToFile(mFhrFile);

                mFHRDos = new DataOutputStream(new FileOutputStream(mFhrFile, true));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the .wav file for overwriting and reserves the header space, so audio bytes start at
     * offset 44.
     */
    public void prepareWav() {
        if (mOutputName == null)
            mOutputName = getOutputName();
        if (mDos == null) {
            mWavFile = new File(Utils.RecordFile, mOutputName + ".wav");
            try {
                if (!mWavFile.exists()) {
                    mWavFile.createNewFile();
                }
                mDos = new DataOutputStream(new FileOutputStream(mWavFile));

                // placeholder for the 44-byte header written on save
                byte[] header = new byte[44];
                mDos.write(header);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A streaming mono 8-bit track at FREQ with three times the minimum buffer size, started at
     * once so that writes play as they arrive.
     */
    private void prepareAudioTrack() {
        int SAMPLE_BIT = AudioFormat.ENCODING_PCM_8BIT;
        int audioBufSize = AudioTrack.getMinBufferSize(FREQ,
                AudioFormat.CHANNEL_OUT_MONO, SAMPLE_BIT);
        int trackBufferSize = 3 * audioBufSize;

        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, FREQ,
                AudioFormat.CHANNEL_OUT_MONO, SAMPLE_BIT, trackBufferSize,
                AudioTrack.MODE_STREAM);
        mAudioTrack.play();
    }

    private void writeWav() {
        if (mHandlePos != 0) {
            try {
                // mDos stays null when prepareWav could not open the file.
                if (mDos != null) {
                    mDos.write(mHandleBuffer, 0, mHandlePos);
                    // One byte per sample at 8-bit mono, so this byte count is also the WAV data
                    // size. Only written bytes count.
                    mSamples += mHandlePos;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Rewound even when there is no stream, so the buffer cannot run past its end.
            mHandlePos = 0;
        }
    }

    /**
     * 向文件写入fhr数据
     *
     * @param isEnd
     *            是否是录制结束时
     * @param isStopPlay
     *            是否已停止播放
     */
    private void writeFhr(boolean isEnd, boolean isStopPlay) {
        // The list is taken before locking; whatever remains in it after the split below is
        // written to the file.
        ArrayList<byte[]> cacheData = mFhrData;
        synchronized (mFhrDataLock) {
            if (isEnd) {
                mFhrDataHolderIndex = -1;
            }
            int lastRecordIndex = mFhrDataHolderIndex;
            mFhrData = new ArrayList<byte[]>();

            // keep the entries from the one last read by the chart onward
            if (lastRecordIndex != -1) {
                // For example, with 512 entries and index 510, entries 510 and 511 move to the new
                // list, and the index becomes 0 to point at the moved entry.
                for (int i = lastRecordIndex; i < cacheData.size(); i++) {
                    mFhrData.add(cacheData.get(i));
                }
                mFhrDataHolderIndex = 0;
                // byte[] equality is identity, so this removes exactly the moved arrays.
                cacheData.removeAll(mFhrData);
            }

            // At the end of a recording with playback still running, the last written entry is
            // also kept for the chart when nothing was moved.
            if (isEnd && !isStopPlay
                    && cacheData.size() > 0 && mFhrData.size() == 0) {
                mFhrData.add(cacheData.get(cacheData.size() - 1));
            }
        }
        int length = cacheData.size();
        // Six bytes per entry, counter included.
        byte[] data = new byte[length * 6];
        int count = 0;
        for (int i = 0; i < length; i++) {
            byte[] fhrInterval = cacheData.get(i);
            data[count++] = fhrInterval[0];
            data[count++] = fhrInterval[1];
            data[count++] = fhrInterval[2];
            data[count++] = fhrInterval[3];
            data[count++] = fhrInterval[4];
            data[count++] = fhrInterval[5];
        }
        try {
            // mFHRDos stays null when prepareFhr could not open the file.
            if (mFHRDos != null) {
                mFHRDos.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取保存文件前缀
     *
     * @return 周_天_当前时间毫秒
     */
    public String getOutputName() {
        // Week and day come from the whole days between now and the stored birth_day date; e.g. 45
        // days gives 6_3 followed by the current millis.
        SharedPreferences sp = mContext.getSharedPreferences(
                "user_info", Context.MODE_PRIVATE);
        String birth = sp.getString("birth_day", null);

        Date birthDate = null;
        try {
            birthDate = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault()).parse(birth);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar nowCalendar = Calendar.getInstance();

        long nowTime = nowCalendar.getTimeInMillis();

        // The calendar is reused after the current time is read, so from here it holds the birth
        // date.
        nowCalendar.setTime(birthDate);

        long between_day = (nowCalendar.getTimeInMillis() - nowTime)
                / (1000 * 60 * 60 * 24);

        long week = between_day / 7;
        long day = between_day % 7;

        return week + "_" + day + "_" + nowTime;
    }

    /**
     * 供图表界面调用，从当前文件中获取一条fhr数据
     *
     * @return 一条fhr数据
     */
    public byte[] getCurrData() {
        // Returns the newest entry itself, not a copy, and bumps its sixth byte, which wraps from
        // 127 to -128. The index saved here is what writeFhr keeps from.
        synchronized (mFhrDataLock) {
            if (mFhrData.size() == 0) {
                return null;
            }
            mFhrDataHolderIndex = mFhrData.size() - 1;
            byte[] lastData = mFhrData.get(mFhrDataHolderIndex);
            lastData[5] += 1;
            return lastData;
        }
    }

    /**
     * Sets bit 0x08 in byte 3 of the given entry in place; clearing the held index lets the next
     * writeFhr write out every entry rather than keeping some back.
     */
    public void changeBeat(byte[] mCurData) {
        mCurData[3] |= 0x08;
        synchronized (mFhrDataLock) {
            mFhrDataHolderIndex = -1;
        }
    }

    /**
     * Sets bit 0x10 in byte 3 in place, with the same index reset as changeBeat.
     */
    public void changeTocoResetState(byte[] mTocoResetData) {
        mTocoResetData[3] |= 0x10;
        synchronized (mFhrDataLock) {
            mFhrDataHolderIndex = -1;
        }
    }
}
