/*
 * Does two separate jobs. As a Google Play services RemoteCall, accept asks the games service for
 * an Intent and completes the task with it. The static helpers check signed server tokens:
 * verifyNonce verifies the payload with the shared RsaPkcs1Verifier in signatureDecoder, which
 * must be set first, then unscrambles it with xorScramble, parses it as JSON and matches its
 * nonce.
 */
package app.cloud;

import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.internal.RemoteCall;
import app.codec.CodecUtil;
import app.core.ObjectHashMap;
import app.core.StringUtils;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.internal.GamesClientImpl;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.internal.zzas;
import com.google.android.gms.internal.games.zza;
import crypto.Hmac;
import crypto.RsaPkcs1Verifier;
import crypto.ScramblerState;
import mojo.Platform;
import app.net.JsonReader;

public final class TokenVerifier implements RemoteCall {
    public static final String[] DIGITS = new String[4];

    public static final TokenVerifier INSTANCE = new TokenVerifier();
    public static Hmac sessionDecoder;

    public static ScramblerState scrambleKey;
    public static RsaPkcs1Verifier signatureDecoder;

    @Override
    public void accept(Api.Client client, TaskCompletionSource callback) {
        GamesClientImpl connection = (GamesClientImpl) client;
        try {
            Parcel parcel = connection.getService().R(zza.I(), 9005);
            Intent intent = (Intent) app.games.service.ParcelHelper.readParcelable(parcel, Intent.CREATOR);
            // The parcel is recycled once the Intent is read from it.
            parcel.recycle();
            if (callback != null) {
                callback.setResult(intent);
            }
        } catch (SecurityException e) {
            // A SecurityException becomes status 4 on the callback. Nothing is reported, on either
            // path, when the callback is null.
            if (callback != null) {
                callback.setException(new ApiException(new Status(4, CommonStatusCodes.getStatusCodeString(4))));
            }
        }
    }

    /**
     * Multiplies by a constant, rotates left by 15 bits and multiplies by a second constant; the
     * final XOR with 0 changes nothing.
     */
    public static int hashInt(int i) {
        return (Integer.rotateLeft(i * -862048943, 15) * 461845907) ^ 0;
    }

    // XORs the bytes in place with a keystream from two multiply-with-carry generators
    public static void xorScramble(int i, byte[] bArr) {
        int i2 = 15285;
        int i3 = 29943;
        // i is the byte count. Whole 4-byte words use each key low byte first, and the i & 3
        // remaining bytes use one more key, so 10 bytes are 2 words plus 2 bytes. XOR means a
        // second call on the same bytes restores them.
        int i4 = i / 4;
        int i5 = 0;
        for (int i6 = 0; i6 < i4; i6++) {
            int key = (i3 << 16) + i2;
            bArr[i5++] ^= (byte) (key >> 0);
            bArr[i5++] ^= (byte) (key >> 8);
            bArr[i5++] ^= (byte) (key >> 16);
            bArr[i5++] ^= (byte) (key >> 24);
            i3 = (i3 >> 16 & 65535) + (i3 & 65535) * 36969;
            i2 = (i2 >> 16 & 65535) + (i2 & 65535) * 18000;
        }
        i4 = i & 3;
        int key = (i3 << 16) + i2;
        for (int i7 = 0; i7 < i4; i7++) {
            bArr[i5++] ^= (byte) (key >> (i7 * 8));
        }
    }

    // Takes "payload.signature", verifies the signature, unscrambles and parses the payload,
    // and accepts it only if its nonce matches the request's
    public static ObjectHashMap verifyNonce(ObjectHashMap objectHashMap, String str) {
        if (str == null) {
            return null;
        }
        String trim = str.trim();
        RsaPkcs1Verifier verifier = signatureDecoder;
        // 46 is '.', which separates the payload from the signature; a token without it is
        // rejected.
        int indexOf = trim.indexOf(46);
        byte[] bArr;
        if (indexOf != -1) {
            bArr = CodecUtil.base64Decode(trim.substring(0, indexOf));
            indexOf++;
            byte[] signature = CodecUtil.base64Decode(trim.substring(indexOf));
            // The signature is checked over the decoded payload bytes, not the base64 text.
            verifier.update(bArr);
            if (!verifier.verify(signature)) {
                bArr = null;
            }
        } else {
            bArr = null;
        }
        if (bArr == null) {
            return null;
        }
        // The bytes are unscrambled only after they are verified.
        xorScramble(bArr.length, bArr);
        String decodeUtf8 = StringUtils.decodeUtf8(bArr, bArr.length);
        Object obj = null;
        try {
            obj = new JsonReader(decodeUtf8).nextValue();
        } catch (Exception e) {
            // unparsable payload is rejected below
        }
        ObjectHashMap response;
        if (obj instanceof ObjectHashMap) {
            response = (ObjectHashMap) obj;
        } else {
            response = null;
        }
        if (response == null) {
            return null;
        }
        // The payload's "nonce" must equal the request map's "nonce"; every failure along the way
        // returns null.
        if (!Platform.equalsSafe(CodecUtil.optString(response, "nonce"), objectHashMap.get("nonce"))) {
            return null;
        }
        return response;
    }
}
