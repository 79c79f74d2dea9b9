/*
 * Carries the status code, content type, content encoding and raw body of an HTTP response, with
 * accessors and a UTF-8 view of the body. Nothing here parses or checks the values; the fields
 * hold whatever the caller set.
 */
package app.net;

import app.core.StringUtils;

import mojo.Base;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class HttpResponse extends Base {
   /**
    * Named status codes for comparing with responseCode, which stays 0 until setResponseCode is
    * called.
    */
   public static final int SC_OK = 200;
   public static final int SC_BAD_REQUEST = 400;
   public static final int SC_UNAUTHORIZED = 401;
   public static final int SC_FORBIDDEN = 403;
   public int responseCode;
   public String contentType;
   public String contentEncoding;
   public byte[] contentData;

   /**
    * Returns "" when no body was set; otherwise it decodes the full array as UTF-8.
    */
   public final String getContentAsString() {
      byte[] data = this.contentData;
      String text;
      if (data == null) {
         text = "";
      } else {
         text = StringUtils.decodeUtf8(data, data.length);
      }

      return text;
   }

   public final byte[] getContentData() {
      return this.contentData;
   }

   public final String getContentEncoding() {
      return this.contentEncoding;
   }

   public final String getContentType() {
      return this.contentType;
   }

   public final int getResponseCode() {
      return this.responseCode;
   }

   public final void setContentData(byte[] contentData) {
      this.contentData = contentData;
   }

   public final void setContentEncoding(String contentEncoding) {
      this.contentEncoding = contentEncoding;
   }

   public final void setContentType(String contentType) {
      this.contentType = contentType;
   }

   public final void setResponseCode(int responseCode) {
      this.responseCode = responseCode;
   }
}
