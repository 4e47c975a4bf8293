package net.dorroria.ccps.wc3.dsig;

import java.util.List;

/**
 * XML Signature Transforms: the transforms applied, in order, before digesting.
 */
public class Transforms {
    private List<Transform> transforms;

    public void setTransforms(List<Transform> transforms) {
        this.transforms = transforms;
    }
}
