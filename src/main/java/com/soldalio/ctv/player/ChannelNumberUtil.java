package com.soldalio.ctv.player;

/**
 * Channel numbers of the band plans that the manual scan offers: VHF band III with 7 MHz
 * channels (channel 5 at 177.5 MHz), UHF with 8 MHz channels (channel 21 at 474 MHz) and UHF with
 * 6 MHz channels (channel 14 at 473 MHz).
 */
public class ChannelNumberUtil {

	/**
	 * @param frequencyHz centre frequency in Hz, e.g. 474000000
	 * @return the channel number of the nearest channel of the band plan the frequency fits
	 */
	public static int frequencyToChannel(int frequencyHz) {
		int khz = frequencyHz / 1000;
		if (khz < 300000)
			return 5 + (khz - 177500 + 3500) / 7000;
		// The 8 MHz and the 6 MHz grids never share a frequency.
		if ((khz - 474000) % 8000 == 0)
			return 21 + (khz - 474000) / 8000;
		return 14 + (khz - 473000 + 3000) / 6000;
	}
}
