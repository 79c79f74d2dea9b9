/*
 * Pairs a request with its response, so listeners that receive the transaction as the event source
 * can reach both; kind is left for callers to set.
 */
package app.net;

import mojo.EventDispatcher;

public abstract class HttpTransaction extends EventDispatcher {
   public int kind;
   public HttpRequest request;
   public HttpResponse response;

   public HttpTransaction(HttpRequest request, HttpResponse response) {
      this.request = request;
      this.response = response;
   }
}
