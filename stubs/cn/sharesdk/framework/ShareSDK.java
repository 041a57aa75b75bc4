// 替身 (stand-in): replaces ShareSDK's cn.sharesdk.framework.ShareSDK, which no registry serves.
// Sharing goes through the system share sheet (see OnekeyShare), so there is nothing to initialise.
package cn.sharesdk.framework;

import android.content.Context;

public final class ShareSDK {

	private ShareSDK() {
	}

	public static void initSDK(Context context) {
	}
}
