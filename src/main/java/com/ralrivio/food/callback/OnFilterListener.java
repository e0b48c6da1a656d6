/*
 * Callback with a single method that reports whether a filter pass left no results.
 */
package com.ralrivio.food.callback;

public interface OnFilterListener {
  void onAdapterFilter(boolean isNoResult);
}
