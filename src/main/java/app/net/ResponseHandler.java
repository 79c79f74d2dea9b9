/*
 * Turns HTTP transaction outcome events into image-cache updates and re-dispatched events that
 * carry the request URI. On event 3 the response body is decoded as an image and cached under its
 * URI, and listeners get 2 on success and 1 otherwise. Events 1 and 2 are both passed on as 1.
 */
package app.net;

import app.core.ObjectHashMap;

import mojo.EventDispatcher;
import mojo.Platform;
import mojo.SpriteItem;

public final class ResponseHandler extends EventDispatcher {
   public static ResponseHandler instance;
   public ObjectHashMap cache = new ObjectHashMap();

   @Override
   public final void handleEvent(int event, Object source, Object extra) {
      // Starts at 1, so a missing body and an undecodable image both report failure.
      int result = 1;
      switch(event) {
      case 3:
         HttpTransaction transaction = (HttpTransaction)source;
         String uri = transaction.request.getURI();
         byte[] data = transaction.response.getContentData();
         if (data != null) {
            SpriteItem image = Platform.decodeImage(data, data.length);
            if (image != null) {
               // Keyed by the request URI, so fetching the same URI again replaces the earlier
               // image.
               this.cache.put(uri, image);
               result = 2;
            }
         }

         this.dispatchEvent(result, uri);
         break;
      case 2:
         this.dispatchEvent(1, ((HttpTransaction)source).request.getURI());
         break;
      case 1:
         this.dispatchEvent(1, ((HttpTransaction)source).request.getURI());
         break;
      default:
         break;
      }

   }
}
