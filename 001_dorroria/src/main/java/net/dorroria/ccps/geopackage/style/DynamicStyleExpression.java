/*
 * Pairs a match expression with the dynamic styles it selects and with a precedence used for
 * sorting. Setting the expression builds a matcher through ExpressionMatcherFactory, and
 * matchesFeature consults that matcher for each feature.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.matcher.ExpressionMatcher;
import net.dorroria.ccps.geopackage.style.matcher.ExpressionMatcherFactory;

public class DynamicStyleExpression implements Comparable<DynamicStyleExpression> {

    private int id;
    private String matchExpr;
    private ExpressionMatcher matcher;

    private int precedence;

    private List<DynamicStyle> dynamicStyles = new LinkedList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMatchExpr() {
        return matchExpr;
    }

    public void setMatchExpr(String matchExpr) {
        this.matchExpr = matchExpr;
        // A null expression leaves any earlier matcher in place, but matchesFeature ignores it,
        // because a null expression matches every feature.
        if (matchExpr != null) {
            matcher = ExpressionMatcherFactory.generateMatcher(matchExpr);
        }
    }

    public int getPrecedence() {
        return precedence;
    }

    public void setPrecedence(int precedence) {
        this.precedence = precedence;
    }

    public List<DynamicStyle> getDynamicStyles() {
        return dynamicStyles;
    }

    public void addDynamicStyle(DynamicStyle dynamicStyle) {
        dynamicStyles.add(dynamicStyle);
    }

    /**
     * A null expression matches all features, while a non-null expression for which the factory
     * returned no matcher matches none.
     */
    public boolean matchesFeature(GeoPackageFeature feature, boolean staged) {
        if (matchExpr == null) {
            return true;
        } else {
            if (matcher == null) {
                return false;
            } else {
                return matcher.matchesFeature(feature, staged);
            }
        }

    }

    /**
     * Orders by precedence ascending, so sorting puts lower precedence values first, and equal
     * precedences compare as 0.
     */
    @Override
    public int compareTo(DynamicStyleExpression e) {
        return Integer.compare(precedence, e.precedence);
    }
}
