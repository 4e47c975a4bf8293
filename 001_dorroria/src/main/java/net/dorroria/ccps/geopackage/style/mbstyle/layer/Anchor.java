/*
 * Maps anchor keywords to constants, turning hyphenated names like "top-left" into topleft. Any
 * unknown text falls back to center rather than failing, while a null argument makes the string
 * switch throw NullPointerException.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.layer;

/**
 * Utility enumeration for storing anchor locations as per the MapBox specification
 */
public enum Anchor {

    center, left, right, top, bottom, topleft, topright, bottomleft, bottomright;

    public static Anchor getType(String type) {
    	switch (type) {
	    	case "center" :
	    		return center;
	    	case "left" :
	    		return left;
	    	case "right" :
	    		return right;
	    	case "top" :
	    		return top;
	    	case "bottom" :
	    		return bottom;
	    	case "top-left" :
	    		return topleft;
	    	case "top-right" :
	    		return topright;
	    	case "bottom-left" :
	    		return bottomleft;
	    	case "bottom-right" :
	    		return bottomright;
	    	default :
	    		return center;
    	}
    }
}
