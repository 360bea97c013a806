/*
 * Downloads one avatar through Volley and passes the body bytes, unchanged, to
 * ContactsSyncAdapter.saveAvatar for the given raw contact. It then counts down a latch that the
 * sync thread waits on. Only a successful delivery reaches onAvatarLoaded.
 */
package ru.solrotia.okcontacts.app;

import android.content.ContentResolver;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.concurrent.CountDownLatch;

class AvatarRequest extends Request {
		
	final long rawContactId;
	final ContentResolver resolver;
	final CountDownLatch latch;
	final ContactsSyncAdapter adapter;
	
	AvatarRequest(ContactsSyncAdapter adapter, int method, String url, Response.ErrorListener listener, 
			ContentResolver resolver, long rawContactId, CountDownLatch latch) {
		super(method, url, listener);
		this.adapter = adapter;
		this.resolver = resolver;
		this.rawContactId = rawContactId;
		this.latch = latch;
	}
	
	@Override
	protected void deliverResponse (Object response) {
		onAvatarLoaded((byte[]) response);
	}
	
	@Override
	protected Response parseNetworkResponse (NetworkResponse response) {
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}
	
	/**
	 * The latch is counted down only after saveAvatar returns, so the waiting caller resumes once
	 * the photo write has finished or its failure has been logged.
	 */
	protected void onAvatarLoaded(byte[] data) {
		adapter.saveAvatar(resolver, rawContactId, data);
		latch.countDown();
	}
}
