// Stand-in for the fox protocol's response: the message a channel answers a request with.
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

/**
 * FoxResponse is the reply message to a request.
 */
public class FoxResponse
  extends FoxMessage
{
  /**
   * Make the (empty) response to the request.
   */
  public FoxResponse(FoxRequest request)
  {
    this.request = request;
  }

  /**
   * The request answered, null on the side that receives the response.
   */
  public final FoxRequest request;
}
