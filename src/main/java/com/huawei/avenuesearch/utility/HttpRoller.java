/*
 * Spreads GET and POST requests round-robin over a list of base URLs, moving any URL whose request
 * throws into an invalid set. A tick callback registered at construction retries each invalid URL
 * with a plain GET once more than 5000 has passed since the last retry. URLs that answer are put
 * back at the end of the rotation.
 */
package com.huawei.avenuesearch.utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpRoller {
	private final List<String> urls = new CopyOnWriteArrayList<>();
	private final Set<String> invalidUrls = new ConcurrentSkipListSet<>();
	private long index = 0;
	private long lt = 0;
	public HttpRoller() {
		init();
	}

	public HttpRoller(Collection<String> urls) {
		this.urls.addAll(urls);
		init();
	}

	public void add(String url) {
		urls.add(url);
	}
	
	private void init() {
		TickTick.add((tt) -> {
			if (tt - lt > 5000) {
				List<String> validUrls = new ArrayList<>();
				for (String url : invalidUrls) {
					try {
						HttpUtil.get(url);
						validUrls.add(url);
					} catch (IOException e) {
					}
				}
				invalidUrls.removeAll(validUrls);
				urls.addAll(validUrls);
				lt = tt;
			}
		});
	}

	private String nextUrl() {
		// Under the lock that setInvalid takes, so no URL leaves between the check and the read.
		synchronized (urls) {
			if (urls.isEmpty())
				return null;
			// index keeps counting, so removing a URL shifts which one comes next.
			String url = urls.get((int) (index % urls.size()));
			index++;
			return url;
		}
	}

	private void setInvalid(String url) {
		boolean ok = false;
		synchronized (urls) {
			// Only the caller that actually removes the URL records it, so concurrent failures of
			// one URL mark it once.
			ok = urls.remove(url);
		}
		if (ok)
			invalidUrls.add(url);
	}

	public HttpResponse get() throws IOException {
		return get((String) null);
	}

	public HttpResponse get(String query) throws IOException {
        // Each failure removes a URL, so the loop ends either with a response or with an
        // IOException once no URLs remain.
        while (true) {
            String url = nextUrl();
            if (url == null)
                throw new IOException();
            try {
                return HttpUtil.get(query == null ? url : url + "?" + query);
            } catch (IOException e) {
                setInvalid(url);
            }
        }
    }
	public HttpResponse get(Map<String,String> params) throws IOException {
		while (true) {
			String url = nextUrl();
			if (url == null)
				throw new IOException();
			try {
				return HttpUtil.get(url,params);
			} catch (IOException e) {
				setInvalid(url);
			}
		}
	}

	public HttpResponse post() throws IOException {
		return post(null);
	}

	public HttpResponse post(Map<String, String> params) throws IOException {
		while (true) {
			String url = nextUrl();
			if (url == null)
				throw new IOException();
			try {
				return HttpUtil.post(url, params);
			} catch (IOException e) {
				setInvalid(url);
			}
		}
	}

}
