// Stand-in for the native calling-code lookup of softphone-jni (Callee): the engine's table of calling codes and the countries' IOC codes.
package stubs.engine;

import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(value = Callee.class, isInAndroidSdk = false)
public class ShadowCallee {
	/** Calling code, IOC code; +1 is the USA unless a longer code names another country. */
	private static final String TABLE = "93 AFG 599 AHO 1264 AIA 355 ALB 213 ALG 376 AND 244 ANG 1268 ANT 54 ARG 374 ARM "
			+ "297 ARU 1684 ASA 672 ATA 61 AUS 43 AUT 994 AZE 1242 BAH 880 BAN 1246 BAR 257 BDI 32 BEL 229 BEN 1441 BER "
			+ "975 BHU 387 BIH 501 BIZ 375 BLR 591 BOL 267 BOT 55 BRA 973 BRN 673 BRU 359 BUL 226 BUR 236 CAF 855 CAM "
			+ "1345 CAY 242 CGO 235 CHA 56 CHI 86 CHN 225 CIV 237 CMR 243 COD 682 COK 57 COL 269 COM 238 CPV 506 CRC "
			+ "385 CRO 53 CUB 357 CYP 420 CZE 45 DEN 253 DJI 1767 DMA 1809 DOM 1829 DOM 1849 DOM 593 ECU 20 EGY 291 ERI "
			+ "503 ESA 34 ESP 372 EST 251 ETH 679 FIJ 358 FIN 500 FLK 33 FRA 298 FRO 691 FSM 241 GAB 220 GAM 44 GBR "
			+ "245 GBS 995 GEO 240 GEQ 49 GER 233 GHA 590 GLP 30 GRE 299 GRL 1473 GRN 502 GUA 594 GUF 224 GUI 1671 GUM "
			+ "592 GUY 509 HAI 852 HKG 504 HON 36 HUN 62 INA 91 IND 246 IOT 98 IRI 353 IRL 964 IRQ 354 ISL 972 ISR "
			+ "1340 ISV 39 ITA 1876 JAM 962 JOR 81 JPN 76 KAZ 77 KAZ 254 KEN 996 KGZ 686 KIR 82 KOR 966 KSA 965 KUW "
			+ "856 LAO 371 LAT 218 LBA 231 LBR 1758 LCA 266 LES 961 LIB 423 LIE 370 LTU 352 LUX 853 MAC 261 MAD 212 MAR "
			+ "60 MAS 265 MAW 373 MDA 960 MDV 52 MEX 976 MGL 692 MHL 389 MKD 223 MLI 356 MLT 382 MNE 377 MON 258 MOZ "
			+ "230 MRI 222 MTN 596 MTQ 95 MYA 264 NAM 505 NCA 687 NCL 31 NED 977 NEP 6723 NFK 234 NGR 227 NIG 683 NIU "
			+ "47 NOR 674 NRU 64 NZL 968 OMA 92 PAK 507 PAN 595 PAR 51 PER 63 PHI 970 PLE 680 PLW 675 PNG 48 POL "
			+ "351 POR 850 PRK 1787 PUR 1939 PUR 689 PYF 974 QAT 262 REU 40 ROU 27 RSA 7 RUS 250 RWA 685 SAM 221 SEN "
			+ "248 SEY 65 SIN 1869 SKN 232 SLE 386 SLO 378 SMR 677 SOL 252 SOM 508 SPM 381 SRB 94 SRI 239 STP 249 SUD "
			+ "41 SUI 597 SUR 421 SVK 46 SWE 268 SWZ 963 SYR 255 TAN 1649 TCA 676 TGA 66 THA 992 TJK 993 TKM 670 TLS "
			+ "228 TOG 886 TPE 1868 TRI 216 TUN 90 TUR 688 TUV 971 UAE 256 UGA 380 UKR 598 URU 1 USA 998 UZB 678 VAN "
			+ "379 VAT 58 VEN 84 VIE 1784 VIN 681 WLF 967 YEM 260 ZAM 263 ZIM";

	private static final Map<String, String> CODES = new HashMap<String, String>();
	static {
		String[] t = TABLE.split(" ");
		for (int i = 0; i < t.length; i += 2)
			CODES.put(t[i], t[i + 1]);
	}

	/** The longest calling code that starts the international part of the number. */
	@Implementation
	protected static CountryCodeRecord lookup(String number) {
		if (number == null)
			return null;
		String n = number.replaceAll("[\\s()./-]", "");
		if (n.startsWith("+"))
			n = n.substring(1);
		else if (n.startsWith("00"))
			n = n.substring(2);
		else
			return null;
		for (int len = Math.min(4, n.length()); len > 0; len--) {
			String flag = CODES.get(n.substring(0, len));
			if (flag != null)
				return new CountryCodeRecord(flag);
		}
		return null;
	}
}
