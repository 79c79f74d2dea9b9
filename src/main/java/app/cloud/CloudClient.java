/*
 * Talks to a cloud HTTP service to open a session, fetch and submit leaderboard scores, and read
 * news, purchase and name-change replies, reporting every outcome as a numbered event to
 * listeners. sendRequest builds each call: it fills requestParams with the caller's pairs, the
 * session token and an eight-byte nonce, serializes them to JSON, scrambles the bytes, appends an
 * HMAC keyed on the device udid and starts a UrlFetchTask whose kind records the request type.
 * handleEvent receives the task's completion and sends successes to parseResponse and failures to
 * a failure event chosen by that kind. The constructor must run first because it installs the
 * scrambler, HMAC and RSA verifier in TokenVerifier's static fields. requestParams is shared with
 * verifyNonce, so a reply is checked against the parameters of the request sent last.
 */
package app.cloud;

import java.math.BigInteger;

import app.codec.CodecUtil;
import app.core.DataBuffer;
import app.core.IntBuffer;
import app.core.ObjectHashMap;
import app.core.ObjectList;
import app.core.StringUtils;
import app.logging.ParcelCodec;
import crypto.Hmac;
import crypto.RsaPkcs1Verifier;
import crypto.RsaPublicKey;
import crypto.ScramblerState;
import crypto.Sha256Digest;
import mojo.EventDispatcher;
import mojo.Game;
import mojo.GameActivity;
import mojo.Platform;
import mojo.UrlFetchTask;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import app.net.HttpRequest;
import app.net.HttpResponse;
import app.net.HttpTransaction;
import app.net.JsonReader;

public final class CloudClient extends EventDispatcher {

	// Singleton instance.
	public static CloudClient instance;

	// Temporary parameter buffer for API calls.
	public static final String[] paramBuffer = new String[10 * 2];

	// Best submitted score per leaderboard mode.
	public static final int[] bestScores = new int[4];
	// Pending scores per mode, stored XOR-ed with 0x98badcfe.
	public static final int[] scoreSeeds = new int[4];

	// Device registration and session state.
	public String userId;
	public String userName;
	public String location;

	/**
	 * deviceId recorded when a session was opened; restoreState compares it with the current
	 * deviceId to decide whether a saved session is still usable.
	 */
	public String deviceKey;
	public String sessionToken;
	/**
	 * Absolute expiry time in milliseconds; 0 means the session never expires in isOpen, and 1 is
	 * any past time, which forces the session to count as expired.
	 */
	public long sessionExpiry;

	// Current request state.
	public boolean loading;
	/**
	 * Set by submitScore and read when the kind-5 reply arrives, to raise bestScores for that
	 * mode.
	 */
	public int pendingMode;
	public int pendingScore;
	/**
	 * Copied into userName when a kind-2 reply arrives.
	 */
	public String pendingName;

	// Project and build identification sent when opening a session.
	public String appName;
	/**
	 * Sent as the "product" value when a session is opened; osId is sent as "distribution".
	 */
	public String hardwareId;
	public String osId;
	public String installId;

	/**
	 * Joined with dashes, e.g. "a", "b" and "c" give "a-b-c".
	 */
	public String deviceId;

	// Cached request parameters.
	public ObjectHashMap requestParams;

