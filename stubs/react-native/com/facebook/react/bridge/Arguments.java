/*
 * Stand-in for React Native's Arguments: makes the values that cross to JavaScript. Without a
 * JavaScript engine a native map is a plain map and a native array a plain list.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Arguments {
  public static Map<String, Object> makeNativeMap(Map<String, Object> values) {
    return new HashMap<>(values);
  }

  public static List<Object> fromJavaArgs(Object[] values) {
    return new ArrayList<>(Arrays.asList(values));
  }
}
