/*
 * Holds a defining request's name, URL and stream flag; equality and hashing use only the name,
 * ignoring case.
 */
package com.sap.smp.client.odata.offline.common;

import java.util.Locale;

public class DefiningRequest {
  private String name;
  private String url;
  private boolean retrieveStreams;

  public DefiningRequest(String name, String url, boolean retrieveStreams) {
    this.name = name;
    this.url = url;
    this.retrieveStreams = retrieveStreams;
  }

  public String getName() {
    return name;
  }

  public String getURL() {
    return url;
  }

  public boolean getRetrieveStreams() {
    return retrieveStreams;
  }

  @Override
  public int hashCode() {
    // Upper- then lower-casing in the root locale makes "Orders" and "ORDERS" both hash as
    // "orders", matching equals.
    return name.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DefiningRequest && name.equalsIgnoreCase(((DefiningRequest)o).name);
  }
}
