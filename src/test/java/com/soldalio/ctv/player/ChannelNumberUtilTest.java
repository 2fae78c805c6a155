/*
 * Checks frequencyToChannel, which turns a frequency in Hz into a channel number, across several
 * band plans.
 */
package com.soldalio.ctv.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Channel numbers of the band plans that the channel info shows. */
public class ChannelNumberUtilTest {

    @Test
    public void bandPlans() {
        // 474 MHz gives 21 and 858 MHz gives 69, a span of 384 MHz over 48 channels, so 8 MHz
        // each.
        assertEquals(21, ChannelNumberUtil.frequencyToChannel(474000 * 1000));
        assertEquals(69, ChannelNumberUtil.frequencyToChannel(858000 * 1000));
        assertEquals(15, ChannelNumberUtil.frequencyToChannel(479000 * 1000));
        // 177.5 MHz gives 5 and 226.5 MHz gives 12, a span of 49 MHz over 7 channels, so 7 MHz
        // each.
        assertEquals(5, ChannelNumberUtil.frequencyToChannel(177500 * 1000));
        assertEquals(12, ChannelNumberUtil.frequencyToChannel(226500 * 1000));
    }
}
