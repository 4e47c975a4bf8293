package net.dorroria.ccps.geopackage.style.matcher;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;

/**
 * Matcher that is used with style management to match style rules with the current feature being rendered.
 */
public interface ExpressionMatcher {
  /**
   * Determine if a feature matches the rule expression.
   * @param feature The feature to test the match with.
   * @param staged Indicates if the matcher should evaluate against staged data.
   * @return True if the feature does match (will be styled), false otherwise.
   */
  public boolean matchesFeature(GeoPackageFeature feature, boolean staged);
}
