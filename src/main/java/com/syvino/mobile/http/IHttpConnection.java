package com.syvino.mobile.http;

/**
 * A connection opened by HttpConnectionFactory.
 */
public interface IHttpConnection {
}
