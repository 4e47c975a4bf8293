/*
 * Base of the items a portfolio holds, carrying a key, an item kind and the owning portfolio id.
 * The static fromJSON reads the kind from objectType and lets the nested enum construct the
 * matching subclass. It then fills the shared fields and hands the same JSON to the subclass's
 * populateFromJSON.
 */
package net.dorroria.productx.portfolios;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PortfolioObject implements PopulatableFromJSON {
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Inside this class the name refers to this nested enum, not the package-level
     * PortfolioObjectType. Each constant builds its own subclass, and valueOf in fromJSON needs
     * the exact constant name.
     */
    public enum PortfolioObjectType {
        REGISTRY_OBJECT {
            @Override
            protected PortfolioObject create() {
                return new RegistryObjectPO();
            }
        },
        FILE {
            @Override
            protected PortfolioObject create() {
                return new FilePO();
            }
        },
        BOOKMARK {
            @Override
            protected PortfolioObject create() {
                return new BookmarkPO();
            }
        },
        SENSOR_HUB {
            @Override
            protected PortfolioObject create() {
                return new SensorHubPO();
            }
        },
        HTML_FORM {
            @Override
            protected PortfolioObject create() {
                return new HTMLFormPO();
            }
        },
        SEARCH_RESULT {
            @Override
            protected PortfolioObject create() {
                return new SearchResultPO();
            }
        };

        /**
         * Returns a new, unfilled object on each call.
         */
        protected abstract PortfolioObject create();
    }

    private String key;
    private PortfolioObjectType type;
    private Integer portfolioId;

    @ScriptCallable
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public PortfolioObjectType getType() {
        return type;
    }

    public void setType(PortfolioObjectType type) {
        this.type = type;
    }

    public static PortfolioObject fromJSON(JSONObject obj, Integer portfolioId) throws JSONException {
        PortfolioObject portfolioObject = null;
        try {
            // Every exception is caught. A null object or an unknown or missing objectType leaves
            // the result null. A missing key, or a failure in populateFromJSON, returns the
            // already created object with only the fields set before the failure.
            PortfolioObjectType portfolioObjectType = PortfolioObjectType.valueOf(obj.getString("objectType"));
            portfolioObject = portfolioObjectType.create();
            portfolioObject.key = obj.getString("key");
            portfolioObject.type = portfolioObjectType;
            portfolioObject.portfolioId = portfolioId;
            portfolioObject.populateFromJSON(obj);
        } catch (Exception e) {
            LOG.warn(PortfolioObject.class, "Failed to create PortfolioObject fromJSON:", e);
        }
        return portfolioObject;
    }

    public Integer getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(Integer portfolioId) {
        this.portfolioId = portfolioId;
    }
}