	public CloudClient () {
		requestParams = new ObjectHashMap();
		instance = this;

		// Setup scrambler context.
		GameActivity activity = Platform.context;
		long timestamp = System.currentTimeMillis();
		// The scrambler is seeded with the current time, so nonce bytes differ from run to run.
		TokenVerifier.scrambleKey = new ScramblerState(timestamp);

		// Setup HMAC context.
		Sha256Digest digest = new Sha256Digest();
		String udid = Platform.udid;
		int flags = StringUtils.ZERO;
		int size = udid.length();
		byte[] hmacKey = new byte[size];
		for (int i = 0; i < size; i++) {
			// Only the low eight bits of each char are kept, e.g. 'A' becomes 0x41, so the HMAC
			// key is the udid's bytes and signatures differ per device.
			hmacKey[i] = (byte) (udid.charAt(i) & 0xFF);
		}
		TokenVerifier.sessionDecoder = new Hmac(digest, hmacKey);

		// Setup signature verifier.
		Sha256Digest verifyDigest = new Sha256Digest();
		byte[] modulusBytes = CodecUtil.base64Decode(
			"AIxflYD87TkWMM3LSqjFzKBU0LabPut1MNZWSSVtstNfoUJeB6S1U4aXPwW9oaCDe-xCr_gyMuYzJcLjnz8qfY8");
		// BigInteger(byte[]) reads the decoded bytes as big-endian two's complement.
		BigInteger modulus = new BigInteger(modulusBytes);
		byte[] exponentBytes = CodecUtil.base64Decode("AQAB");
		BigInteger exponent = new BigInteger(exponentBytes);
		TokenVerifier.signatureDecoder = new RsaPkcs1Verifier(verifyDigest,
			new RsaPublicKey(modulus, exponent));

		// Reset pending scores to zero.
		for (int i = 0; i < bestScores.length; i++) {
			// A seed equal to the XOR key decodes to a pending score of 0, which submitScore
			// treats as nothing to send.
			scoreSeeds[i] = 0x98badcfe;
		}

		appName = "robotek";
		hardwareId = Game.getAuthor();
		osId = Game.getVersion();
		installId = Game.getTitle();
		deviceId = hardwareId + "-" + osId + "-" + installId;
	}

	/**
	 * Turns a successful reply into an event, choosing the parser by the kind that sendRequest
	 * stored on the task; any exception thrown here is caught by handleEvent and reported as that
	 * kind's failure event.
	 */
	public final void parseResponse (HttpTransaction t) {
		String json;
		ObjectHashMap obj;
		ObjectList arr;
		switch (t.kind) {
		case 1:
			// Session opened.
			loading = false;
			int eventId = 1;
			json = t.response.getContentAsString();
			// A null result leaves eventId at 1, which listeners receive as a failed session open.
			obj = TokenVerifier.verifyNonce(requestParams, json);
			if (obj != null) {
				sessionToken = CodecUtil.optString(obj, "session");
				// Expiry is given in hours.
				sessionExpiry = CodecUtil.optInt(168,
					"expires", obj);
				// With the default of 168 hours the expiry becomes now plus 168 × 3,600,000 =
				// 604,800,000 ms; a 0 stays 0, which isOpen treats as never expiring.
				if (sessionExpiry > 0) {
					GameActivity activity = Platform.context;
					sessionExpiry = (sessionExpiry * 3600000L)
						+ System.currentTimeMillis();
				}
				userId = CodecUtil.optString(obj, "id");
				userName = CodecUtil.optString(obj, "name");
				location = CodecUtil.optString(obj, "location");
				// Success is reported only when both a token and a name came back; deviceKey is
				// stored so that a restored session is accepted for this build.
				if (sessionToken != null && userName != null) {
					deviceKey = this.deviceId;
					eventId = 2;
				}
			}
			dispatchEvent(eventId, null);
			break;
		case 4:
			// Purchase confirmed.
			eventId = 9;
			json = t.response.getContentAsString();
			obj = TokenVerifier.verifyNonce(requestParams, json);
			if (obj != null) {
				String productId = CodecUtil.optString(obj, "product");
				if (productId != null) {
					Product product = Product.findById(productId);
					if (product != null) {
						Platform.getSignatureVerifier();
						PurchaseService.purchaseCompleted(product.storeId);
						eventId = 10;
						dispatchEvent(eventId, product.title);
						// This break skips the failure dispatch below, so exactly one event is
						// sent.
						break;
					}
				}
			}
			dispatchEvent(eventId, null);
			break;
		case 3:
			// News list.
			json = t.response.getContentAsString();
			Object value = null;
			try {
				value = new JsonReader(json).nextValue();
			} catch (Exception e) {}
			// Any reply that is not a JSON array, including unparsable text, is reported as event
			// 7.
			if (value instanceof ObjectList) {
				arr = (ObjectList) value;
			} else {
				arr = null;
			}
			if (arr == null) {
				dispatchEvent(7, null);
				break;
			}
			GameActivity activity = Platform.context;
			int updateCount = arr.size;
			NewsItem[] updates = new NewsItem[updateCount];
			for (int i = 0; i < updates.length; i++) {
				NewsItem item = new NewsItem();
				// A non-object element throws ClassCastException, which handleEvent turns into
				// failure event 7.
				obj = (ObjectHashMap) arr.elements[i];
				int timestamp = CodecUtil.optInt(0, "time", obj);
				item.linkUrl = CodecUtil.optString(obj, "link");
				item.title = CodecUtil.optString(obj, "title");
				item.body = CodecUtil.optString(obj, "message");
				item.source = CodecUtil.optString(obj, "picture");
				// The multiplication is done in long so that seconds become milliseconds without
				// int overflow, e.g. a time of 1,000 gives 1,000,000 ms; items no newer than the
				// last fetch are marked loaded.
				item.loaded = timestamp * 1000L <= NewsFeedScreen.lastFetchTime;
				updates[i] = item;
			}
			dispatchEvent(8, updates);
			break;
		case 6:
			// Leaderboard rows.
			json = t.response.getContentAsString();
			value = null;
			try {
				value = new JsonReader(json).nextValue();
			} catch (Exception e) {}
			if (value instanceof ObjectList) {
				arr = (ObjectList) value;
			} else {
				arr = null;
			}
			if (arr == null) {
				dispatchEvent(5, null);
				break;
			}
			int rowCount = arr.size;
			ScoreEntry[] rows = new ScoreEntry[rowCount];
			for (int i = 0; i < rows.length; i++) {
				obj = (ObjectHashMap) arr.elements[i];
				// A nonzero "me" marks the player's own row and refreshes userName from it; a
				// missing rank defaults to -1.
				int highlighted = CodecUtil.optInt(0, "me", obj);
				int rank = CodecUtil.optInt(-1, "rank", obj);
				int score = CodecUtil.optInt(0, "score", obj);
				String name = CodecUtil.optString(obj, "name");
				ScoreEntry row = new ScoreEntry();
				if (highlighted != 0) {
					row.isPlayer = true;
					userName = name;
				}
				row.rank = rank;
				row.score = score;
				row.name = name;
				rows[i] = row;
			}
			dispatchEvent(6, rows);
			break;
		case 5:
			// Score submitted.
			bestScores[pendingMode] = Math.max(bestScores[pendingMode],
				pendingScore);
			scoreSeeds[pendingMode] = 0x98badcfe;
			eventId = 4;
			dispatchEvent(eventId, null);
			break;
		case 2:
			// Name accepted.
			userName = pendingName;
			eventId = 12;
			dispatchEvent(eventId, null);
			break;
		default:
			return;
		}
	}

