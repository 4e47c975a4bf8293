/*
 * Builds an Image from an Image element, or from another element name the caller gives, with
 * optional integer width and height attributes. The child element picks the kind of image:
 * Resource, ExternalUrl or LocalPath give an image from that source, BackgroundColor gives one
 * from that color, and GenerateFromStyle gives a generated image whose fill and border are read
 * inline. Each delegated sub-parser consumes its child up to the child's end tag, and the outer
 * loop then steps past it. With no recognized child the result is null, and with several the last
 * one wins.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.image.Image;

import org.xmlpull.v1.XmlPullParserException;

public class ImageParser {
    public static final String         IMAGE_ELEMENT        = "Image";
    public static final String         WIDTH_ATTRIBUTE      = "width";
    public static final String         HEIGHT_ATTRIBUTE     = "height";

    public static final String         GENERATE_FROM_STYLE_ELEMENT = "GenerateFromStyle";
    public static final String         BACKGROUND_COLOR_ELEMENT = "BackgroundColor";
    public static final String         BORDER_COLOR_ELEMENT     = "BorderColor";
    public static final String         OPACITY_ATTRIBUTE        = "opacity";
    public static final String         SIZE_ATTRIBUTE           = "size";

    public static boolean isImageElement(String elementName) {
        return isImageElement(elementName, IMAGE_ELEMENT);
    }

    /**
     * Lets other element names with the same structure reuse this parser.
     */
    public static boolean isImageElement(String elementName, String imageElementName) {
        return elementName.equals(imageElementName);
    }

    public static Image handleImageElement(org.xmlpull.v1.XmlPullParser xmlPullParser)
                throws XmlPullParserException, IOException {
        return handleImageElement(xmlPullParser, IMAGE_ELEMENT);
    }
    
    /**
     * Called on the image element's start tag; it returns with the parser on that element's end
     * tag.
     */
    public static Image handleImageElement(org.xmlpull.v1.XmlPullParser xmlPullParser, String imageElementName)
                throws XmlPullParserException, IOException {
        Image image = null;
        Integer width = null;
        Integer height = null;
        
        int index = Util.getAttributeIndex(xmlPullParser, WIDTH_ATTRIBUTE);
        if (index >= 0) {
            // Integer.valueOf throws NumberFormatException for values such as "10px". A missing
            // attribute stays null and is passed to the Image constructor as null.
            width = Integer.valueOf(xmlPullParser.getAttributeValue(index));
        }
        index = Util.getAttributeIndex(xmlPullParser, HEIGHT_ATTRIBUTE);
        if (index >= 0) {
            height = Integer.valueOf(xmlPullParser.getAttributeValue(index));
        }
        
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_TAG ||
               !isImageElement(xmlPullParser.getName(), imageElementName)) {
            
            if (eventType == XmlPullParser.START_TAG) {

                // resource
                if (ResourceParser.isResourceElement(xmlPullParser.getName())) {
                    image = new Image(ResourceParser.
                        handleResourceElement(xmlPullParser), width, height);
                }
                // external url
                else if (ExternalUrlParser.isExternalUrlElement(xmlPullParser.getName())) {
                    image = new Image(ExternalUrlParser.
                        handleExternalUrlElement(xmlPullParser), width, height);
                }
                else if (LocalPathParser.isLocalPathElement(xmlPullParser.getName())) {
                    image = new Image(LocalPathParser.
                        handleLocalPathUrlElement(xmlPullParser), width, height);
                }
                
                // generate
                else if (GENERATE_FROM_STYLE_ELEMENT.equals(xmlPullParser.getName())) {
                    // These flags record which color element is currently open, so the next text
                    // event reaches the matching setter.
                    boolean fillOpacity = false;
                    boolean strokeOpacity = false;
                    image = new Image(width, height);
                    // From here the inner loop owns the parser until the GenerateFromStyle end
                    // tag.
                    eventType = xmlPullParser.next();
                    while (eventType != XmlPullParser.END_TAG ||
                           !GENERATE_FROM_STYLE_ELEMENT.equals(xmlPullParser.getName())) {
                        
                        if (eventType == XmlPullParser.START_TAG) {
                            
                            // background color
                            if (BACKGROUND_COLOR_ELEMENT.equals(xmlPullParser.getName())) {
                                fillOpacity = true;
                                index = Util.getAttributeIndex(xmlPullParser, OPACITY_ATTRIBUTE);
                                if (index >= 0) {
                                    // The opacity is passed on as the raw attribute string.
                                    image.setBackgroundOpacity(xmlPullParser.getAttributeValue(index));
                                }
                            }
                            // border color
                            else if (BORDER_COLOR_ELEMENT.equals(xmlPullParser.getName())) {
                                strokeOpacity = true;
                                index = Util.getAttributeIndex(xmlPullParser, OPACITY_ATTRIBUTE);
                                if (index >= 0) {
                                    image.setBorderOpacity(xmlPullParser.getAttributeValue(index));
                                }
                                index = Util.getAttributeIndex(xmlPullParser, SIZE_ATTRIBUTE);                                
                                if (index >= 0) {
                                    image.setBorderSize(xmlPullParser.getAttributeValue(index));
                                }
                            }
                            
                        } // end:START_TAG
                        
                        else if (eventType == XmlPullParser.TEXT) {
                            // Example: BackgroundColor opacity="0.5" with text "#fff" sets the
                            // opacity, then the background color "#fff". Whitespace between the
                            // child elements is ignored because neither flag is set at that point.
                            if (fillOpacity) {
                                image.setBackgroundColor(xmlPullParser.getText().trim());
                            }
                            else if (strokeOpacity) {
                                image.setBorderColor(xmlPullParser.getText().trim());
                            }
                        } // end:TEXT

                        else if (eventType == XmlPullParser.END_TAG) {
                            // Closing a color element clears its flag, so later text is not taken
                            // as a color.
                            if (BACKGROUND_COLOR_ELEMENT.equals(xmlPullParser.getName())) {
                                fillOpacity = false;
                            }
                            else if (BORDER_COLOR_ELEMENT.equals(xmlPullParser.getName())) {
                                strokeOpacity = false;
                            }
                        } // end:END_TAG
                        
                        eventType = xmlPullParser.next();
                    } // end:while
                } // end:generate
                
                // background color
                else if (BackgroundColorParser.isBackgroundColorElement(xmlPullParser.getName())) {
                    image = new Image(BackgroundColorParser.
                        handleBackgroundColorElement(xmlPullParser), width, height);
                }
                
            } // end: START_TAG
            
            eventType = xmlPullParser.next();            
        }

        // The result is null if the element had none of the recognized children.
        return image;
    }
}
