/*
 * A reusable slot for one received packet, together with the framing constants the reader parses
 * with. mValue is sized for the largest packet, isHandled starts true so a new slot counts as
 * free, and dataType records which of the four packet types the slot holds.
 */
package com.taltavel.tenmonthbaby;

public class BluetoothData {
    /*
     * 标记一些属性，数据内容
     */
    public static final byte HEADER1 = 0x55;
    /**
     * Every packet starts with HEADER1 then HEADER2, followed by one of the four type bytes below.
     */
    public static final byte HEADER2 = (byte) 0xAA;
    public static final byte SOUND = 0x08;
    public static final byte SOUND1 = 0x09;
    public static final byte FHR = 0x01;
    public static final byte FHR1 = 0x03;

    public static final int SOUND_LENGTH = 324; // 有效数据长度
    public static final int FHR_LENGTH = 9;
    
    public static final int SOUND_LENGTH1 = 107;
    public static final int FHR_LENGTH1 = 10;
    
    public class DataType {
        public static final int TYPE_NONE = 0;
        public static final int TYPE_SOUND = 1;
        public static final int TYPE_FHR = 2;
        public static final int TYPE_SOUND1 = 3;
        public static final int TYPE_FHR1 = 4;
    }

    public int dataType; // 数据类型
    /**
     * The reader fills only slots where this is true and sets it to false when it queues them;
     * clearUnhandleData() sets it back for every slot.
     */
    public boolean isHandled; // 判断数据是否已经处理
    public byte[] mValue;

    public BluetoothData() {
        dataType = DataType.TYPE_NONE;
        isHandled = true;
        mValue = new byte[SOUND_LENGTH];
    }
}
