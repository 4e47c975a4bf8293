/*
 * Loads overlay display orders from the user.service_layers table into a map keyed by portfolio,
 * service endpoint and layer name, held in a lazily created singleton. assignDisplayOrders copies
 * those values onto the manageable overlays of one portfolio. sortByDisplayOrders and
 * sortGroupsByDisplayOrders then sort lists in ascending order, with unset orders first.
 * clearInstance drops the singleton so the next getInstance reloads the whole table, while
 * refreshPortfolioDisplayOrders re-reads one portfolio's rows into the existing map.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Gets display orders for overlays from user.service_layers.
 */
public class OverlayOrderMatcher implements CCPSLoadable {
	/**
	 * Keys are LayerParams built from the three query columns. A value of -1 means the row exists
	 * but display_order was null, while a missing key makes lookups return null.
	 */
	private HashMap<LayerParams, Integer> displayOrders;
	/**
	 * Stays set until clearInstance, so later table changes show up only after clearInstance or
	 * refreshPortfolioDisplayOrders.
	 */
	private static OverlayOrderMatcher instance;
	
	@ScriptCallable
	public static OverlayOrderMatcher getInstance() {
		if (instance == null) {
			instance = new OverlayOrderMatcher();
		}
		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}
	
	private OverlayOrderMatcher() {
		initDisplayOrders();
	}
	
	@ScriptCallable
	public Integer getDisplayOrder(String portfolioId, String serviceEndpoint, String layerName) {
		if (displayOrders == null) {
			initDisplayOrders();
		}
		// A fresh key finds the stored entry because LayerParams compares and hashes by its three
		// strings.
		LayerParams l = new LayerParams(portfolioId, serviceEndpoint, layerName);
		return displayOrders.get(l);
	}
	
	private void initDisplayOrders() {
		displayOrders = new HashMap<LayerParams, Integer>();
		// display_order is cast to String and parsed, so a non-numeric value throws
		// NumberFormatException partway through the load.
		List<HashMap<String, Object>> l = SQL.selectObjects("Select portfolio_id, service_endpoint, layer_name, display_order from user.service_layers");
		for (HashMap<String, Object> hm : l) {
			displayOrders.put(new LayerParams((String) hm.get("portfolio_id"), (String) hm.get("service_endpoint"), (String) hm.get("layer_name")),
					(hm.get("display_order") == null ? -1 : Integer.parseInt((String) hm.get("display_order"))));
		}
	}
	
	@ScriptCallable
	public void refreshPortfolioDisplayOrders(String portfolioId) {
		// Rows are put into the existing map, so entries for this portfolio are added or
		// overwritten, but entries whose rows were deleted remain.
		List<HashMap<String, Object>> l = SQL.selectObjects("Select portfolio_id, service_endpoint, layer_name, display_order from user.service_layers where portfolio_id = ?",
				new Object[] {portfolioId});
		for (HashMap<String, Object> hm : l) {
			displayOrders.put(new LayerParams((String) hm.get("portfolio_id"), (String) hm.get("service_endpoint"), (String) hm.get("layer_name")),
					(hm.get("display_order") == null ? -1 : Integer.parseInt((String) hm.get("display_order"))));
		}
	}

	@ScriptCallable
	public void assignDisplayOrders(List<Overlay> l, String portfolioId) {
		// With a null portfolio nothing is assigned and the overlays keep their current orders.
		if (portfolioId != null) {
			for (Overlay o : l) {
				if (o instanceof ManageableOverlay) {
					ManageableOverlay m = (ManageableOverlay) o;
					// The overlay's unique identifier serves as the layer_name part of the key,
					// and an overlay with no matching row is given null.
					Integer i = OverlayOrderMatcher.getInstance()
							.getDisplayOrder(portfolioId, m.getServiceEndpoint(), m.getUniqueIdentifier());
					m.setDisplayOrder(i);
				}
			}
		}
	}

	@ScriptCallable
	public void sortByDisplayOrders(List<Overlay> l) {
		Collections.sort(l, new Comparator<Overlay>() {
			@Override
			public int compare(Overlay o1, Overlay o2) {
				return compareByDisplayOrder(o1, o2);
			}
		});
	}
	
