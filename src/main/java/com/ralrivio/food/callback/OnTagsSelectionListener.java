/*
 * Callbacks that deliver a picked dish, theme or district, each as an integer id and a name.
 */
package com.ralrivio.food.callback;

public interface OnTagsSelectionListener {
  void onDishSelect(int id, String name);
  void onThemeSelect(int id, String name);
  void onDistrictSelect(int districtId, String districtName);
}
