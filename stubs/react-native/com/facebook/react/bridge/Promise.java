// Stand-in for React Native (stubs/, see README): no JavaScript runs here; only what this app and its start call.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(Throwable throwable);
}
