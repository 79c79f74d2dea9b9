/*
 * Builds outgoing HTTP request descriptions from a method code, a URI and a flat array of
 * key/value pairs. The create methods pick the encoding: GET folds the pairs into the URI's query
 * string, while the POST path turns them into a form-urlencoded body and stores it as content data
 * with a matching content type. Both encoders use the same pair layout, the same handling of null
 * values and the same removal of the trailing separator. The remaining methods are plain accessors
 * over the public fields.
 */
package app.net;

import app.codec.CodecUtil;

import app.core.IntBuffer;
import app.core.StringUtils;

import mojo.Base;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class HttpRequest extends Base {
   public static final int GET = 0;
   public static final int PUT = 1;
   public static final int POST = 2;
   /**
    * Shared zero-length body returned when there are no parameters; having no elements, it cannot
    * be altered by whoever receives it.
    */
   public static final byte[] EMPTY = new byte[0];
   /**
    * Holds GET, PUT or POST; a request built with the bare constructor keeps 0, which is GET.
    */
   public int method;
   public String uri;
   public String userAgent;
   public byte[] contentData;
   public String contentType;

   /**
    * Only GET takes the query-string path; any other code, PUT included, goes through createPOST,
    * which sets the method to POST.
    */
   public static HttpRequest create(int method, String uri, String[] params, int count) {
      HttpRequest request;
      if (method == GET) {
         request = createGET(uri, params, count);
      } else {
         request = createPOST(uri, params, count);
      }

      return request;
   }

   public static HttpRequest createGET(String uri, String[] params, int count) {
      HttpRequest request = new HttpRequest();
      request.setMethod(0);
      request.setURI(encodeGetParameters(uri, params, count));
      return request;
   }

   public static HttpRequest createPOST(String uri, String[] params, int count) {
      HttpRequest request = new HttpRequest();
      byte[] body = encodePostParameters(params, count);
      request.setURI(uri);
      request.setMethod(2);
      // The content type matches the body format that encodePostParameters produces.
      request.setContentType("application/x-www-form-urlencoded");
      request.setContentData(body);
      return request;
   }

   /**
    * params holds count pairs, with the key at 2*i and the value at 2*i+1, so it needs at least
    * 2*count entries. A null value writes the key alone with no '='. Example: {"a",null,"b",null}
    * with count 2 builds "a&b&", and the last '&' is dropped to give "a&b". With no pairs, or a
    * null or empty array, it returns the shared EMPTY array.
    */
   public static byte[] encodePostParameters(String[] params, int count) {
      if (count == 0 || params == null || params.length == 0) {
         return EMPTY;
      } else {
         IntBuffer buffer = new IntBuffer();

         for(int i = 0; i < count; ++i) {
            String key = params[i * 2 + 0];
            String value = params[i * 2 + 1];
            buffer.append(key);
            if (value != null) {
               buffer.appendChar('=');
               CodecUtil.writeUrlEncoded(buffer, value);
            }

            buffer.appendChar('&');
         }

         // drop the trailing '&'
         int length = buffer.length - 1;
         buffer.truncate(length);
         buffer.length = length;
         return IntBuffer.copyOf(buffer.chars, length);
      }
   }

   /**
    * Appends '?' and the encoded pairs to uri, with the same layout and null-value rule as
    * encodePostParameters. Example: "/list" with {"refresh",null} and count 1 gives
    * "/list?refresh". With no pairs, uri comes back unchanged and gets no '?'.
    */
   public static String encodeGetParameters(String uri, String[] params, int count) {
      if (count != 0 && params != null && params.length != 0) {
         IntBuffer buffer = new IntBuffer(uri);
         buffer.appendChar('?');

         for(int i = 0; i < count; ++i) {
            String key = params[i * 2 + 0];
            String value = params[i * 2 + 1];
            buffer.append(key);
            if (value != null) {
               buffer.appendChar('=');
               CodecUtil.writeUrlEncoded(buffer, value);
            }

            buffer.appendChar('&');
         }

         // drop the trailing '&'
         int length = buffer.length - 1;
         buffer.truncate(length);
         buffer.length = length;
         uri = buffer.toString();
      }

      return uri;
   }

   /**
    * A missing body yields an empty string rather than null; otherwise the whole array is decoded
    * as UTF-8.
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

   public final String getContentType() {
      return this.contentType;
   }

   public final int getMethod() {
      return this.method;
   }

   /**
    * Any code other than PUT and POST, including unknown values, is reported as "GET".
    */
   public final String getMethodString() {
      String name;
      switch(this.method) {
      case PUT:
         name = "PUT";
         break;
      case POST:
         name = "POST";
         break;
      default:
         name = "GET";
      }

      return name;
   }

   public final String getURI() {
      return this.uri;
   }

   public final String getUserAgent() {
      return this.userAgent;
   }

   public final void setContentData(byte[] contentData) {
      this.contentData = contentData;
   }

   public final void setContentType(String contentType) {
      this.contentType = contentType;
   }

   public final void setMethod(int method) {
      this.method = method;
   }

   public final void setURI(String uri) {
      this.uri = uri;
   }

   public final void setUserAgent(String userAgent) {
      this.userAgent = userAgent;
   }
}