	/**
	 * params holds alternating key and value strings, and entryCount is the number of pairs, not
	 * the number of strings.
	 */
	public final void sendRequest (int responseType, int method, String path,
		String[] params, int entryCount) {
		String[] requestParts;
		HttpRequest request;
		HttpResponse response;

		// Reset request buffer.
		ObjectHashMap paramPairs = requestParams;
		// Every slot is cleared so no pair from an earlier request leaks into this one's JSON or
		// into the later verifyNonce check.
		for (int i = 0; i < paramPairs.tableLength; i++) {
			paramPairs.keys[i] = null;
			paramPairs.values[i] = null;
		}
		paramPairs.size = 0;

		// Fill parameter pairs.
		for (int i = 0; i < entryCount; i++) {
			String key = params[(i * 2) + 0];
			String value = params[(i * 2) + 1];
			requestParams.put(key, value);
		}

		// Fill session parameter.
		if (sessionToken != null && sessionToken.length() > 0) {
			requestParams.put("session", sessionToken);
		}

		// Compute full URL.
		String urlString = System.getProperty("app.cloud.url", "http://cloud.gamestudio.example") + path;

		// Generate nonce.
		ScramblerState gen = TokenVerifier.scrambleKey;
		byte[] scramblerState = (byte[]) gen.table;
		// noise is the same array as gen.table, so the copied bytes land in the table that is
		// packed below.
		byte[] noise = scramblerState;
		int pos = 0;
		int timestamp = 8;
		int base = gen.counter;
		if (base >= ((byte[]) gen.buffer).length) {
			gen.copyState();
			base = 0;
		}
		// Copies eight bytes from gen.buffer starting at gen.counter and refills with copyState
		// whenever it runs out, e.g. with a 32-byte buffer and counter 28 it copies 4, refills,
		// copies 4 more and leaves the counter at 4.
		while (pos < timestamp) {
			int step = Math.min(((byte[]) gen.buffer).length - base, timestamp - pos);
			byte[] bytes = (byte[]) gen.buffer;
			GameActivity load = Platform.context;
			System.arraycopy(
				bytes, base,
				noise, 0 + pos,
				step
			);
			pos += step;
			base += step;
			if (base >= ((byte[]) gen.buffer).length) {
				gen.copyState();
				base = 0;
			}
		}
		// The position is saved so the next nonce continues after these bytes.
		gen.counter = base;
		// Pack the first eight bytes big-endian.
		long encoded = 0L;
		for (int i = 0; i < 8; i++) {
			// Bytes 01 through 08 pack to 0x0102030405060708; Long.toHexString gives unsigned hex
			// without leading zeros, so the nonce has 1 to 16 hex digits.
			encoded = encoded << 8 | ((byte[]) gen.table)[i] & 0xFF;
		}
		paramPairs.put("nonce", Long.toHexString(encoded));

		// Prepare message payload.
		IntBuffer jsonWriter = new IntBuffer();
		CodecUtil.writeValue(jsonWriter, 0, paramPairs);
		String json = jsonWriter.toString();
		byte[] payload = StringUtils.encodeUtf8(json);
		// Scrambling happens before the HMAC, so the checksum covers the scrambled bytes.
		TokenVerifier.xorScramble(payload.length, payload);

		// Sign payload checksum.
		Hmac hmac = TokenVerifier.sessionDecoder;
		hmac.update(payload);
		int digestSize = hmac.getOutputLength();
		byte[] digest = new byte[digestSize];
		hmac.doFinal(digest);

		// Attach checksum to payload.
		IntBuffer builder = new IntBuffer();
		// The header value takes the form base64(payload) "." base64(mac).
		builder.append(CodecUtil.base64Encode(payload, payload.length));
		builder.appendChar('.');
		builder.append(CodecUtil.base64Encode(digest, digestSize));
		String checksum = builder.toString();
		// TokenVerifier.DIGITS is a shared array; its first pair is overwritten on every request
		// and passed as a single header pair.
		requestParts = TokenVerifier.DIGITS;
		requestParts[0] = "sc";
		requestParts[1] = checksum;
		request = HttpRequest.create(method, urlString, requestParts, 1);
		response = new HttpResponse();
		GameActivity load = Platform.context;
		UrlFetchTask task = new UrlFetchTask(request, response);
		// The kind travels with the task so that handleEvent and parseResponse can tell which
		// request finished.
		task.kind = responseType;
		task.addListener(this);
		task.execute();
	}

