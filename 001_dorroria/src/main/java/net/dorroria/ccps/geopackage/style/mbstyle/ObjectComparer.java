/*
 * Tests two values for loose equality: a List on either side becomes a membership test, and a
 * number on either side is matched against the other side's text parsed as that number type.
 */
package net.dorroria.ccps.geopackage.style.mbstyle;

import java.util.List;

/**
 * Generic compare function for any 2 types, supports String, Integer, Double, List<Object...> etc..
 *
 */
public class ObjectComparer {

  /**
   * Compare 2 object to see if they're equal.
   *
   * @return true if they're equal.
   */
  public static boolean compareObjects(Object obj1, Object obj2) {

    if (obj1 == null && obj2 != null) {
      return false;
    }
    if (obj2 == null && obj1 != null) {
      return false;
    }

    // check for these first.
    if (obj1 instanceof List<?>) {
      List<?> list1 = (List<?>) obj1;
      // The first element picks the conversion; e.g. [1, 2, 3] against "2" parses Integer 2 and
      // finds it.
      Object type = list1.get(0);
      if (type instanceof Integer) {
        return list1.contains(Integer.valueOf(obj2.toString()));
      } else if (type instanceof Double) {
        return list1.contains(Double.valueOf(obj2.toString()));
      } else if (type instanceof String) {
        return list1.contains(obj2.toString());
      }
    }
    if (obj2 instanceof List<?>) {
      List<?> list2 = (List<?>) obj2;
      Object type = list2.get(0);
      if (type instanceof Integer) {
        return list2.contains(Integer.valueOf(obj1.toString()));
      } else if (type instanceof Double) {
        return list2.contains(Double.valueOf(obj1.toString()));
      } else if (type instanceof String) {
        return list2.contains(obj1.toString());
      }
    }

    // Two nulls reach here and match by identity.
    if (obj1 == obj2) {
      return true;
    }
    if (obj1.equals(obj2)) {
      return true;
    }

    // E.g. "5" against Integer 5 parses to 5 and matches; unparsable text makes valueOf throw
    // NumberFormatException.
    if (obj2 instanceof Integer) {
      return obj2.equals(Integer.valueOf(obj1.toString()));
    } else if (obj2 instanceof Double) {
      return obj2.equals(Double.valueOf(obj1.toString()));
    } else if (obj1 instanceof Integer) {
      return obj1.equals(Integer.valueOf(obj2.toString()));
    } else if (obj1 instanceof Double) {
      return obj1.equals(Double.valueOf(obj2.toString()));
    }

    // Non-numeric values that are not equal end here.
    return false;
  }

}
