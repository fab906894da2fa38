/*
 * Blocks the calling thread while one GET to the authentication URL runs through the conversation
 * manager, then turns the captured request headers and response cookies into one stream-parameter
 * string. Listeners record into final locals shared with the caller, and a latch released on
 * completion tells the caller when to read them. All listeners are set before start. After fini
 * the manager is gone, so later calls return an empty string without sending anything.
 */
package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Obtains the authentication of the offline store through the application's HTTP conversation
 * manager: one request to the authentication URL runs through the manager's filters, and the
 * headers they set and the cookies the server sets become stream parameters of the engine
 * ("custom_header=Name:Value;" and "set_cookie=name=value;").
 */
public class OfflineStoreHttpConversation {
  /**
   * Longest wait for completion; when it runs out the conversation is cancelled and
   * COMMUNICATION_ERROR is thrown.
   */
  private static final long TIMEOUT_SECONDS = 60;

  private HttpConversationManager conversationManager;

  public OfflineStoreHttpConversation(HttpConversationManager conversationManager) {
    this.conversationManager = conversationManager;
  }

  /**
   * The authentication stream parameters for the URL; empty without a conversation manager.
   */
  public String getAuthStreamParams(String authURL) throws OfflineStoreException {
    // Without a manager no request is made and no authentication parameters are added.
    if (conversationManager == null) {
      return "";
    }
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    final StringBuilder cookies = new StringBuilder();
    // A one-element array, because the anonymous listener can only assign through a final local.
    final IOException[] failure = new IOException[1];
    final CountDownLatch done = new CountDownLatch(1);
    IHttpConversation conversation;
    try {
      // A malformed URL is reported as COMMUNICATION_ERROR, the same code as a network failure.
      conversation = conversationManager.create(new URL(authURL));
    } catch (MalformedURLException e) {
      throw OfflineStoreException.createWithCode(ErrorCode.COMMUNICATION_ERROR);
    }
    conversation.setMethod(HttpMethod.GET);
    conversation.setRequestListener(new IRequestListener() {
      @Override
      public Object onRequestHeaderSending(ISendEvent event) {
        // Clearing first means that if headers are sent more than once, only the last set is kept.
        // The LinkedHashMap keeps the order the filters produced.
        headers.clear();
        headers.putAll(event.getRequestHeaders());
        return null;
      }

      @Override
      public Object onRequestBodySending(ITransmitEvent event) {
        return null;
      }
    });
    conversation.setResponseListener(new IResponseListener() {
      @Override
      public void onResponseReceived(IReceiveEvent event) {
        for (Map.Entry<String, List<String>> header : event.getResponseHeaders().entrySet()) {
          // Header names are compared ignoring case, and a null key is skipped.
          if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) {
            for (String cookie : header.getValue()) {
              // Keeps only the name=value part before the first ';'. For example, "SID=abc;
              // Path=/; HttpOnly" becomes "set_cookie=SID=abc;".
              int end = cookie.indexOf(';');
              cookies.append("set_cookie=").append(end < 0 ? cookie : cookie.substring(0, end)).append(';');
            }
          }
        }
      }
    });
    conversation.setFlowListener(new IConversationFlowListener() {
      public void onCancellationByRequestFilter(ICancellationEvent event) {
      }

      public void onCancellationByRequestListener(ICancellationEvent event) {
      }

      public void onCancellationByResponseFilter(ICancellationEvent event) {
      }

      public void onExternalCancellation(ICancellationEvent event) {
      }

      public void onMaximumRestartsReached(ICancellationEvent event) {
      }

      public void onCommunicationError(IOException e) {
        failure[0] = e;
      }

      // Only this callback releases the latch; the cancellation callbacks do nothing, so a
      // conversation that never reports completion ends at the timeout.
      public void onCompletion() {
        done.countDown();
      }
    });
    conversation.start();
    try {
      if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        conversation.cancel();
        throw OfflineStoreException.createWithCode(ErrorCode.COMMUNICATION_ERROR);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag so that code further up can still see the interruption.
      Thread.currentThread().interrupt();
      throw OfflineStoreException.createWithCode(ErrorCode.COMMUNICATION_ERROR);
    }
    // The error is checked only after the wait, so a recorded failure outweighs any headers or
    // cookies already captured.
    if (failure[0] != null) {
      OfflineStoreLogger.logError(failure[0]);
      throw OfflineStoreException.createWithCode(ErrorCode.COMMUNICATION_ERROR);
    }
    StringBuilder parms = new StringBuilder();
    // Headers come first, then cookies. For example, Authorization "Basic x" gives
    // "custom_header=Authorization:Basic x;".
    for (Map.Entry<String, String> header : headers.entrySet()) {
      parms.append("custom_header=").append(header.getKey()).append(':').append(header.getValue()).append(';');
    }
    return parms.append(cookies).toString();
  }

  public void fini() {
    conversationManager = null;
  }
}
