// Stand-in for the PlayHaven SDK (an ad and monetisation service, not served). No server: a
// request's send() records what it would send, in the class's list "sent".
package com.playhaven.src.publishersdk.open;

import android.app.Activity;

import com.playhaven.src.common.PHConfig;

import java.util.ArrayList;
import java.util.List;

public class PHPublisherOpenRequest {
	public static final List<PHPublisherOpenRequest> sent = new ArrayList<PHPublisherOpenRequest>();
	public String token;

	public PHPublisherOpenRequest(Activity activity) {
	}

	public void send() {
		token = PHConfig.token;
		sent.add(this);
	}
}
