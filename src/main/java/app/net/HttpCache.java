/*
 * Writes a reply to a file named after its URI only when the reply is a successful GET with an
 * expiry still to come; any other reply leaves the cache as it was.
 */
package app.net;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;

import mojo.Platform;

/**
 * Disk cache of GET replies read by UrlFetchTask. Entry layout: UTF content type, UTF encoding,
 * int length, body bytes; the file's modification time is the reply's expiry time.
 */
public final class HttpCache {
	public File directory;

	public HttpCache() {
		directory = new File(Platform.context.getCacheDir(), "http");
		directory.mkdirs();
	}

	public final File fileFor(String uri) {
		byte[] key = uri.getBytes();
		// The file name is the unsigned hex of the URI's Platform.md5 digest; toString(16) drops
		// leading zeros, so name lengths vary.
		return new File(directory, new BigInteger(1, Platform.md5(key, key.length)).toString(16));
	}

	// Stores a 200 GET reply that carries an expiry time still in the future.
	public final void store(HttpURLConnection connection, HttpRequest request, HttpResponse response) throws IOException {
		long expiry = connection.getExpiration();
		if (request.getMethod() != HttpRequest.GET || response.getResponseCode() != HttpResponse.SC_OK
				|| expiry <= System.currentTimeMillis()) {
			return;
		}
		File file = fileFor(request.getURI());
		byte[] data = response.getContentData();
		DataOutputStream output = new DataOutputStream(new FileOutputStream(file));
		try {
			// A null type or encoding becomes an empty string, since writeUTF needs a string.
			output.writeUTF(response.getContentType() == null ? "" : response.getContentType());
			output.writeUTF(response.getContentEncoding() == null ? "" : response.getContentEncoding());
			output.writeInt(data == null ? 0 : data.length);
			if (data != null) {
				output.write(data);
			}
		} finally {
			output.close();
		}
		// Set after the stream is closed, so no later write moves the time.
		file.setLastModified(expiry);
	}
}
