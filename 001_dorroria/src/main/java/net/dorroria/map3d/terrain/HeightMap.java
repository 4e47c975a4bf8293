/*
 * Stores terrain heights in a square grid of nullable cells laid over a rectangle, indexed [x][y]
 * with x scaled from west to east and y from south to north. Heights go in one point at a time or
 * as triangles whose interior is filled by barycentric interpolation. They come back either from
 * the nearest cell or as a bilinear blend of four cells. Each coordinate is mapped to a cell by
 * its fraction across bounds; writes skip cells outside the grid, reads clamp to the edge, and
 * smooth fills gaps and softens the grid in place.
 */
package net.dorroria.map3d.terrain;

import net.dorroria.map3d.core.geometry.Rectangle;

/**
 * HeightMap is a square grid of heights covering a rectangle of geographic
 * coordinates. Cells without a height are left null.
 */
public class HeightMap
{
    /**
     * Indexed [x][y]; every cell starts null and stays null until written, and the readers below
     * treat null as no height.
     */
    private Float[][] heights;
    /**
     * Edges used to scale coordinates to indices: x is measured against west and east, y against
     * south and north.
     */
    private Rectangle bounds;
    
    /**
     * Builds a dimension by dimension grid; dimension must be at least 1 because the Y index
     * helpers read heights[0].
     */
    public HeightMap(int dimension, Rectangle bounds)
    {
        heights = new Float[dimension][];
        
        for (int i = 0; i < dimension; i++)
            heights[i] = new Float[dimension];
        
        this.bounds = bounds;
    }
    
    public void setHeight(double x, double y, float height)
    {
        int xIdx = getXIndex(x);
        int yIdx = getYIndex(y);
        
        // Points outside the grid are dropped silently; for example x equal to east maps to index
        // dimension, one past the last cell.
        if (xIdx >= 0 && xIdx < heights.length && yIdx >= 0 && yIdx < heights[xIdx].length)
        {
            heights[xIdx][yIdx] = height;
        }
    }
    