	@Override
	public final void handleEvent (int type, Object source, Object data) {
		// The default of 3 is the failure event for score submission, kind 5.
		int eventId = 3;
		// Types 1 and 2 go straight to failure handling, type 3 is parsed and any other type is
		// ignored; a parse exception falls through to the failure path.
		if (type != 1 && type != 2) {
			if (type != 3) {
				return;
			}
			// A response that fails to parse is reported as a failure.
			try {
				parseResponse((HttpTransaction) source);
				return;
			} catch (Exception e) {}
		}
		HttpTransaction failTransaction = (HttpTransaction) source;
		int failKind = failTransaction.kind;
		int statusCode = failTransaction.response.getResponseCode();
		// Client errors invalidate the session.
		if (statusCode >= 400 && statusCode < 500) {
			sessionExpiry = 1;
		}
		switch (failKind) {
		case 1:
			// Clearing loading lets open send a new request.
			loading = false;
			eventId = 1;
			break;
		case 2:
			eventId = 11;
			break;
		case 3:
			eventId = 7;
			break;
		case 4:
			eventId = 9;
			break;
		case 5:
			break;
		case 6:
			eventId = 5;
			break;
		default:
			return;
		}
		dispatchEvent(eventId, null);
	}

	/**
	 * The session is open when the token is non-empty and either the expiry is 0 or the current
	 * time is still before it.
	 */
	public final boolean isOpen () {
		String s = sessionToken;
		if (s != null && s.length() > 0) {
			if (sessionExpiry != 0) {
				GameActivity activity = Platform.context;
				if (System.currentTimeMillis() >= sessionExpiry) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public final void open () {
		if (isOpen()) {
			dispatchEvent(2, null);
			return;
		}
		// While a session request is in flight, further calls do nothing.
		if (loading) {
			return;
		}
		String udid = Platform.udid;
		String luid = ParcelCodec.cachedName;
		String[] params = CloudClient.paramBuffer;
		int pc = 0;
		String key;
		key = "project";
		params[pc++] = key;
		params[pc++] = appName;
		key = "product";
		params[pc++] = key;
		params[pc++] = hardwareId;
		key = "distribution";
		params[pc++] = key;
		params[pc++] = osId;
		key = "language";
		params[pc++] = key;
		params[pc++] = luid;
		key = "udid";
		params[pc++] = key;
		params[pc++] = udid;
		// At most six pairs are written, within paramBuffer's ten.
		if (sessionToken != null && sessionToken.length() > 0) {
			key = "renew";
			params[pc++] = key;
			params[pc++] = sessionToken;
		}
		loading = true;
		// The token is cleared before sending so sendRequest attaches no "session" pair and isOpen
		// stays false until the reply.
		sessionToken = null;
		sendRequest(
			1,
			0,
			"/auth/session",
			params,
			pc / 2
		);
	}

	public final void fetchLeaderboard (int mode, int count, int scopeOverride) {
		if (!isOpen()) {
			dispatchEvent(5, null);
			return;
		}
		int pc = 0;
		String key;
		String value;
		// mode is sent only when positive and "limit" only above 10; count is always sent under
		// "scope".
		if (mode > 0) {
			value = String.valueOf(mode);
			key = "mode";
			CloudClient.paramBuffer[pc++] = key;
			CloudClient.paramBuffer[pc++] = value;
		}
		if (scopeOverride > 10) {
			value = String.valueOf(scopeOverride);
			key = "limit";
			CloudClient.paramBuffer[pc++] = key;
			CloudClient.paramBuffer[pc++] = value;
		}
		value = String.valueOf(count);
		key = "scope";
		CloudClient.paramBuffer[pc++] = key;
		CloudClient.paramBuffer[pc++] = value;
		sendRequest(
			6,
			0,
			"/me/leaderboard",
			CloudClient.paramBuffer,
			pc / 2
		);
	}

	public final void restoreState (DataBuffer buffer) {
		// The fields are read in the order they are written; location exists only from level 1 on,
		// and the final byte is read and discarded.
		int level = buffer.readByte();
		int count = buffer.readShort();
		for (int i = 0; i < count; i++) {
			int stored = buffer.readInt();
			// XOR-ing here means submitScore's second XOR returns the stored int unchanged, e.g. a
			// stored 500 is submitted as 500.
			scoreSeeds[i] = stored ^ 0x98badcfe;
		}
		deviceKey = buffer.readString();
		sessionToken = buffer.readString();
		sessionExpiry = buffer.readLong();
		// A session saved for another build is treated as expired.
		boolean matched = Platform.equalsSafe(deviceId, deviceKey);
		// A session saved under a different deviceId gets expiry 1, so isOpen reports it closed.
		if (!matched) {
			sessionExpiry = 1;
		}
		userId = buffer.readString();
		userName = buffer.readString();
		if (level >= 1) {
			location = buffer.readString();
		}
		NewsFeedScreen.lastFetchTime = buffer.readLong();
		buffer.readByte();
	}

	public final void submitScore (int mode) {
		int score = scoreSeeds[mode] ^ 0x98badcfe;
		// A decoded score of 0 or less means nothing is pending, and the method returns without an
		// event.
		if (score <= 0) {
			return;
		}
		if (!isOpen()) {
			// Event 3 is the same one handleEvent sends when a submission fails.
			dispatchEvent(3, null);
			return;
		}
		int pc = 0;
		String key;
		String value;
		value = String.valueOf(mode);
		key = "mode";
		CloudClient.paramBuffer[pc++] = key;
		CloudClient.paramBuffer[pc++] = value;
		value = String.valueOf(score);
		key = "value";
		CloudClient.paramBuffer[pc++] = key;
		CloudClient.paramBuffer[pc++] = value;
		// Saved for the kind-5 reply, which updates bestScores and clears the seed for this mode.
		pendingMode = mode;
		pendingScore = score;
		sendRequest(
			5,
			2,
			"/me/leaderboard",
			CloudClient.paramBuffer,
			pc / 2
		);
	}
}
