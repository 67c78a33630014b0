/*
 * Feeds hex text straight into Temp9614AnalysisExecuter, as a USB read listener would, and records
 * each pair of temperatures passed to the listener; it also checks the bytes of the offset
 * command.
 */
package com.zalrovio.libusbserial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calmero.scan.uartscan.uart.SeriaPortUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Temp9614AnalysisExecuterTest {
    private final Temp9614AnalysisExecuter executer = new Temp9614AnalysisExecuter();
    private final List<String> results = new ArrayList<>();

    @Test
    public void joinsASplitFrameAfterNoise() {
        executer.setListener((result0, result1) -> results.add(result0 + " " + result1));
        // Two junk bytes, then a frame cut after its header; the second call completes it, and
        // 0x0E42 and 0x09B0 give 36.5 and 24.8.
        executer.analysisData("00FF5A5A4504");
        executer.analysisData("0E4209B00614");
        assertEquals(Arrays.asList("36.5 24.8"), results);
    }

    @Test
    public void aFrameWithoutItsEndGivesNothingAndTheWholeFramesAfterItAreRead() {
        executer.setListener((result0, result1) -> results.add(result0 + " " + result1));
        // Ends in 15 instead of 14, so no result.
        executer.analysisData("5A5A45040E4209B00615");
        assertEquals(0, results.size());
        // An eight-byte piece also gives nothing, and each full frame after it is expected to be
        // read.
        executer.analysisData("5A5A45040E80095B");
        for (int i = 0; i < 3; i++) {
            executer.analysisData("5A5A45040F1A08FC0014");
        }
        assertEquals(Arrays.asList("38.66 23.0", "38.66 23.0", "38.66 23.0"), results);
    }

    @Test
    public void temperatureOffsetTakesMultiplesOfFive() {
        // The third byte is 100 plus the offset (0x50 = 80 for -20) and the last is the low byte
        // of the sum (0x1C1 gives C1); 7 is not a multiple of five and gives null.
        assertArrayEquals(SeriaPortUtils.hexStringToBytes("A5CC50C1"), executer.tempAddCmd(-20));
        assertNull(executer.tempAddCmd(7));
    }
}
