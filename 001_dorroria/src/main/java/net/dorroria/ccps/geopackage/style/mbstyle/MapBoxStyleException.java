package net.dorroria.ccps.geopackage.style.mbstyle;

/**
 * Error class to indicate that there was a problem parsing or evaluating a MapBox style/filter.
 */
public class MapBoxStyleException extends Exception {

  private static final long serialVersionUID = 7180677502593608669L;

  public MapBoxStyleException(String msg) {
    this(msg, null);
  }

  public MapBoxStyleException(String msg, Throwable throwable) {
    super(msg, throwable);
  }
}
