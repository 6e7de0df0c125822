/*
 * Exposes four fixed integer view identifiers, assigned once at class load.
 */
package app.ui.ids;

public final class ResourceIds {

  public static final int firstViewId;
  public static final int secondViewId;
  public static final int thirdViewId;
  public static final int fourthViewId;

  static {
    firstViewId = 2131362104;
    secondViewId = 2131362105;
    thirdViewId = 2131362199;
    fourthViewId = 2131362200;
  }
}
