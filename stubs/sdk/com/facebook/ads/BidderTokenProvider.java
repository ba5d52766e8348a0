// Stand-in for com.facebook.ads.BidderTokenProvider of the Facebook Audience Network SDK (its jar
// fails the JVM's bytecode verifier here): getBidderToken(Context) gives the bidder token that ads
// requests send as the buyer id. Without the SDK there is none.
package com.facebook.ads;

import android.content.Context;

public class BidderTokenProvider {
	public static String getBidderToken(Context context) {
		return null;
	}
}
