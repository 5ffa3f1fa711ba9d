/*
 * Cycles contrast and zoom settings through fixed, ordered option lists, each toggle stepping one
 * option forward and wrapping around.
 */
package hk.calvonor.its.hkuapp;

public class Accessibility {

  private static String[] contrastOptions = {"s", "m", "h"};
  private static String[] zoomOptions = {"1", "1.5", "2"};

  public static String toggleContrast (String input) {
    for (int i=0; i<contrastOptions.length-1; i++) {
      if (contrastOptions[i].equals(input)) {
        return contrastOptions[i+1];
      }
    }
    // Reached for the last option, an unknown value or null, so "h" gives "s" again.
    if (contrastOptions.length > 0) return contrastOptions[0];
    return "";
  }

  public static String toggleZoom (String input) {
    for (int i=0; i<zoomOptions.length-1; i++) {
      if (zoomOptions[i].equals(input)) {
        return zoomOptions[i+1];
      }
    }
    if (zoomOptions.length > 0) return zoomOptions[0];
    return "";
  }

}
