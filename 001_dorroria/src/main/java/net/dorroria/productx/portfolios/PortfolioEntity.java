/*
 * Read-only view of a portfolio tree node: identity, text, parent link, inner portfolios, type
 * name and image URLs; PortfolioGroup implements it.
 */
package net.dorroria.productx.portfolios;

import java.util.List;

public interface PortfolioEntity {

    Integer getId();

    String getTitle();

    String getDescription();

    Integer getParentId();

    List<Portfolio> getInnerPortfolios();

    boolean hasInnerPortfolios();

    String getPortfolioType();

    String getIconUrl();

    String getThumbUrl();

}
