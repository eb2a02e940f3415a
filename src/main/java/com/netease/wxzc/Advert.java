/*
 * Wraps the advert SDK manager: the constructor initializes its singleton with the context, and
 * TrackEvent turns a JSON object string into a string map before forwarding it as a named event.
 */
package com.netease.wxzc;

import android.content.Context;
import android.util.Log;

import com.netease.advertSdk.base.AdvertMgr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Advert {
	private Context m_context = null;
	public Advert(Context context) {
		m_context = context;
		AdvertMgr.getInst().init(m_context);
	}

	public void TrackEvent(String key, String attr) {
		// Malformed JSON or any other failure is only logged, so no event is sent and the caller
		// sees no error.
		try {
			JSONObject extra = new JSONObject(attr);
			Map<String, Object> attributes = new HashMap<>();
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
            	String k = keys.next();
                attributes.put(k, extra.getString(k));
			}

			// The attributes are passed as the map's toString text, for example {level=5}, under a
			// fixed channel name with a null last argument.
			AdvertMgr.getInst().trackEvent(key, "appsflyer", attributes.toString(), null);
		} catch (JSONException e) {
			Log.i("Advert", "Advert call neox fail: " + e.getMessage());
		} catch (Exception e) {
			Log.i("Advert", "Advert call neox fail: " + e.getMessage());
		}
	}
}
