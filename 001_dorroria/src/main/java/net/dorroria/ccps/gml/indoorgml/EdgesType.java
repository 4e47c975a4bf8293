/*
 * Collects the Transition elements of an IndoorGML edges element into a map from transition id to
 * TransitionType, keeping document order.
 */
package net.dorroria.ccps.gml.indoorgml;

import java.util.LinkedHashMap;
import java.util.List;

import net.dorroria.ccps.gml.navigation.GMLParseException;
import net.dorroria.ccps.parser.DOMUtil;

import org.w3c.dom.Element;

public class EdgesType {
    private LinkedHashMap<String, TransitionType> transitionMap;

    public EdgesType(Element edge) throws GMLParseException {
        transitionMap = new LinkedHashMap<>();
        parse(edge);
    }

    private void parse(Element edge) throws GMLParseException {
        List<Element> transitionMembers = DOMUtil.getElements(edge, "transitionMember");
        for (Element transitionMember : transitionMembers) {
            // Each transitionMember contributes only its first Transition child.
            TransitionType transitionType = new TransitionType(DOMUtil.getFirstElement(transitionMember, "Transition"));
            // A repeated id replaces the earlier transition but keeps its original position in the
            // LinkedHashMap.
            transitionMap.put(transitionType.getId(), transitionType);
        }
    }

    /**
     * Returns the live map, so changes made by the caller affect this object.
     */
    public LinkedHashMap<String, TransitionType> getTransitionMap() {
        return transitionMap;
    }

    public void setTransitionMap(LinkedHashMap<String, TransitionType> transitionMap) {
        this.transitionMap = transitionMap;
    }
}
