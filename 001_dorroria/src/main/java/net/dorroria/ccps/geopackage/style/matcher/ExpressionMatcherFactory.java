package net.dorroria.ccps.geopackage.style.matcher;

/**
 * Factory class to produce ExpressionMatcher objects given a string expression.
 */
public class ExpressionMatcherFactory {
  /**
   * Given a string expression (rule) generate an ExpressionMatcher.
   * @param matchExpr The expression used to determine which feature matches.
   * @return The ExpressionMatcher instance.
   */
  public static ExpressionMatcher generateMatcher(String matchExpr) {
    return new DBExpressionMatcher(matchExpr);
  }
}
