/*
 * Resizes an SVG held as a string. Each scaleSVG overload first parses the text into a
 * namespace-aware DOM, with external entities, external DTD loading and XInclude turned off. It
 * then works out a scale factor and rewrites the root's width, height and viewBox. Next it moves
 * the root's drawing children, chosen by getDrawElements, into a new g element that carries a
 * scale transform, and serialises the result with DOMUtil.prettyPrintString. On a parse or
 * serialisation error it logs and returns the input unchanged.
 */
package net.dorroria.ccps.svg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.parser.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SVGUtil
{
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Fits the drawing into a width-by-height box and keeps its aspect ratio by using the smaller
	 * of the two ratios; a width or height of zero or less leaves that ratio at 1. Example: a 200
	 * by 100 image with width 100 and height 100 gives wscale 0.5, hscale 1, scale 0.5 and a
	 * result of 100.0 by 50.0.
	 */
	public static String scaleSVG(String svg, int width, int height)
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);

			// do not resolve external entities or load external DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(svg.getBytes()));

			Element root = document.getDocumentElement();

			String svgWidth = root.getAttribute("width");
			String svgHeight = root.getAttribute("height");

			if(svgWidth != null)
			{
				// Drops a px unit so that 120px parses as 120; any other unit reaches
				// Double.valueOf unchanged.
				svgWidth = svgWidth.replace("px", "");
			}

			if(svgHeight != null)
			{
				svgHeight = svgHeight.replace("px", "");
			}

			// With no usable width, both sizes come from the third and fourth space-separated
			// viewBox values, so 0 0 24 24 gives 24 by 24.
			if(svgWidth == null || svgWidth.isEmpty())
			{
				// assume we have a viewbox
				String viewBox = root.getAttribute("viewBox");
				String[] coords = viewBox.split(" ");

				svgWidth = coords[2]; // this would be where the viewBox width is.
				svgHeight = coords[3]; // and the viewBox height is here:
			}

			double wscale = 1d;
			double hscale = 1d;

			double currentWidth = Double.valueOf(svgWidth);
			double currentHeight = Double.valueOf(svgHeight);

			if(width > 0)
			{
				wscale = (double)width / (double)currentWidth;
			}

			if(height > 0)
			{
				hscale = (double)height / (double)currentHeight;
			}

			double scale = wscale > hscale ? hscale : wscale;

			// The new viewBox starts at the origin and spans the scaled size, and the g transform
			// below maps the original coordinates into it; numbers come from double concatenation,
			// such as 100.0.
			root.setAttribute("width", (currentWidth * scale) + "");
			root.setAttribute("height", (currentHeight * scale) + "");
			root.setAttribute("viewBox", "0 0 " + (currentWidth * scale) + " " + (currentHeight * scale) + "");

			// The children are collected into a list first because removing them while walking the
			// live child NodeList would skip entries.
			List<Element> drawElements = getDrawElements(root);

			if(drawElements != null)
			{
				for(Element graphic : drawElements)
				{
					root.removeChild(graphic);
				}
			}

			Element scaleElement = document.createElement("g");
			scaleElement.setAttribute("transform", "scale(" + scale + "" + ")");

			if(drawElements != null)
			{
				for(Element graphic : drawElements)
				{
					scaleElement.appendChild(graphic);
				}
			}

			root.appendChild(scaleElement);

			return DOMUtil.prettyPrintString(document);
		}
		catch(ParserConfigurationException | SAXException | IOException | TransformerException e)
		{
			LOG.error(SVGUtil.class, "Unable to scale SVG.", e);

			return svg;
		}
	}

	/**
	 * Returns the root's direct element children whose local name is in the set, in document order
	 * and never null; nested shapes move along with their parent, and other children such as defs
	 * or rect stay where they are.
	 */
	private static List<Element> getDrawElements(Element root)
	{
		List<Element> drawElements = new ArrayList<Element>();
		Set<String> validElements = new HashSet<String>();
		validElements.add("g");
		validElements.add("path");
		validElements.add("polygon");
		validElements.add("ellipse");
		validElements.add("text");
		validElements.add("circle");
		validElements.add("mpath");
		validElements.add("polyline");
		validElements.add("line");

		NodeList nodes = root.getChildNodes();

		for(int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);

			if(node instanceof Element)
			{
				Element childElement = (Element)node;

				if(validElements.contains(childElement.getLocalName()))
				{
					drawElements.add(childElement);
				}
			}
		}

		return drawElements;
	}

	/**
	 * Multiplies the root's existing width and height by scale; both must be plain numbers,
	 * because no unit is stripped here. Example: width 50 and viewBox 0 0 50 50 with scale 2 give
	 * width 100.0 and viewBox 0.0 0.0 100.0 100.0.
	 */
	public static String scaleSVG(String svg, double scale)
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);

			// do not resolve external entities or load external DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(svg.getBytes()));

			Element root = document.getDocumentElement();

			String svgWidth = root.getAttribute("width");
			String svgHeight = root.getAttribute("height");

			String viewBox = root.getAttribute("viewBox");

			double currentWidth = Double.valueOf(svgWidth);
			double currentHeight = Double.valueOf(svgHeight);

			root.setAttribute("width", (currentWidth * scale) + "");
			root.setAttribute("height", (currentHeight * scale) + "");

			boolean hasScaledViewBox = false;

			// A missing viewBox reads as an empty string, which splits into one part, so it falls
			// through to the origin-based viewBox below, as does any viewBox not made of exactly
			// four space-separated values.
			if(viewBox != null)
			{
				String[] components = viewBox.split(" ");

				if(components.length == 4)
				{
					hasScaledViewBox = true;
					root.setAttribute("viewBox", (Double.valueOf(components[0]) * scale) + " " + (Double.valueOf(components[1]) * scale) + " " + (Double.valueOf(components[2]) * scale) + " " + (Double.valueOf(components[3]) * scale) + "");
				}
			}

			if(!hasScaledViewBox)
			{
				root.setAttribute("viewBox", "0 0 " + (currentWidth * scale) + " " + (currentHeight * scale) + "");
			}

			List<Element> drawElements = getDrawElements(root);

			if(drawElements != null)
			{
				for(Element graphic : drawElements)
				{
					root.removeChild(graphic);
				}
			}

			Element scaleElement = document.createElement("g");
			scaleElement.setAttribute("transform", "scale(" + scale + "" + ")");

			if(drawElements != null)
			{
				for(Element graphic : drawElements)
				{
					scaleElement.appendChild(graphic);
				}
			}

			root.appendChild(scaleElement);

			return DOMUtil.prettyPrintString(document);
		}
		catch(ParserConfigurationException | SAXException | IOException | TransformerException e)
		{
			LOG.error(SVGUtil.class, "Unable to scale SVG.", e);

			return svg;
		}
	}
}
