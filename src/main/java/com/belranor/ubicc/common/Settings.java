package com.belranor.ubicc.common;

public class Settings {

	/** Settings shared for the App **/
	public static final String PREFERENCES_FILE = "com.belranor.ubicc.shared";
	public static final boolean ENABLE_LOGGER = true;
	public static String FORUM_URL = "https://forum.vendor.example/external_reader.php";
	public static final String PORTAL_URL = "https://portal.vendor.example";
	/** The Ubi's own address on its hotspot, where UbiSetupService provisions it. */
	public static String UBI_URL = "http://192.168.43.1";
	/** Where DlnaMainActivity searches for media renderers (SSDP), as host:port. */
	public static String SSDP_ADDRESS = "239.255.255.250:1900";
	/** The places service that suggests locations and finds their coordinates. */
	public static String PLACES_URL = "https://maps.googleapis.com/maps/api";

}
