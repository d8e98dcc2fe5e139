package cz.dorvezo.util;

import cz.dorvezo.softphone.R;

import java.util.Locale;

public class Code2flag {

	/**
	 * The drawable R.drawable.flag_<code> of a country's IOC code ("CZE" gives flag_cze), or 0 when
	 * there is none.
	 */
	public static int getFlagResource(String code) {
		try {
			return R.drawable.class.getField("flag_" + code.toLowerCase(Locale.US)).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
