/*
 * Exposes a map Style to the 3D engine through Feature3DStyle. Most getters read the wrapped style
 * first and, when its value is null, fall back to the sub styles in order. Color strings are
 * turned into red, green and blue arrays without alpha, with opacity reported by separate getters.
 * Child styles are wrapped lazily and cached, while image and rotation lookups evaluate the style
 * against the feature being drawn.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.script.DeviceCapabilities;
import net.dorroria.map3d.context.layers.Feature3DStyle;
import net.dorroria.map3d.models.model2d.Feature2D;

public class CCPSFeature3DStyle implements Feature3DStyle {

    /**
     * Wrapped style read by every getter; getRotation and getChildStyles check it for null, the
     * other getters assume it is set.
     */
    private Style style;
    /**
     * Built on the first getChildStyles call and reused afterwards, so sub styles added to the
     * wrapped style later are not reflected.
     */
    private List<Feature3DStyle> childStyles;

    public CCPSFeature3DStyle(Style style){
        this.style = style;

    }


    @Override
    public int[] getFillColor() {

        // Color.parseColor yields a packed int whose channels are split out here; the alpha
        // channel is dropped and getFillOpacity reports opacity instead.
        if(style.getFillColor() != null){
            String fillColor = style.getFillColor();

            int color = Color.parseColor(fillColor);

            int[] colorValues = new int[]{Color.red(color), Color.green(color), Color.blue(color)};

            return colorValues;
        } else {

            // fall back to the first sub style with a fill color
            for(int i = 0; i < style.getNumSubStyles(); i++){
                Style sub = style.getSubStyle(i);

                if(sub.getFillColor() != null){
                    String fillColor = sub.getFillColor();

                    int color = Color.parseColor(fillColor);

                    int[] colorValues = new int[]{Color.red(color), Color.green(color), Color.blue(color)};

                    return colorValues;
                }
            }


        }

        return null;
    }

    @Override
    public int[] getTextColor() {

        if(style.getTextColor() != null){
            String textColor = style.getTextColor();

            int color = Color.parseColor(textColor);

            int[] colorValues = new int[]{Color.red(color), Color.green(color), Color.blue(color)};

            return colorValues;
        } else {

            // only the first sub style is consulted
            for(int i = 0; i < style.getNumSubStyles(); i++){
                Style sub = style.getSubStyle(i);

                String textColor = sub.getTextColor();

                // A first sub style without a text color still yields an array, built from 0,
                // rather than null; null is returned only when there are no sub styles.
                int color = 0;
                if(textColor != null){
                    color = Color.parseColor(textColor);
                }

                int[] colorValues = new int[]{Color.red(color), Color.green(color), Color.blue(color)};

                return colorValues;


            }
        }

        return null;
    }

    @Override
    public double getFillOpacity() {

        // Unlike the color getters there is no sub style fallback; a missing value means fully
        // opaque 1.0.
        if(style.getFillOpacity() != null){
            return style.getFillOpacity();
        } else {
            return 1.0;
        }
    }

    @Override
    public double getStrokeWeight() {
        if(style.getStrokeWeight() != null){
            return style.getStrokeWeight();
        } else {

            // The first sub style that has a weight wins; 1.0 is the default when none has one.
            for(int i = 0; i < style.getNumSubStyles(); i++){
                Style sub = style.getSubStyle(i);

                if(sub.getStrokeWeight() != null){
                    return sub.getStrokeWeight();
                }

            }
            return 1.0;
        }
    }

    @Override
    public int[] getStrokeColor() {

        if(style.getStrokeColor() != null){
            String outlineColor = style.getStrokeColor();

            int color = Color.parseColor(outlineColor);

            int[] colorValues = new int[]{Color.red(color), Color.green(color), Color.blue(color)};

            return colorValues;
        } else {

            // fall back to the first sub style with a stroke color
            for(int i = 0; i < style.getNumSubStyles(); i++){
                Style sub = style.getSubStyle(i);

                if(sub.getStrokeColor() != null){
                    String fillColor = sub.getStrokeColor();

                    int color = Color.parseColor(fillColor);

                    int[] colorValues = new int[]{Color.red(color), Color.green(color), Color.blue(color)};

                    return colorValues;
                }
            }

        }

        return null;
    }

    @Override
    public double getStrokeOpacity() {
        if(style.getStrokeOpacity() != null){
            return style.getStrokeOpacity();
        } else {
            return 1.0;
        }
    }

    @Override
    public String getLabelExpression() {
        if(style.getLabelExpression() != null){
            return style.getLabelExpression();
        } else {

            for(int i = 0; i < style.getNumSubStyles(); i++){
                Style sub = style.getSubStyle(i);

                if(sub.getLabelExpression() != null){
                    return sub.getLabelExpression();
                }
            }

        }

        return null;
    }

    @Override
    public float getFontSize(){
        // The style is chosen by whether it has a label expression, not a font size, matching
        // getLabelExpression; e.g. unlabelled top style and sub style 1 labelled with size "14"
        // gives 14.0, and 0 means no label anywhere.
        if(style.getLabelExpression() != null){
            float size = Float.parseFloat(style.getFontSize());

            return size;
        } else {

            for(int i = 0; i < style.getNumSubStyles(); i++){
                Style sub = style.getSubStyle(i);

                if(sub.getLabelExpression() != null){
                    return Float.parseFloat(sub.getFontSize());
                }
            }

        }

        return 0;
    }

    @Override
    public Texture getImageAsTexture(Feature2D feature){

        // Any exception while fetching the image or its bitmap, including a missing image or a
        // feature that is not a Feature, gives null instead of propagating.
        try {
            Bitmap bitmap = style.getImage().getFeatureBitmap(style, (Feature) feature);

            return bitmap.getTexture();
        }catch(Exception e){
            return null;
        }
    }


    @Override
    public boolean equals(Feature3DStyle feature) {

        // The argument must be a CCPSFeature3DStyle; equality is that of the two wrapped Style
        // objects.
        Style otherStyle = ((CCPSFeature3DStyle)feature).style;

        return style.equals(otherStyle);
    }

    @Override
    public Double getRotation(Feature2D feature) {
        if (style != null) {
            String rotation = style.getRotation((Feature) feature);

            // Null or empty rotation strings mean no rotation and return null; any other value is
            // parsed as a double.
            if (rotation != null && !rotation.isEmpty()) {
                return Double.valueOf(rotation);
            }
        }

        return null;
    }

    @Override
    public List<Feature3DStyle> getChildStyles() {
        if(childStyles == null) {
            childStyles = new ArrayList<>();
            if (this.style != null && this.style.getSubStyles() != null) {
                for (Style style : this.style.getSubStyles()) {
                    childStyles.add(new CCPSFeature3DStyle(style));
                }
            }
        }
        return childStyles;
    }

    @Override
    public double getDensity(){

        // Desktop always reports 1.0; other devices use the display metrics density, read again on
        // every call.
        double density = DeviceCapabilities.isDesktop() ? 1.0 :  GraphicsFactory.getDisplayMetrics().density;

        return(density);
    }
}
