/*
 * Styling contract for 3D features: colours as int arrays, stroke and fill weights and opacities,
 * a label expression and font size, per-feature texture and rotation, nested child styles and a
 * density value.
 */
package net.dorroria.map3d.context.layers;

import com.badlogic.gdx.graphics.Texture;

import java.util.List;

import net.dorroria.map3d.models.model2d.Feature2D;

public interface Feature3DStyle {

    int[] getFillColor();

    int[] getTextColor();

    int[] getStrokeColor();

    double getStrokeWeight();

    double getStrokeOpacity();

    double getFillOpacity();

    String getLabelExpression();

    float getFontSize();

    Texture getImageAsTexture(Feature2D feature);

    Double getRotation(Feature2D feature);

    List<Feature3DStyle> getChildStyles();

    boolean equals(Feature3DStyle style);

    double getDensity();
}
