/*
 * Single callback that delivers a chosen location as a type, a name, float coordinates and a
 * result code.
 */
package com.ralrivio.food.callback;

public interface OnLocationSelectionListener {
  void onLocationSelect(int type, String name, float latitude, float longitude, int resultCode);
}