	/**
	 * Negative means o1 sorts first, and a null order sorts before any set order. For example,
	 * orders 5 and 2 give 3, so the overlay with 2 comes first. If either overlay is not a
	 * ManageableOverlay they compare equal, and the stable Collections.sort keeps their relative
	 * place.
	 */
	public static int compareByDisplayOrder(Overlay o1, Overlay o2) {
		if (o1 instanceof ManageableOverlay && o2 instanceof ManageableOverlay) {
			ManageableOverlay m1 = (ManageableOverlay) o1;
			ManageableOverlay m2 = (ManageableOverlay) o2;
			if (m1.getDisplayOrder() == null && m2.getDisplayOrder() != null) {
				return -1;
			} else if (m2.getDisplayOrder() == null && m1.getDisplayOrder() != null) {
				return 1;
			} else if (m1.getDisplayOrder() == null && m2.getDisplayOrder() == null) {
				return 0;
			}
			return m1.getDisplayOrder() - m2.getDisplayOrder();
		}
		return 0;
	}
	
	@ScriptCallable
	public void sortGroupsByDisplayOrders(List<GroupOverlay> l) {
		// Placeholder group orders must be filled in before sorting so those groups compare by
		// their children.
		updateGroupOverlayDisplayOrders(l);
		Collections.sort(l, new Comparator<GroupOverlay>() {
			@Override
			public int compare(GroupOverlay o1, GroupOverlay o2) {
				return compareByDisplayOrder(o1, o2);
			}
		});
	}

	private void updateGroupOverlayDisplayOrders(List<GroupOverlay> l) {
		for (GroupOverlay group : l) {
			// Integer.MAX_VALUE marks a group without its own order, and it is replaced by the
			// largest child order.
			if (group.getDisplayOrder().equals(Integer.MAX_VALUE)) {
				group.setDisplayOrder(getMaxDisplayOrder(group));
			}
		}
	}
	
	/**
	 * For example, child orders 3, null and 7 give 7. With no manageable children, or none above
	 * 0, the result is 0, so a negative value is never returned.
	 */
	private Integer getMaxDisplayOrder(GroupOverlay group) {
		int displayOrder = 0;
		for (Overlay layer : group.getOverlays()) {
			if (layer instanceof ManageableOverlay) {
				ManageableOverlay manageable = (ManageableOverlay)layer;
				if (manageable.getDisplayOrder() != null
						&& manageable.getDisplayOrder() > displayOrder) {
					displayOrder = manageable.getDisplayOrder();
				}
			}
		}
		return displayOrder;
	}
	
	/**
	 * Uses the same nulls-first ascending rule as the Overlay version, applied to the groups' own
	 * orders.
	 */
	public static int compareByDisplayOrder(GroupOverlay m1, GroupOverlay m2) {
		if (m1.getDisplayOrder() == null && m2.getDisplayOrder() != null) {
			return -1;
		} else if (m2.getDisplayOrder() == null && m1.getDisplayOrder() != null) {
			return 1;
		} else if (m1.getDisplayOrder() == null && m2.getDisplayOrder() == null) {
			return 0;
		}
		return m1.getDisplayOrder() - m2.getDisplayOrder();
	}
	
	/**
	 * A non-static inner class, so it can only be created through an OverlayOrderMatcher instance.
	 */
	public class LayerParams {
		private String portfolioId;
		private String serviceEntity;
		private String layerName;
		
		public LayerParams(String portfolioID, String serviceEntity, String layerName) {
			this.portfolioId = portfolioID;
			this.serviceEntity = serviceEntity;
			this.layerName = layerName;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof LayerParams)) {
				return false;
			}
			LayerParams l = (LayerParams) o;
			// Each field matches when both sides are null or both hold equal strings.
			if (portfolioId == null && l.portfolioId != null || portfolioId != null && !portfolioId.equals(l.portfolioId)) {
				return false;
			}
			if (serviceEntity == null && l.serviceEntity != null || serviceEntity != null && !serviceEntity.equals(l.serviceEntity)) {
				return false;
			}
			if (layerName == null && l.layerName != null || layerName != null && !layerName.equals(l.layerName)) {
				return false;
			}
			return true;
		}
		
		@Override
		public int hashCode() {
			// Hashes the concatenation of the non-null fields, so keys that are equal produce
			// equal strings and therefore equal hashes.
			String s = "";
			if (portfolioId != null) {
				s += portfolioId;
			}
			if (serviceEntity != null) {
				s += serviceEntity;
			}
			if (layerName != null) {
				s += layerName;
			}
			return s.hashCode();
		}
	}
}