    /**
     * Sets a triangular area of the height map, interpolating the heights
     * of the three corners across the cells inside the triangle.
     */
    public void setTriangle(double x1, double y1, float height1, 
                            double x2, double y2, float height2, 
                            double x3, double y3, float height3)
    {
        // Set when at least one corner lands in the grid; if none does, the interior is not
        // filled, even where the triangle covers grid cells.
        boolean validTriangle = false;
        
        int x1Idx = getXIndex(x1);
        int y1Idx = getYIndex(y1);
        
        if (x1Idx >= 0 && x1Idx < heights.length && y1Idx >= 0 && y1Idx < heights[x1Idx].length)
        {
            validTriangle = true;
            heights[x1Idx][y1Idx] = height1;
        }
        
        int x2Idx = getXIndex(x2);
        int y2Idx = getYIndex(y2);
        
        if (x2Idx >= 0 && x2Idx < heights.length && y2Idx >= 0 && y2Idx < heights[x2Idx].length)
        {
            validTriangle = true;
            heights[x2Idx][y2Idx] = height2;
        }
        
        int x3Idx = getXIndex(x3);
        int y3Idx = getYIndex(y3);
        
        if (x3Idx >= 0 && x3Idx < heights.length && y3Idx >= 0 && y3Idx < heights[x3Idx].length)
        {
            validTriangle = true;
            heights[x3Idx][y3Idx] = height3;
        }
        
        if (validTriangle)
        {
            // Not all three corners need to fall in range, so the triangle's bounding box
            // is clamped to the height map before filling in the inside of the triangle.
            int minX = Math.min(x1Idx, Math.min(x2Idx, x3Idx));
            int maxX = Math.max(x1Idx, Math.max(x2Idx, x3Idx));
            int minY = Math.min(y1Idx, Math.min(y2Idx, y3Idx));
            int maxY = Math.max(y1Idx, Math.max(y2Idx, y3Idx));
            
            // The Y range is also clamped with heights.length, which holds because the grid is
            // square.
            minX = Math.min(heights.length - 1, Math.max(0, minX));
            maxX = Math.min(heights.length - 1, Math.max(0, maxX));
            minY = Math.min(heights.length - 1, Math.max(0, minY));
            maxY = Math.min(heights.length - 1, Math.max(0, maxY));
            
            // Signed area of the triangle, used for the point-in-triangle test below
            double area = 0.5 * (-y2Idx * x3Idx + y1Idx * (-x2Idx + x3Idx) + x1Idx * (y2Idx - y3Idx) + x2Idx * y3Idx);

            // Multiplying s and t by this sign lets the inside test work for both corner orders,
            // with s and t scaled by twice the area instead of divided by it.
            double sign = (area < 0) ? -1 : 1;
            
            for (int x = minX; x <= maxX; x++)
            {
                for (int y = minY; y <= maxY; y++)
                {
                    // If we already drew this pixel above, don't disturb it!
                    if ((x != x1Idx || y != y1Idx) && (x != x2Idx || y != y2Idx) && (x != x3Idx || y != y3Idx))
                    {                      
                        double s = (y1Idx * x3Idx - x1Idx * y3Idx + (y3Idx - y1Idx) * x + (x1Idx - x3Idx) * y) * sign;
                        double t = (x1Idx * y2Idx - y1Idx * x2Idx + (y1Idx - y2Idx) * x + (x2Idx - x1Idx) * y) * sign;

                        // The strict comparisons leave cells exactly on an edge untouched, and a
                        // zero-area triangle fills nothing, because s and t cannot both be
                        // positive while their sum is below zero.
                        boolean inside = s > 0 && t > 0 && s + t < 2 * area * sign;
                        
                        if (inside)
                        {
                            // We can use a barycentric interpolation to get the height of the triangle to draw in
                            // everywhere.
                            double w1 = (double)(x * (y3Idx - y2Idx) + x2Idx * (y - y3Idx) + x3Idx * (y2Idx - y)) / 
                                        (double)(x1Idx * (y3Idx - y2Idx) + x2Idx * (y1Idx - y3Idx) + x3Idx  * (y2Idx - y1Idx));
                            // The shared denominator equals minus twice the signed area, so it is
                            // non-zero whenever inside is true. Example: corners (0,0), (4,0),
                            // (0,4) and cell (1,1) give a denominator of -16, w1 0.5 and w2 0.25.
                            double w2 = -(double)(x * (y3Idx - y1Idx) + x1Idx * (y - y3Idx) + x3Idx * (y1Idx - y)) / 
                                        (double)(x1Idx * (y3Idx - y2Idx) + x2Idx * (y1Idx - y3Idx) + x3Idx  * (y2Idx - y1Idx));
                            // w3 is taken as the remainder so the weights sum to 1; continuing the
                            // example, w3 is 0.25, and corner heights 10, 20, 30 give 17.5.
                            double w3 = 1.0 - w1 - w2;
                            
                            float height = (float)(w1 * height1 + w2 * height2 + w3 * height3);
                            
                            heights[x][y] = height;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Rounds to the nearest cell: with west 0, east 10 and dimension 100, x 2.5 gives 25 and x
     * 2.54 gives 25 too. Points west of bounds give negative indices.
     */
    private int getXIndex(double x)
    {
        double xScl = (x - bounds.west) / (bounds.east - bounds.west);
        return (int)Math.round(heights.length * xScl);
    }
    
    /**
     * Same scaling as getXIndex without rounding, so the fractional part can weight the
     * interpolation.
     */
    private double getXIndexDbl(double x)
    {
        double xScl = (x - bounds.west) / (bounds.east - bounds.west);
        return heights.length * xScl;
    }
    
    /**
     * Scales by heights[0].length, the row length shared by every column of the square grid.
     */
    private int getYIndex(double y)
    {
        double yScl = (y - bounds.south) / (bounds.north - bounds.south);
        return (int)Math.round(heights[0].length * yScl);
    }
    
    private double getYIndexDbl(double y)
    {
        double yScl = (y - bounds.south) / (bounds.north - bounds.south);
        return heights[0].length * yScl;
    }
    
    /**
     * Interpolates by default.
     */
    public float getHeight(double x, double y)
    {
        return getHeight(x, y, true);
    }
    
    /**
     * Returns the height at the given point. When interpolating, the heights of
     * the four surrounding grid cells are blended; otherwise the nearest cell is used.
     */
    public float getHeight(double x, double y, boolean interpolate)
    {
        if (interpolate)
        {
            double xIdxDbl = getXIndexDbl(x);
            double yIdxDbl = getYIndexDbl(y);
            
            int x1 = (int)Math.floor(xIdxDbl);
            // Adding just under 1 before flooring acts as a ceiling, except that a whole index
            // gives equal bounds: 3.25 gives x1 3 and x2 4, while 3.0 gives 3 for both.
            int x2 = (int)Math.floor(xIdxDbl + 0.999999999);
            int y1 = (int)Math.floor(yIdxDbl);
            int y2 = (int)Math.floor(yIdxDbl + 0.999999999);
            
            // Each lookup goes through _getHeight, so points past the grid edge reuse the nearest
            // edge cells instead of failing.
            Float h1 = _getHeight(x1, y2);
            Float h2 = _getHeight(x1, y1);
            Float h3 = _getHeight(x2, y1);
            Float h4 = _getHeight(x2, y2);
            
            // A single missing neighbour turns blending off; the fallback order is h1, h2, h3, h4,
            // and an all-null neighbourhood reads as 0, the same as a real zero height.
            if (h1 == null || h2 == null || h3 == null || h4 == null)
            {
                // Not all neighbours have a height, so return the first one that does
                if (h1 != null)
                    return h1;
                else if (h2 != null)
                    return h2;
                else if (h3 != null)
                    return h3;
                else if (h4 != null)
                    return h4;
                // No neighbour has a height
                else 
                    return 0;
            }
            else
            {
                // Interpolate between h1 and h4, and h2 and h3 along x, then
                // between those two results along y.
                double yFrac = 1 - (yIdxDbl - y1);
                // Example: x index 3.25 and y index 7.5 give xFrac 0.25 and yFrac 0.5, so the
                // result is half of (0.75 h1 + 0.25 h4) plus half of (0.75 h2 + 0.25 h3). The y1
                // row is weighted by 1 minus the y fraction.
                double xFrac = xIdxDbl - x1;
                
                return (float)((1.0 - yFrac) * ((1.0 - xFrac) * h1 + xFrac * h4) + 
                                     yFrac   * ((1.0 - xFrac) * h2 + xFrac * h3));
            }
        }
        else
        {
            // Nearest-cell lookup with rounded indices, clamped by _getHeight; a missing height
            // reads as 0.
            int xIdx = getXIndex(x);
            int yIdx = getYIndex(y);

            Float f = _getHeight(xIdx, yIdx);

            return f == null ? 0 : f;
        }
    }
    
    // Clamps the indices so that the lookup is always within the range
    private Float _getHeight(int xIdx, int yIdx)
    {
        // Reads past any edge return the edge cell, so index -3 reads cell 0 and index dimension
        // reads cell dimension minus 1.
        if (xIdx < 0)
            xIdx = 0;
        else if (xIdx >= heights.length)
            xIdx = heights.length - 1;
        
        if (yIdx < 0)
            yIdx = 0;
        else if (yIdx >= heights[xIdx].length)
            yIdx = heights[xIdx].length - 1;

        return heights[xIdx][yIdx];
    }
    
    public void smooth()
    {
        // One pass is a column sweep followed by a row sweep; raising this repeats both.
        int passes = 1;
        
        for (int i = 0; i < passes; i++)
        {
            // Updates are made in place, so each cell sees its already updated previous neighbour.
            // A run of empty cells after a known height is filled forward with that height, except
            // the last cell of the column, which this sweep never visits.
            for (int x = 0; x < heights.length; x++)
            {
                for (int y = 1; y < heights[x].length - 1; y++)
                {
                    Float prev = heights[x][y - 1];
                    Float h = heights[x][y];
                    Float next = heights[x][y + 1];

                    if (h == null)
                    {
                        if (prev != null && next != null)
                            heights[x][y] = (prev + next) / 2.0f;
                        else if (prev != null)
                            heights[x][y] = prev;
                        else if (next != null)
                            heights[x][y] = next;
                    }
                    else if (prev != null && next != null)
                    {
                        // A cell with both neighbours becomes half itself plus a quarter of each
                        // neighbour, so prev 10, h 20 and next 40 give 22.5. A known cell missing
                        // a neighbour is left as it is.
                        float yAvg = (next + prev) / 2.0f;
                        heights[x][y] = (h + yAvg) / 2.0f;
                    }
                }
            }

            // The row sweep works on the column-smoothed values. Each sweep skips the first and
            // last cell of its lines, so the four corner cells never change.
            for (int y = 0; y < heights[0].length; y++)
            {
                for (int x = 1; x < heights.length - 1; x++)
                {
                    Float prev = heights[x - 1][y];
                    Float h = heights[x][y];
                    Float next = heights[x + 1][y];

                    if (h == null)
                    {
                        if (prev != null && next != null)
                            heights[x][y] = (prev + next) / 2.0f;
                        else if (prev != null)
                            heights[x][y] = prev;
                        else if (next != null)
                            heights[x][y] = next;
                    }
                    else if (prev != null && next != null)
                    {
                        float yAvg = (next + prev) / 2.0f;
                        heights[x][y] = (h + yAvg) / 2.0f;
                    }
                }
            }
        }
    }
}
