/*
 * Runs BlueService once, the way an app would, under Robolectric. It sets up the Bluetooth shadows
 * and the user_info preferences and starts the link. It then records while feeding the packet file
 * through the shadow socket in 256-byte chunks and prints each new FHR entry. Finally it cancels,
 * waits for the recording to be closed and copies Utils.RecordFile to the output folder. Every
 * wait polls through waitFor, which gives up after 10 seconds.
 */
package com.taltavel.tenmonthbaby;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The start: Robolectric plays the host and the monitor, and this class a client of BlueService.
 * It streams a packet file (-Dpackets) to the service while recording, prints the FHR entries the
 * chart would show and copies the recording to -Dout.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorExample {
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    @Test
    public void run() throws Exception {
        // When the properties are not set, both paths are relative to the working directory.
        File packets = new File(System.getProperty("packets", "src/test/data/sample.packets"));
        File out = new File(System.getProperty("out", "target/monitor-out"));

        // the user's part: Bluetooth allowed and on, the monitor paired and chosen in the settings
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName("FetalMonitor");
        // The birth day sets the week and day in the recording's file name.
        String birthDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(System.currentTimeMillis() + 120L * 24 * 60 * 60 * 1000);
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("address", ADDRESS).putString("birth_day", birthDay).commit();

        BlueService service = ((BlueService.BlueBinder) Robolectric.buildService(BlueService.class)
                .create().get().onBind(new Intent())).getService();
        // Only a failed connect or a lost link reaches this listener; the cancel below does not.
        service.setOnExceptionExitListener(() -> System.out.println("link lost"));
        service.start();
        waitFor(() -> service.getConnState() == BlueService.STATE_CONNECTED);
        System.out.println("connected to " + service.getSocketValue().getRemoteDevice().getName());

        service.startRecord();
        // The socket exists only once the link is connected, so the feeder is taken after waitFor.
        OutputStream monitor = shadowOf(service.getSocketValue()).getInputStreamFeeder();
        byte[] stream = Files.readAllBytes(packets.toPath());
        byte[] last = null;
        // about the monitor's own rate: 256 bytes every 50 ms
        for (int pos = 0; pos < stream.length; pos += 256) {
            monitor.write(stream, pos, Math.min(256, stream.length - pos));
            monitor.flush();
            Thread.sleep(50);
            byte[] entry = service.getCurrData();
            // getCurrData returns the same array until a new entry arrives, so comparing
            // references finds the new ones; if several arrive within one 50 ms pause, only the
            // newest is printed.
            if (entry != null && entry != last) {
                last = entry;
                StringBuilder text = new StringBuilder("FHR entry:");
                for (int i = 0; i < 5; i++) {
                    // & 0xFF prints bytes such as 140 as unsigned values.
                    text.append(' ').append(entry[i] & 0xFF);
                }
                System.out.println(text);
            }
        }
        service.stopRecord();
        service.cancel();
        // the reader stops once the monitor's next bytes arrive
        monitor.write(0);
        monitor.flush();
        waitFor(() -> service.getConnState() == BlueService.STATE_NONE);

        // One start and one recording leave a single .wav, which is wav[0].
        File[] wav = Utils.RecordFile.listFiles((dir, name) -> name.endsWith(".wav"));
        // the header is written last, when the recording is closed
        waitFor(() -> Files.readAllBytes(wav[0].toPath())[0] == 'R');
        out.mkdirs();
        // Copies every file in the folder, the .fhr included, and replaces copies left by an
        // earlier run.
        for (File file : Utils.RecordFile.listFiles()) {
            File copy = new File(out, file.getName());
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println(copy + ": " + copy.length() + " bytes");
        }
        System.out.println("state " + service.getConnState());
    }

    /**
     * Unlike BooleanSupplier, holds may throw, so a condition can call Files.readAllBytes.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            // Throws AssertionError after 10 seconds, so JUnit reports the run as failed.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
