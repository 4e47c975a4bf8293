/*
 * Reads a JSON rendering of a styled-layer document and turns it into style packages. parse checks
 * the NamedLayer array and, when it holds exactly one entry, builds one SLDStyle per UserStyle
 * entry, titled by getTitle with "(3D)" appended. getLayers keys a map by the UserStyle Name and
 * fills it through getStyles, which walks the FeatureTypeStyle Rule array and calls getStyle once
 * per entry. The filter helpers work on DOM elements rather than JSON: they map OGC comparison and
 * logical element names onto operator strings for ComparisonFilter and CombiningFilter, and
 * handleCombiningFilter recurses into nested logical elements. Every method is static and no state
 * is kept between calls.
 */
package net.dorroria.ccps.geopackage.style.sld.ext3dd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.filter.CombiningFilter;
import net.dorroria.ccps.geopackage.style.mbstyle.filter.ComparisonFilter;
import net.dorroria.ccps.geopackage.style.sld.SLDStyle;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SEStyleConverter;
import net.dorroria.ccps.parser.DOMUtil;
import net.dorroria.ccps.xml.XMLUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class SL3DDStyleParser {
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Uses "Default" as the name, which appears only in the error messages.
     */
    public static List<VectorStylePackage> parse( String sldStyle ) throws MapBoxStyleException {
        return parse( "Default", sldStyle );
    }

    public static List<VectorStylePackage> parse( String name, String style3d ) throws MapBoxStyleException {
        List<VectorStylePackage> styles = new ArrayList<>();
        try {
            // A missing NamedLayer, UserStyle, Name or FeatureTypeStyle key throws a JSON
            // exception that lands in the catch below. The exception thrown for an empty array is
            // caught there too, so callers always see the "Unable to parse" message with the first
            // exception as its cause.
            JSONObject jsonStyle = new JSONObject( style3d );
            JSONArray layers = jsonStyle.getJSONArray( "NamedLayer" );
            if ( layers.isEmpty() ) {
                LOG.error( SL3DDStyleParser.class, "No style layers available for the SLD style : " + name );
                throw new MapBoxStyleException("No style layers available for the SLD style : " + name);
            }
            else if ( layers.length() == 1 ) {
                // Reached only when NamedLayer holds exactly one entry; with two or more entries
                // no branch runs and the returned list is empty.
                JSONObject layerObj = layers.getJSONObject( 0 );
                JSONArray userStyles = layerObj.getJSONArray( "UserStyle" );
                for ( int i = 0; i < userStyles.length(); i++ ) {
                    JSONObject userStyle = userStyles.getJSONObject( i );
                    // If the UserStyle has neither Description.Title nor Name, the title is null
                    // and string concatenation names the style "null(3D)".
                    SLDStyle style = new SLDStyle( getTitle( userStyle ) + "(3D)" );
                    // getString throws when Name is absent, so that case ends in the outer catch
                    // rather than reaching getLayers.
                    style.setLayers( getLayers( userStyle.getString( "Name" ), userStyle ) );
                    styles.add( style );
                }
            }
        }
        catch ( Exception e ) {
            LOG.error( SL3DDStyleParser.class, e.getMessage(), e );
            throw new MapBoxStyleException( "Unable to parse SLD style : " + name, e );
        }
        return styles;
    }

    /**
     * Prefers Description.Title and falls back to Name. optString with a null default returns null
     * for an absent key, and that null is what lets the second lookup run.
     */
    private static String getTitle( JSONObject styleObj ) {
        String title = null;
        if ( styleObj.has( "Description" ) ) {
            title = styleObj.getJSONObject( "Description" ).optString( "Title", null );
        }
        if ( title == null ) {
            title = styleObj.optString( "Name", null );
        }
        return title;
    }

    /**
     * Returns a map with at most one key. For the name "roads" and three Rule entries the result
     * is {roads=[s0, s1, s2]}; a null name logs an error and returns an empty map.
     */
    private static LinkedHashMap<String, List<VectorStyle>> getLayers( String layerName, JSONObject userStyle ) {
        LinkedHashMap<String, List<VectorStyle>> layers = new LinkedHashMap<>();
        if ( layerName != null ) {
            if ( !layers.containsKey( layerName ) ) {
                layers.put( layerName, new ArrayList<>() );
            }
            // FeatureTypeStyle must be a single JSON object here; getJSONObject throws if it is an
            // array or missing.
            JSONObject featureTypeStyleObj = userStyle.getJSONObject( "FeatureTypeStyle" );
            layers.get( layerName ).addAll( getStyles( layerName, featureTypeStyleObj ) );
        }
        else {
            LOG.error( SL3DDStyleParser.class, "NamedLayer found with no layer name. Skipping" );
        }
        return layers;
    }

    /**
     * Both Rule and FeatureTypeName are required: getString throws on a missing FeatureTypeName
     * even when the Rule array is empty. The same feature type name is passed to every getStyle
     * call.
     */
    private static List<VectorStyle> getStyles( String layerName, JSONObject featureTypeStyleObj ) {
        List<VectorStyle> styles = new ArrayList<>();
        JSONArray ruleArray = featureTypeStyleObj.getJSONArray( "Rule" );
        String featureTypeName = featureTypeStyleObj.getString( "FeatureTypeName" );
        for ( int i = 0; i < ruleArray.length(); i++ ) {
            // Results are added exactly as returned, in Rule array order.
            styles.add( getStyle( layerName, ruleArray.getJSONObject( i ), featureTypeName ) );
        }
        return styles;
    }

    private static VectorStyle getStyle( String layerName, JSONObject jsonObject, String featureTypeName ) {
        return null;
    }

    /**
     * Delegates entirely to SEStyleConverter.getProperties for the given rule element.
     */
    private static Set<String> getReferencedProperties( Element ruleElement ) {
        return SEStyleConverter.getProperties( ruleElement );
    }

    /**
     * The first child element with a recognised name decides the result and returns at once;
     * unrecognised children are printed and skipped. A null node, or one with no recognised child,
     * gives null. Example: a PropertyIsLessThan child on "pop" with Literal 5 yields a
     * ComparisonFilter with "<", "pop" and the value list ["5"].
     */
    private static VectorStyleExpression getFilterExpression( Element filterNode ) {
        if ( filterNode != null ) {
            for ( Element node : XMLUtil.getChildElements( filterNode, "*" ) ) {
                // getLocalName is null for elements built without namespace awareness, so the
                // qualified node name is used instead; a prefixed name such as ogc:And then
                // matches none of the branches.
                String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
                if ( "PropertyIsEqualTo".equalsIgnoreCase( name ) ) {
                    return handlePropertyFilter( "==", node );
                }
                else if ( "PropertyIsNotEqualTo".equalsIgnoreCase( name ) ) {
                    return handlePropertyFilter( "!=", node );
                }
                else if ( "PropertyIsLessThan".equalsIgnoreCase( name ) ) {
                    return handlePropertyFilter( "<", node );
                }
                else if ( "PropertyIsGreaterThan".equalsIgnoreCase( name ) ) {
                    return handlePropertyFilter( ">", node );
                }
                else if ( "PropertyIsLessThanOrEqualTo".equalsIgnoreCase( name ) ) {
                    return handlePropertyFilter( "<=", node );
                }
                else if ( "PropertyIsGreaterThanOrEqualTo".equalsIgnoreCase( name ) ) {
                    return handlePropertyFilter( ">=", node );
                }
                else if ( "PropertyIsBetween".equalsIgnoreCase( name ) ) {
                    // Between is expressed as the single operator string ">=<=" with the lower and
                    // upper literals as a two-value list.
                    return handleBetweenPropertyFilter( ">=<=", node );
                }
                else if ( "And".equalsIgnoreCase( name ) ) {
                    return handleCombiningFilter( "all", node );
                }
                else if ( "Or".equalsIgnoreCase( name ) ) {
                    return handleCombiningFilter( "any", node );
                }
                else {
                    System.out.println( "Unsupported Filter Type : " + name );
                }
            }
        }
        return null;
    }

    /**
     * Reads PropertyName and the Literal inside LowerBoundary and then UpperBoundary, so values is
     * always [lower, upper]. Bounds 10 and 20 on "height" give ">=<=", "height", ["10", "20"] with
     * no function name.
     */
    private static VectorStyleExpression handleBetweenPropertyFilter( String operator, Element node ) {
        String propertyName = XMLUtil.getFirstNodeValue( node, "PropertyName" );
        Element lower = XMLUtil.getFirstNodeElement( node, "LowerBoundary" );
        Element upper = XMLUtil.getFirstNodeElement( node, "UpperBoundary" );
        List<Object> values = new ArrayList<>();
        values.add( XMLUtil.getFirstNodeValue( lower, "Literal" ) );
        values.add( XMLUtil.getFirstNodeValue( upper, "Literal" ) );
        return new ComparisonFilter( operator, propertyName, values, null );
    }

    /**
     * Builds one child expression per recognised child element in document order and wraps them
     * under the operator: "all" for And, "any" for Or, "not" for a not element. Nested logical
     * elements recurse, so the expression depth follows the XML nesting.
     */
    private static VectorStyleExpression handleCombiningFilter( String operator, Element filterNode ) {
        List<VectorStyleExpression> filters = new ArrayList<>();
        for ( Element node : XMLUtil.getChildElements( filterNode, "*" ) ) {
            String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
            if ( "PropertyIsEqualTo".equalsIgnoreCase( name ) ) {
                filters.add( handlePropertyFilter( "==", node ) );
            }
            else if ( "PropertyIsNotEqualTo".equalsIgnoreCase( name ) ) {
                filters.add( handlePropertyFilter( "!=", node ) );
            }
            else if ( "PropertyIsLessThan".equalsIgnoreCase( name ) ) {
                filters.add( handlePropertyFilter( "<", node ) );
            }
            else if ( "PropertyIsGreaterThan".equalsIgnoreCase( name ) ) {
                filters.add( handlePropertyFilter( ">", node ) );
            }
            else if ( "PropertyIsLessThanOrEqualTo".equalsIgnoreCase( name ) ) {
                filters.add( handlePropertyFilter( "<=", node ) );
            }
            else if ( "PropertyIsGreaterThanOrEqualTo".equalsIgnoreCase( name ) ) {
                filters.add( handlePropertyFilter( ">=", node ) );
            }
            else if ( "PropertyIsBetween".equalsIgnoreCase( name ) ) {
                return handleBetweenPropertyFilter( ">=<=", node );
            }
            else if ( "And".equalsIgnoreCase( name ) ) {
                filters.add( handleCombiningFilter( "all", node ) );
            }
            else if ( "Or".equalsIgnoreCase( name ) ) {
                filters.add( handleCombiningFilter( "any", node ) );
            }
            else if ( "not".equalsIgnoreCase( name ) ) {
                filters.add( handleCombiningFilter( "not", node ) );
            }
            else {
                System.out.println( "Unsupported Filter Type : " + name );
            }
        }
        return new CombiningFilter( operator, filters );
    }

    /**
     * The value list normally holds the single Literal text. When a Function element named "in" is
     * present, its own Literal children become the list instead, so in(a, b, c) gives ["a", "b",
     * "c"]. Any other function keeps the outer Literal and passes its name along; without a
     * Function, functionName stays null.
     */
    private static VectorStyleExpression handlePropertyFilter( String operator, Element node ) {
        String propertyName = XMLUtil.getFirstNodeValue( node, "PropertyName" );
        String literalValue = XMLUtil.getFirstNodeValue( node, "Literal" );
        List<Object> values = new ArrayList<>();
        Element function = XMLUtil.getFirstNodeElement( node, "Function" );
        String functionName = null;
        if ( function != null ) {
            functionName = function.getAttribute( "name" );
            if ( "in".equals( functionName ) ) {
                for ( Element literal : DOMUtil.getChildElements( function, "Literal" ) ) {
                    values.add( literal.getTextContent() );
                }
            }
            else {
                values.add( literalValue );
            }
        }
        else {
            values.add( literalValue );
        }
        return new ComparisonFilter( operator, propertyName, values, functionName );
    }
}
