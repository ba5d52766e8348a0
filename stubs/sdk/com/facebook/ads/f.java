// Stand-in for com.facebook.ads.f of the Facebook Audience Network SDK (not available here): its
// a(Context) gives the bidder token that ads requests send as the buyer id. Without the SDK there
// is none.
package com.facebook.ads;

import android.content.Context;

public class f {
	public static String a(Context context) {
		return null;
	}
}
