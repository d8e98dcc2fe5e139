/*
 * Maps source texts to string resources so that text passed in at run time can be shown
 * translated. The map is built once from two parallel id arrays: each key is the resolved text of
 * a source id, and each value is the id at the same index in the translated array. init must run
 * before translate, because translate uses the single shared instance without checking it. Texts
 * that are not in the map are returned unchanged.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Resources;

import cz.dorvezo.softphone.R;

import java.util.HashMap;
import java.util.Map;

public class Translator {
	private Map<String,Integer> mTranslateMap; 
	/**
	 * Source texts. Entry i here pairs with entry i of mTranslatedIds, so both arrays must be
	 * edited together and kept in the same order.
	 */
	private int[] mOriginalIds = {
			R.string.src_enter_sip_details,
			R.string.src_title,
			R.string.src_username,
			R.string.src_password,
			R.string.src_domain,
			R.string.src_display_name,
			R.string.src_incoming_cals,
			R.string.src_on, 
			R.string.src_off,
			R.string.src_advanced_settings,
			R.string.src_dtmf_mode,
			R.string.src_discover_global_ip,
			R.string.src_auth_username,
			R.string.src_caller_id,
			R.string.src_codecs_for_wifi,
			R.string.src_codecs_for_3g,
			R.string.src_when_empty_stun,
			R.string.src_stun_server,
			R.string.src_proxy,
			R.string.src_proxy_port,
			R.string.src_transport_protocol,
			R.string.src_the_listening_port,
			R.string.src_sip_port,
			R.string.src_the_port_range,
			R.string.src_rtp_port_start,
			R.string.src_rtp_port_end,
			R.string.src_the_listening_port_leave,
			R.string.src_registration_period,
			R.string.src_expires,
			R.string.src_send_keepalive_packets,
			R.string.src_send_keepalives,
			R.string.src_enabled_dtmf_modes,
			R.string.src_disabled_dtmf_modes,
			R.string.src_move_the_dtmf,
			R.string.src_when_turned_on,
			R.string.src_send_all_enabled,
			R.string.src_enabled_codecs,
			R.string.src_disabled_codecs,
			R.string.src_move_thecodecs,
			R.string.src_higher_packet_times,
			R.string.src_packet_time,
			R.string.src_force_packet_time,
			R.string.src_sip_listening_port,
			R.string.src_login_string,
	};
	private int[] mTranslatedIds = {
			R.string.enter_sip_details,
			R.string.title,
			R.string.username,
			R.string.password,
			R.string.domain,
			R.string.display_name,
			R.string.incoming_cals,
			R.string.on, 
			R.string.off,
			R.string.advanced_settings,
			R.string.dtmf_mode,
			R.string.discover_global_ip,
			R.string.auth_username,
			R.string.caller_id,
			R.string.codecs_for_wifi,
			R.string.codecs_for_3g,
			R.string.when_empty_stun,
			R.string.stun_server,
			R.string.proxy,
			R.string.proxy_port,
			R.string.transport_protocol,
			R.string.the_listening_port,
			R.string.sip_port,
			R.string.the_port_range,
			R.string.rtp_port_start,
			R.string.rtp_port_end,
			R.string.the_listening_port_leave,
			R.string.registration_period,
			R.string.expires,
			R.string.send_keepalive_packets,
			R.string.send_keepalives,
			R.string.enabled_dtmf_modes,
			R.string.disabled_dtmf_modes,
			R.string.move_the_dtmf,
			R.string.when_turned_on,
			R.string.send_all_enabled,
			R.string.enabled_codecs,
			R.string.disabled_codecs,
			R.string.move_thecodecs,
			R.string.higher_packet_times,
			R.string.packet_time,
			R.string.force_packet_time,
			R.string.sip_listening_port,
			R.string.login_string,
	};
	private Resources mResources;
	
	private Translator(Context context){
		// Adding an entry to one array without the other fails here at construction instead of
		// pairing the later entries wrongly.
		if (mTranslatedIds.length != mOriginalIds.length) {
			throw new RuntimeException("mTranslatedIds.length != mOriginalIds.length");
		}
		mTranslateMap = new HashMap<String,Integer>();
		mResources = context.getResources();
		for (int i=0; i<mTranslatedIds.length; i++) {
			// Keys are the text of each source id in the current resources; if two source ids
			// resolve to the same text, the later index wins.
			mTranslateMap.put(mResources.getString(mOriginalIds[i]), new Integer(mTranslatedIds[i]));
		}
	}
	
	static private Translator translator = null;
	
	private String translatePrivate(String original){
		Integer id = mTranslateMap.get(original);
		// The translated resource is formatted with the original as its argument, so a translation
		// containing %s can include the source text. For example, if original equals the text of
		// src_title, the text of title is returned.
		return id == null ? original : mResources.getString(id.intValue(),original);
	}
	
	public static void init(Context context){
		// Later calls are ignored, so the map keeps the resources of the first Context passed.
		if(translator == null){
			translator = new Translator(context);
		}
	}
	
	public static String translate(String original) {
		return translator.translatePrivate(original);
	}
}
