/*
 * Drives four serial-port singletons (a scanner, a key pad, a range sensor and an infrared
 * thermometer), each through a socat pseudo-terminal from SerialLine. The device's bytes go into
 * the line, and the test checks what each listener receives and what bytes each command writes
 * back. Every listener pushes into the one shared queue got, and next() takes items in arrival
 * order, so the assertions also prove that some bytes gave no callback. Each test waits in ready()
 * for the thread's handler before calling open().
 */
package com.calmero.scan.uartscan;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calmero.scan.uartscan.uart.SeriaPortUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.SerialLine;

@RunWith(RobolectricTestRunner.class)
public class SerialThreadsTest {
    private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

    /** Waits until the singleton thread's looper takes posts, so open() posts to it directly. */
    private static <T extends Thread> T ready(T thread) throws InterruptedException {
        // Polls every 10 ms with no upper bound, so a handler field that stays null holds the test
        // here.
        while (ReflectionHelpers.getField(thread, "handler") == null) {
            Thread.sleep(10);
        }
        return thread;
    }

    private static byte[] hex(String hex) {
        return SeriaPortUtils.hexStringToBytes(hex);
    }

    private Object next() throws InterruptedException {
        // Gives null after 3 seconds with nothing queued, so a missing callback fails the
        // following assertEquals instead of blocking.
        return got.poll(3, SECONDS);
    }

    @Test
    public void scannerDeliversCodesAfterTheWarmUpAndSends() throws Exception {
        ScanThread scan = ready(ScanThread.ScanThreadEnum.INSTNACE.getInstance());
        ScanListener listener = new ScanListener() {
            @Override
            public void onOpen(int errcode) {
                got.add(errcode);
            }

            @Override
            public void onRead(String data) {
                got.add(data);
            }
        };
        try (SerialLine line = new SerialLine()) {
            scan.open(line.path, listener);
            // open() reports through onOpen, and the pseudo-terminal path exists, so SUCCESS comes
            // first.
            assertEquals(ErrorCode.SUCCESS, next());
            // These bytes are sent before the 700 ms wait, and the next item expected is the code,
            // so they must give no onRead.
            line.send("early".getBytes());
            Thread.sleep(700);
            line.send("6901234567892".getBytes());
            assertEquals("6901234567892", next());
            // The text's bytes come out on the device end; receive waits up to 2 s for all 3.
            scan.send("ACK");
            assertEquals("ACK", new String(line.receive(3, 2000)));
            scan.close();
        }
        // A path that does not exist makes onOpen report FAILED; close() is still called
        // afterwards.
        scan.open("/dev/no-such-port", listener);
        assertEquals(ErrorCode.FAILED, next());
        scan.close();
    }

    @Test
    public void keyPadMapsKeyCodesAndDropsUnknownOnes() throws Exception {
        KeyBoardThread keys = ready(KeyBoardThread.KeyBoardThreadEnum.INSTNACE.getInstance());
        try (SerialLine line = new SerialLine()) {
            keys.open(line.path, new KeyBoardListener() {
                @Override
                public void onRead(String data) {
                    got.add(data);
                }
            });
            Thread.sleep(700);
            // Each key code is its own write, 100 ms apart: 0x35 should read as "5", 0x41 as "Y"
            // and 0x0D as "ALL", and 0x10 has no expected value.
            for (int code : new int[]{0x35, 0x41, 0x0D, 0x10}) {
                line.send((byte) code);
                Thread.sleep(100);
            }
            assertEquals("5", next());
            assertEquals("Y", next());
            assertEquals("ALL", next());
            keys.close();
        }
    }

    @Test
    public void rangeSensorDecodesFramesFiltersByModeAndSendsCommands() throws Exception {
        Gy56L1Thread gy = ready(Gy56L1Thread.Gy56L1ThreadEnum.INSTANCE.getInstance());
        try (SerialLine line = new SerialLine()) {
            gy.open(line.path, new Gy56L1Listener() {
                @Override
                public void onRead(Gy56L1Thread.GY56L1RangeStatus status, int mmdata, int mstime,
                                   Gy56L1Thread.GY56L1Mode mode) {
                    got.add(status + " " + mmdata + " " + mstime + " " + mode);
                }
            });
            Thread.sleep(300);
            // Header 5A 5A 15 03, distance 0x0150 = 336 mm, a 09 byte read as 200 ms and SHORT,
            // then the low byte of the sum of the first seven bytes (0x126 gives 26).
            line.send(hex("5A5A150301500926"));
            assertEquals("OK 336 200 SHORT", next());
            // Its last byte should be 26, so this frame must give no callback.
            line.send(hex("5A5A150301500927"));
            Thread.sleep(100);
            // Distance 0x0DAC = 3500 with 0A in place of 09; its sum byte 8F is right, yet the
            // next callback expected is the 09 frame, so this one is dropped as well.
            line.send(hex("5A5A15030DAC0A8F"));
            Thread.sleep(100);
            gy.setMode(Gy56L1Thread.GY56L1Mode.LONG);
            // setMode writes A5 54 03 followed by their sum byte, FC.
            assertArrayEquals(hex("A55403FC"), line.receive(4, 2000));
            line.send(hex("5A5A15030DAC098E"));
            assertEquals("OK 3500 200 SHORT", next());
            gy.setMode(Gy56L1Thread.GY56L1Mode.SIMPLE);
            gy.close();
        }
    }

    @Test
    public void infraredSensorReadsBothTemperaturesAndSendsCommands() throws Exception {
        Temp9614Thread ir = ready(Temp9614Thread.Temp9614ThreadEnum.INSTNACE.getInstance());
        try (SerialLine line = new SerialLine()) {
            ir.open(line.path, new Temp9614Listener() {
                @Override
                public void onRead(double iot, double pv) {
                    got.add(iot + " " + pv);
                }
            });
            Thread.sleep(700);
            // Object 0x0E42 = 3650 and ambient 0x09B0 = 2480 hundredths give 36.5 and 24.8.
            line.send(hex("5A5A45040E4209B00014"));
            assertEquals("36.5 24.8", next());
            // Two stray bytes between frames; the frame after them must still decode.
            line.send(hex("0102"));
            Thread.sleep(100);
            // 0x0F1A = 3866 and 0x08FC = 2300 give 38.66 and 23.0.
            line.send(hex("5A5A45040F1A08FC0014"));
            assertEquals("38.66 23.0", next());
            ir.checkTempOne();
            // A5 15 followed by their sum byte, BA.
            assertArrayEquals(hex("A515BA"), line.receive(3, 2000));
            // tempAdd(7) must write nothing, because the next 4 bytes read are those of
            // tempAdd(10): A5 CC, 0x6E = 110, and DF, the low byte of their sum.
            ir.tempAdd(7);
            ir.tempAdd(10);
            assertArrayEquals(hex("A5CC6EDF"), line.receive(4, 2000));
            ir.close();
        }
    }
}
