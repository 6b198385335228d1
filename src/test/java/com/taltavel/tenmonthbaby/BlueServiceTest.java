/*
 * Drives BlueService end to end under Robolectric. setUp saves a monitor address and birth day in
 * user_info, binds the service and counts its exception exits. Each test then writes packet bytes
 * into the shadow socket's input feeder and waits for the shadow AudioTrack listener to collect
 * the played PCM, or for recordings to appear in Utils.RecordFile. Packets are built by sound,
 * sound1, fhr and fhr1 from the BluetoothData constants, and withSum adds the checksum byte to
 * SOUND and FHR packets. A connected service is always disconnected in tearDown, so no reader
 * outlives its test.
 */
package com.taltavel.tenmonthbaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * BlueService bound under Robolectric, with the monitor played through the Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueServiceTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * Milliseconds in a day, used to put the birth day a whole number of days ahead.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application mApp;
    private BlueService mService;
    /**
     * Feeder of the current socket's input; connect replaces it, because each start makes a new
     * socket.
     */
    private OutputStream mFeeder;
    /**
     * The listener runs on whichever thread writes the AudioTrack, not on the test thread, so
     * mPlayed is written and read under its own lock.
     */
    private final ByteArrayOutputStream mPlayed = new ByteArrayOutputStream();
    /**
     * Counts calls to the exception-exit listener: a cancel must leave it at 0, and a failed
     * connect or read must raise it to 1.
     */
    private final AtomicInteger mExits = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener mListener = (track, data, format) -> {
        synchronized (mPlayed) {
            mPlayed.write(data, 0, data.length);
        }
    };

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The .fhr header of a recording must carry this name.
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName("Monitor");
        // 101 days ahead: 100 whole days, week 14, day 2
        String birthDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(System.currentTimeMillis() + 101 * DAY);
        mApp.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("address", ADDRESS).putString("birth_day", birthDay).commit();
        // The listener list in ShadowAudioTrack is static, which is why tearDown removes the
        // listener again.
        ShadowAudioTrack.addAudioDataListener(mListener);
        // create() runs the service's onCreate, and the binder hands back the service object
        // itself, so tests call it directly.
        mService = ((BlueService.BlueBinder) Robolectric.buildService(BlueService.class).create()
                .get().onBind(new Intent())).getService();
        mService.setOnExceptionExitListener(mExits::incrementAndGet);
    }

    @After
    public void tearDown() throws IOException {
        ShadowAudioTrack.removeAudioDataListener(mListener);
        // Only a connected service has a feeder that can wake its reader; in a test that never
        // connected, mFeeder is still null.
        if (mService.getConnState() == BlueService.STATE_CONNECTED) {
            disconnect();
        }
    }

    @Test
    public void startConnectsToSavedAddressAndLaterReusesDevice() throws IOException {
        // The runner must have made BabyApplication, whose onCreate sets Utils.RecordFile.
        assertTrue(mApp instanceof BabyApplication);
        connect();
        BluetoothSocket socket = mService.getSocketValue();
        assertEquals(ADDRESS, socket.getRemoteDevice().getAddress());
        assertTrue(socket.isConnected());

        disconnect();
        // With the address gone from preferences, the second start still reaches ADDRESS on a new
        // socket, so the device from the first start is kept.
        mApp.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().remove("address").commit();
        connect();
        assertNotSame(socket, mService.getSocketValue());
        assertEquals(ADDRESS, mService.getSocketValue().getRemoteDevice().getAddress());
    }

    @Test
    public void startAgainWhileConnectedHandsTheLinkToTheNewReader() throws IOException {
        connect();
        BluetoothSocket old = mService.getSocketValue();
        OutputStream oldFeeder = mFeeder;
        // connect has replaced mFeeder, so oldFeeder is now the only way to wake the first reader.
        connect();
        // the old reader's next read ends it
        oldFeeder.write(0);
        oldFeeder.flush();
        sleep(100);
        // Sound sent through the new feeder must still play, and the end of the old reader must
        // not drop the state to STATE_NONE.
        feed(sound(0));
        awaitPlayed(256);
        assertFalse(old.isConnected());
        assertTrue(mService.getSocketValue().isConnected());
        assertEquals(BlueService.STATE_CONNECTED, mService.getConnState());
    }

    /** A monitor out of range: connect() fails. */
    @Implements(BluetoothSocket.class)
    public static class ShadowOutOfRangeSocket extends ShadowBluetoothSocket {
        @Implementation
        protected void connect() throws IOException {
            throw new IOException("out of range");
        }
    }

    @Test
    @Config(shadows = ShadowOutOfRangeSocket.class)
    public void failedConnectKeepsNoSocketAndTellsListener() {
        mService.start();
        // The exit listener fires once; the state goes back to STATE_NONE and no socket is kept.
        await(() -> mExits.get() == 1);
        assertEquals(BlueService.STATE_NONE, mService.getConnState());
        assertNull(mService.getSocketValue());
    }

    @Test
    public void streamPlaysSoundAndShowsNewestFhrEntry() throws IOException {
        connect();
        byte[] adpcm = new byte[100];
        // The first byte holds code 8 and then code 0, with zeros after it; the 100 bytes play as
        // 200 samples, hence 256 + 200.
        adpcm[0] = 0x08;
        // sound1 and fhr1 are built without a checksum byte, and the test expects both to be
        // accepted.
        feed(sound(0), fhr(140, 20, 1, 2, 3), sound1(16384, 88, adpcm), fhr1(141, 99, 21, 4, 5, 6));
        awaitPlayed(256 + 200);

        byte[] played = played();
        // SOUND samples of v * 4 + 3 play as v, because the two low bits of each 10-bit sample are
        // dropped.
        assertArrayEquals(pcm(0), Arrays.copyOf(played, 256));
        // 16384 - (32767 >> 3) = 12289, then index 87: 12289 + (29794 >> 3) = 16013
        assertEquals((byte) ((12289 >> 8) + 128), played[256]);
        assertEquals((byte) ((16013 >> 8) + 128), played[257]);

        byte[] entry = mService.getCurrData();
        // The entry takes fhr1's bytes at offsets 3, 5, 6, 7 and 8, skipping 99, and ends in 1.
        assertArrayEquals(new byte[] { (byte) 141, 21, 4, 5, 6, 1 }, entry);
        // With no new data, getCurrData returns the same array, and by this second call its last
        // byte reads 2.
        assertSame(entry, mService.getCurrData());
        assertEquals(2, entry[5]);
    }

    @Test
    public void clearCurrDataKeepsNewestEntry() throws IOException {
        connect();
        // Once sound(1) has played, both FHR packets have been parsed; clearing must still keep
        // the newer one.
        feed(sound(0), fhr(130, 0, 0, 0, 0), fhr(131, 0, 0, 0, 0), sound(1));
        awaitPlayed(512);
        mService.clearCurrData();
        assertEquals((byte) 131, mService.getCurrData()[0]);
    }

    @Test
    public void parserSkipsBadPacketsAndJoinsPacketsAcrossReads() throws IOException {
        connect();
        byte[] bad = sound(1);
        // This copy of sound(1) has one changed byte and the test expects it to be dropped, so
        // pcm(1) is absent from expected.
        bad[323]++;
        // Three stray bytes follow it, and the parser must still find fhr(150) right after them.
        byte[] stream = concat(sound(0), bad, new byte[] { 0x55, (byte) 0xAA, 0x07 }, fhr(150, 0, 0, 0, 0));
        for (int i = 2; i < 16; i++) {
            stream = concat(stream, sound(i));
        }
        // uneven chunks, so packets are cut between reads and the store buffer wraps
        for (int pos = 0; pos < stream.length; pos += 700) {
            feed(Arrays.copyOfRange(stream, pos, Math.min(pos + 700, stream.length)));
            sleep(30);
        }
        // sound(0) and sound(2) to sound(15) make 15 packets of 256 bytes.
        awaitPlayed(15 * 256);
        byte[] expected = pcm(0);
        for (int i = 2; i < 16; i++) {
            expected = concat(expected, pcm(i));
        }
        assertArrayEquals(expected, played());
        assertEquals((byte) 150, mService.getCurrData()[0]);
    }

    @Test
    public void recordingWritesWavAndFhr() throws IOException {
        connect();
        mService.startRecord();
        feed(sound(0), fhr(140, 20, 1, 2, 3), fhr(142, 22, 0, 0, 0), sound(1));
        awaitPlayed(512);
        mService.stopRecord();
        feed(sound(2));
        awaitPlayed(768);

        File wav = recording(".wav");
        // The name is week_day_start.wav, and week 14 day 2 come from the birth day set in setUp.
        assertTrue(wav.getName(), wav.getName().matches("14_2_\\d+\\.wav"));
        byte[] data = Files.readAllBytes(wav.toPath());
        byte[] header = { 'R', 'I', 'F', 'F', 36, 2, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ',
                16, 0, 0, 0, 1, 0, 1, 0, (byte) 0xA0, 0x0F, 0, 0, (byte) 0xA0, 0x0F, 0, 0, 1, 0, 8, 0,
                'd', 'a', 't', 'a', 0, 2, 0, 0 };
        // Two SOUND packets were recorded, so the data part holds 512 bytes, and the header must
        // match byte for byte.
        assertArrayEquals(header, Arrays.copyOf(data, 44));
        // sound(2) arrived after stopRecord: it plays but is not in the file.
        assertArrayEquals(Arrays.copyOf(played(), 512), Arrays.copyOfRange(data, 44, data.length));

        DataInputStream fhr = new DataInputStream(new FileInputStream(recording(".fhr")));
        // The .fhr header is read big-endian, as FhrHeader writes it.
        assertEquals(14, fhr.readInt());
        assertEquals(2, fhr.readInt());
        byte[] name = new byte[32];
        fhr.readFully(name);
        assertArrayEquals(Arrays.copyOf("Monitor".getBytes(), 32), name);
        // The start millis in the header must equal the third field of the .wav name.
        assertEquals(wav.getName().split("[_.]")[2], String.valueOf(fhr.readLong()));
        // Each FHR packet becomes a 6-byte entry: its five values, then 0.
        assertArrayEquals(new byte[] { (byte) 140, 20, 1, 2, 3, 0, (byte) 142, 22, 0, 0, 0, 0 },
                readRest(fhr));
    }

    @Test
    public void longRecordingKeepsEveryFhrEntryInOrder() throws IOException {
        connect();
        mService.startRecord();
        byte[] stream = sound(0);
        // 520 entries are more than the 512 that fill the FHR list, and every one must still reach
        // the file. Byte 0 is i cast to a byte, so it wraps at 256, and the assertion casts the
        // same way.
        for (int i = 0; i < 520; i++) {
            stream = concat(stream, fhr(i, 0, 0, 0, 0));
        }
        feed(concat(stream, sound(1)));
        awaitPlayed(512);
        // disconnect closes the recording without a call to stopRecord.
        disconnect();

        byte[] entries = readRest(fhrAfterHeader());
        assertEquals(520 * 6, entries.length);
        for (int i = 0; i < 520; i++) {
            assertEquals((byte) i, entries[i * 6]);
        }
    }

    @Test
    public void recordingWithoutRecordFolderKeepsPlaying() throws IOException {
        connect();
        // delete removes only an empty folder, so the assertion also shows that no earlier
        // recording is there.
        assertTrue(Utils.RecordFile.delete());
        mService.startRecord();
        // 512 FHR entries fill the FHR list and 18 SOUND packets the audio buffer; the 19th plays
        byte[] stream = new byte[0];
        for (int i = 0; i < 512; i++) {
            stream = concat(stream, fhr(i, 0, 0, 0, 0));
        }
        for (int i = 0; i < 19; i++) {
            stream = concat(stream, sound(i));
        }
        feed(stream);
        // Only playback is checked: all 19 packets must still play although the recording has no
        // folder.
        awaitPlayed(19 * 256);
    }

    @Test
    public void marksAreSavedWithTheirEntries() throws IOException {
        connect();
        mService.startRecord();
        feed(sound(0), fhr(140, 0, 0, 0, 0), sound(1));
        awaitPlayed(512);
        // changeBeat marks the array last returned, which is the entry of fhr(140).
        mService.changeBeat(mService.getCurrData());
        feed(fhr(141, 0, 0, 0, 0), sound(2));
        awaitPlayed(768);
        mService.changeTocoResetState(mService.getCurrData());
        disconnect();

        // The marks appear as 0x08 and 0x10 in each entry's fourth byte, with 1 in its last byte.
        assertArrayEquals(new byte[] { (byte) 140, 0, 0, 0x08, 0, 1, (byte) 141, 0, 0, 0x10, 0, 1 },
                readRest(fhrAfterHeader()));
    }

    @Test
    public void sendWritesToMonitor() throws IOException {
        connect();
        // Only the first 3 of the 4 bytes are sent.
        mService.sendByBluetooth(new byte[] { 1, 2, 3, 4 }, 3);
        InputStream sink = shadowOf(mService.getSocketValue()).getOutputStreamSink();
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertArrayEquals(new byte[] { 1, 2, 3 }, sent);
    }

    @Test
    public void cancelClosesLinkAndSavesRecording() throws IOException {
        connect();
        BluetoothSocket socket = mService.getSocketValue();
        mService.startRecord();
        feed(sound(0), fhr(140, 0, 0, 0, 0), sound(1));
        awaitPlayed(512);
        disconnect();

        assertFalse(socket.isConnected());
        // A cancel does not count as an exception exit.
        assertEquals(0, mExits.get());
        // The .wav holds its 44-byte header and two SOUND packets, and the .fhr holds one entry.
        assertEquals(44 + 512, recording(".wav").length());
        assertEquals(6, readRest(fhrAfterHeader()).length);
    }

    @Test
    public void failedReadEndsLinkSavesRecordingAndTellsListener() throws Exception {
        connect();
        mService.startRecord();
        // a feeding thread that ends makes the next read fail, as a lost link does
        Thread monitor = new Thread(() -> {
            try {
                feed(sound(0), fhr(140, 0, 0, 0, 0), sound(1));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            awaitPlayed(512);
        });
        monitor.start();
        monitor.join();
        await(() -> mExits.get() == 1);
        assertEquals(BlueService.STATE_NONE, mService.getConnState());
        assertEquals(44 + 512, recording(".wav").length());
    }

    private void connect() {
        mService.start();
        await(() -> mService.getConnState() == BlueService.STATE_CONNECTED);
        // Each start makes a new socket, so its feeder is taken only after the state is CONNECTED.
        mFeeder = shadowOf(mService.getSocketValue()).getInputStreamFeeder();
    }

    /** The shadow's read ignores close(): cancel() takes effect once the next bytes arrive. */
    private void disconnect() throws IOException {
        mService.cancel();
        feed(new byte[1]);
        await(() -> mService.getConnState() == BlueService.STATE_NONE);
    }

    private void feed(byte[]... packets) throws IOException {
        for (byte[] packet : packets) {
            mFeeder.write(packet);
        }
        mFeeder.flush();
    }

    /** The one recording with this suffix, once the .wav header shows that it is closed. */
    private File recording(String suffix) {
        await(() -> {
            File[] wav = Utils.RecordFile.listFiles((dir, name) -> name.endsWith(".wav"));
            // Waits for exactly one .wav with its header in place; the file for the suffix is then
            // picked from the same folder.
            return wav.length == 1 && isRiff(wav[0]);
        });
        return Utils.RecordFile.listFiles((dir, name) -> name.endsWith(suffix))[0];
    }

    private static boolean isRiff(File wav) {
        try {
            byte[] data = Files.readAllBytes(wav.toPath());
            // More than 44 bytes means data follows the header, and 'R' at offset 0 shows the
            // header has been written. A read that fails while the file is being written counts as
            // not ready yet.
            return data.length > 44 && data[0] == 'R';
        } catch (IOException e) {
            return false;
        }
    }

    private DataInputStream fhrAfterHeader() throws IOException {
        DataInputStream fhr = new DataInputStream(new FileInputStream(recording(".fhr")));
        // Skips the 48-byte FhrHeader to reach the entries.
        fhr.skipBytes(48);
        return fhr;
    }

    private static byte[] readRest(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private byte[] played() {
        synchronized (mPlayed) {
            return mPlayed.toByteArray();
        }
    }

    private void awaitPlayed(int count) {
        await(() -> played().length >= count);
        // Waiting for at least count bytes and then asserting equality catches sound that should
        // not have played.
        assertEquals(count, played().length);
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 10 ms and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** 8-bit PCM that sound(n) plays: sample i is (i + n) & 0xFF. */
    private static byte[] pcm(int n) {
        byte[] pcm = new byte[256];
        for (int i = 0; i < 256; i++) {
            pcm[i] = (byte) (i + n);
        }
        return pcm;
    }

    /** SOUND packet of 10-bit samples ((i + n) & 0xFF) * 4 + 3, four in five bytes. */
    private static byte[] sound(int n) {
        byte[] packet = packet(BluetoothData.SOUND_LENGTH, BluetoothData.SOUND);
        for (int group = 0; group < 64; group++) {
            int high = 0;
            for (int k = 0; k < 4; k++) {
                // For example, value 255 gives sample 1023: its low byte is 0xFF, and its top two
                // bits, 3, go into the fifth byte.
                int sample = ((group * 4 + k + n) & 0xFF) * 4 + 3;
                packet[3 + group * 5 + k] = (byte) sample;
                // The fifth byte holds the top two bits of all four samples, with the first sample
                // in bits 7 and 6.
                high |= (sample >> 8) << (6 - 2 * k);
            }
            packet[3 + group * 5 + 4] = (byte) high;
        }
        return withSum(packet);
    }

    private static byte[] sound1(int predicted, int index, byte[] codes) {
        byte[] packet = packet(BluetoothData.SOUND_LENGTH1, BluetoothData.SOUND1);
        // Laid out as decodeAdpcm reads the four bytes before the codes: the start value
        // little-endian at 3 and 4, the index at 5, and byte 6 left at 0.
        packet[3] = (byte) predicted;
        packet[4] = (byte) (predicted >> 8);
        packet[5] = (byte) index;
        System.arraycopy(codes, 0, packet, 7, codes.length);
        return packet;
    }

    private static byte[] fhr(int... values) {
        byte[] packet = packet(BluetoothData.FHR_LENGTH, BluetoothData.FHR);
        for (int i = 0; i < 5; i++) {
            packet[3 + i] = (byte) values[i];
        }
        return withSum(packet);
    }

    private static byte[] fhr1(int... values) {
        byte[] packet = packet(BluetoothData.FHR_LENGTH1, BluetoothData.FHR1);
        for (int i = 0; i < 6; i++) {
            packet[3 + i] = (byte) values[i];
        }
        return packet;
    }

    private static byte[] packet(int length, byte type) {
        byte[] packet = new byte[length];
        packet[0] = BluetoothData.HEADER1;
        packet[1] = BluetoothData.HEADER2;
        packet[2] = type;
        return packet;
    }

    /** The last byte is the low byte of the sum of the bytes from offset 3. */
    private static byte[] withSum(byte[] packet) {
        // Summing signed bytes gives the same low byte as summing unsigned ones: 140 (-116 as a
        // byte) plus 20 is -96, stored as 0xA0, which is 160.
        int sum = 0;
        for (int i = 3; i < packet.length - 1; i++) {
            sum += packet[i];
        }
        packet[packet.length - 1] = (byte) sum;
        return packet;
    }
}
