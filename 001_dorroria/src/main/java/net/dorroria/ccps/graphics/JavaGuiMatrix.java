/*
 * Implements Matrix by keeping either a JAI PerspectiveTransform or an AWT AffineTransform as the
 * live transform. While no perspective transform exists, every operation is composed into the
 * affine one, which is created on demand as the identity. Once setQuadToQuad or
 * getPerspectiveTransform has created the perspective transform, operations modify it instead and
 * drop the affine copy. getAffineTransform and getPerspectiveTransform rebuild the missing form
 * from the other on request, and mapPoints uses whichever one is present.
 */
package net.dorroria.ccps.graphics;

import java.awt.geom.AffineTransform;

import javax.media.jai.PerspectiveTransform;

public class JavaGuiMatrix implements Matrix
{
    private PerspectiveTransform pTransform;
    private AffineTransform aTransform;

    JavaGuiMatrix() {}

    @Override
    public void mapPoints(float[] pts)
    {
        // Points are interleaved x,y pairs, so pts.length / 2 points are mapped into a scratch
        // array and copied back; with neither transform set, the array is left unchanged.
        float[] dst = new float[pts.length];
        if (pTransform != null)
        {
            pTransform.transform(pts, 0, dst, 0, pts.length / 2);
        }
        else if (aTransform != null)
        {
            aTransform.transform(pts, 0, dst, 0, pts.length / 2);
        }
        else
        {
            return;
        }
        System.arraycopy(dst, 0, pts, 0, dst.length);
    }

    @Override
    public boolean postRotate(float degrees)
    {
        if (pTransform != null)
        {
            pTransform.rotate(Math.toRadians(degrees));
            aTransform = null;
        }
        else
        {
            if (aTransform == null)
            {
                aTransform = new AffineTransform();
            }
            AffineTransform rotation = new AffineTransform();
            rotation.rotate(Math.toRadians(degrees));
            aTransform.preConcatenate(rotation);
        }
        return true;
    }

    @Override
    public boolean postRotate(float degrees, float px, float py)
    {
        if (pTransform != null)
        {
            pTransform.rotate(Math.toRadians(degrees), px, py);
            aTransform = null;
        }
        else
        {
            if (aTransform == null)
            {
                aTransform = new AffineTransform();
            }
            AffineTransform rotation = new AffineTransform();
            rotation.rotate(Math.toRadians(degrees), px, py);
            aTransform.preConcatenate(rotation);
        }
        return true;
    }

    @Override
    public boolean postScale(float sx, float sy)
    {
        if (pTransform != null)
        {
            pTransform.scale(sx, sy);
            aTransform = null;
        }
        else
        {
            if (aTransform == null)
            {
                aTransform = new AffineTransform();
            }
            AffineTransform scale = new AffineTransform();
            scale.scale(sx, sy);
            aTransform.preConcatenate(scale);
        }
        return true;
    }

    @Override
    public boolean postTranslate(float dx, float dy)
    {
        if (pTransform != null)
        {
            pTransform.translate(dx, dy);
            aTransform = null;
        }
        else
        {
            if (aTransform == null)
            {
                aTransform = new AffineTransform();
            }
            AffineTransform translate = new AffineTransform();
            translate.translate(dx, dy);
            // Because the translation is pre-concatenated it acts last: after postScale(2, 2),
            // postTranslate(10, 0) maps (1, 1) to (2, 2) and then to (12, 2).
            aTransform.preConcatenate(translate);
        }
        return true;
    }

    @Override
    public boolean setQuadToQuad(float[] src, float[] dst)
    {
        // src and dst each need at least eight values, the x,y pairs of four corners; the new
        // perspective transform replaces whatever the matrix held before.
        pTransform = PerspectiveTransform.getQuadToQuad(
                src[0], src[1], src[2], src[3], src[4], src[5], src[6], src[7],
                dst[0], dst[1], dst[2], dst[3], dst[4], dst[5], dst[6], dst[7]);
        aTransform = null;
        return true;
    }

    /**
     * Creates the perspective form on first request, either from the current affine transform or
     * as the identity; from then on the mutators work on it.
     */
    PerspectiveTransform getPerspectiveTransform()
    {
        if (pTransform == null)
        {
            if (aTransform != null)
            {
                pTransform = new PerspectiveTransform(aTransform);
            }
            else
            {
                pTransform = new PerspectiveTransform();
            }
        }
        return pTransform;
    }

    AffineTransform getAffineTransform()
    {
        if (aTransform == null)
        {
            if (pTransform != null)
            {
                double[][] matrix = new double[3][3];
                pTransform.getMatrix(matrix);
                // A bottom row other than 0, 0, 1 means a true perspective that AffineTransform
                // cannot express, so null is returned and nothing is cached. _createBitmap then
                // skips the transform.
                if ((matrix[2][0] != 0.0) || (matrix[2][1] != 0.0) || (matrix[2][2] != 1.0))
                {
                    return null;
                }
                // AffineTransform takes its six values column by column: m00, m10, m01, m11, then
                // the translation m02, m12.
                aTransform = new AffineTransform(matrix[0][0], matrix[1][0], matrix[0][1], matrix[1][1], matrix[0][2], matrix[1][2]);
            }
            else
            {
                aTransform = new AffineTransform();
            }
        }
        return aTransform;
    }

    @Override
    public void setScale(float sx, float sy)
    {
        // The scale is combined with the existing transform, not substituted for it. On the affine
        // path it is concatenated, so it acts before the operations already in the matrix, the
        // reverse of postScale.
        if (pTransform != null)
        {
            pTransform.scale(sx, sy);
            aTransform = null;
        }
        else
        {
            if (aTransform == null)
            {
                aTransform = new AffineTransform();
            }
            AffineTransform scale = new AffineTransform();
            scale.scale(sx, sy);
            //TODO - check on this... concatenate needs to
            // happen, vs. preConcatenate (order of perspective transforms... ?)
            aTransform.concatenate(scale);
        }
    }

    @Override
    public void setRotate(float degrees)
    {
        // Like setScale, the rotation is composed with the current transform, and on the affine
        // path concatenate makes it apply first. After postTranslate(10, 0), setRotate(90) sends
        // (1, 0) to (0, 1) and then to (10, 1).
        if (pTransform != null)
        {
            pTransform.rotate(Math.toRadians(degrees));
            aTransform = null;
        }
        else
        {
            if (aTransform == null)
            {
                aTransform = new AffineTransform();
            }
            AffineTransform rotation = new AffineTransform();
            rotation.rotate(Math.toRadians(degrees));
            //TODO - check on this... concatenate needs to
            // happen, vs. preConcatenate (order of perspective transforms... ?)
            aTransform.concatenate(rotation);
        }
    }
}
