/*
 * Draws a titled, labelled line chart onto a Canvas from values supplied by a script-set
 * ChartValueCallback. draw works top-down: it asks the callback for one value per five pixels of
 * width, derives five y-axis and ten x-axis labels, then shrinks a plot rectangle from each edge
 * as it places the title, axis labels and value labels. It then fills the plot background, draws
 * grid lines, the filled data area and its outline, and a zero line when the data crosses zero.
 * The callback and all three labels must be set before the first draw.
 */
package net.dorroria.ccps.obj.panel.chart;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Path;
import net.dorroria.ccps.graphics.Rect;

public abstract class LineChartPanel extends ChartPanel {

    private static final int EDGE_PADDING = 10;
    private static final int LABEL_VALUE_PADDING = 10;
    private static final int TITLE_VALUE_PADDING = 30;
    private static final int LINE_OVERSHOOT = 5; //Slight amount that lines go outside grid
    /**
     * Overshoot used on each side of the zero line.
     */
    private static final int HALF_LINE_OVERSHOOT = 2;
    private String titleLabel;
    private String xAxisLabel;
    private String yAxisLabel;
    private ChartValueCallback chartValueCallback;

    /**
     * Static fields below are initialised when the class loads, before any constructor runs, so
     * the shared paints exist here; each new instance reapplies the same settings to those shared
     * objects.
     */
    public LineChartPanel() {
        BLACK_STROKE_PAINT.setColor(0xFF000000);
        BLACK_STROKE_PAINT.setStyle(Paint.Style.STROKE);
        ZERO_STROKE_PAINT.setColor(0xFFFFFFFF);
        ZERO_STROKE_PAINT.setStyle(Paint.Style.STROKE);
        ZERO_STROKE_PAINT.setStrokeWidth(4.0f);
        ZERO_INNER_STROKE_PAINT.setColor(0xFF000000);
        ZERO_INNER_STROKE_PAINT.setStyle(Paint.Style.STROKE);
        ZERO_INNER_STROKE_PAINT.setStrokeWidth(2.0f);
        TITLE_LABEL_PAINT.setColor(0xFF000000);
        TITLE_LABEL_PAINT.setStyle(Paint.Style.STROKE);
        TITLE_LABEL_PAINT.setTextSize(30.0f);
        AXIS_LABEL_PAINT.setColor(0xFF000000);
        AXIS_LABEL_PAINT.setStyle(Paint.Style.STROKE);
        AXIS_LABEL_PAINT.setTextSize(20.0f);
        WHITE_FILL_PAINT.setColor(0xFFFFFFFF);
        WHITE_FILL_PAINT.setStyle(Paint.Style.FILL_AND_STROKE);
        BACKGROUND_FILL_PAINT.setColor(Color.rgb(153, 204, 255));
        BACKGROUND_FILL_PAINT.setStyle(Paint.Style.FILL_AND_STROKE);
        GRAPH_FILL_PAINT.setColor(Color.rgb(153, 51, 0));
        GRAPH_FILL_PAINT.setStyle(Paint.Style.FILL);
        GRAPH_STROKE_PAINT.setColor(Color.rgb(153, 0, 0));
        GRAPH_STROKE_PAINT.setStyle(Paint.Style.STROKE);
        GRAPH_STROKE_PAINT.setStrokeWidth(3.0f);
        GRAPH_STROKE_PAINT.setAntiAlias(true);
        GRAPH_STROKE_PAINT.setStrokeJoin(Paint.Join.ROUND);
        // Per-instance scratch rectangle reused by every text measurement in draw, so its width
        // and height hold only the most recent measurement.
        textBounds = GraphicsFactory.createRect();
    }

    /**
     * Shared by every LineChartPanel instance.
     */
    private static final Paint BLACK_STROKE_PAINT = GraphicsFactory.createPaint();
    private static final Paint ZERO_STROKE_PAINT = GraphicsFactory.createPaint();
    private static final Paint ZERO_INNER_STROKE_PAINT = GraphicsFactory.createPaint();
    private static final Paint TITLE_LABEL_PAINT = GraphicsFactory.createPaint();
    private static final Paint AXIS_LABEL_PAINT = GraphicsFactory.createPaint();
    private static final Paint WHITE_FILL_PAINT = GraphicsFactory.createPaint();
    private static final Paint BACKGROUND_FILL_PAINT = GraphicsFactory.createPaint();
    private static final Paint GRAPH_FILL_PAINT = GraphicsFactory.createPaint();
    private static final Paint GRAPH_STROKE_PAINT = GraphicsFactory.createPaint();
    private Rect textBounds;

    @ScriptCallable
    public void setTitleLabel(String titleLabel) {
        this.titleLabel = titleLabel;
    }

    @ScriptCallable
    public void setXAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
    }

    @ScriptCallable
    public void setYAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }

    @ScriptCallable
    public void setChartValueCallback(ChartValueCallback chartValueCallback) {
        this.chartValueCallback = chartValueCallback;
    }

    @Override
    public void draw(Canvas canvas) {
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();
        // One sample per five pixels of canvas width: a 500-pixel-wide canvas asks for 100 values.
        final long[] values = chartValueCallback.getValues(w / 5);
        long minValue = Long.MAX_VALUE;
        long maxValue = Long.MIN_VALUE;
        // Single pass for the range that both the y-axis labels and the plotted line are scaled
        // against.
        for (final long eleVal : values) {
            minValue = Math.min(eleVal, minValue);
            maxValue = Math.max(eleVal, maxValue);
        }
        final int yAxisNotches = 5;
        final long[] yAxisValues = new long[yAxisNotches];
        // Five evenly spaced y labels from min to max, rounded: min 0 and max 100 give a step of
        // 25 and labels 0, 25, 50, 75, 100.
        final double yAxisIncrement = (double) (maxValue - minValue) / (yAxisNotches - 1);
        double yVal = minValue;
        for (int i = 0; i < yAxisNotches; i++) {
            yAxisValues[i] = Math.round(yVal);
            yVal += yAxisIncrement;
        }
        final long xAxisMax = chartValueCallback.getXAxisMax();
        final int xAxisNotches = 10;
        final long[] xAxisValues = new long[xAxisNotches];
        // Ten x labels from 0 to the callback's maximum: a maximum of 90 gives a step of 10 and
        // labels 0, 10, ..., 90.
        final double xAxisIncrement = (double) xAxisMax / (xAxisNotches - 1);
        double xVal = 0;
        for (int i = 0; i < xAxisNotches; i++) {
            xAxisValues[i] = Math.round(xVal);
            xVal += xAxisIncrement;
        }
        // Clears the whole canvas to white before anything else is drawn.
        canvas.drawRect(0, 0, w, h, WHITE_FILL_PAINT);
        //Draw title text
        canvas.getTextBounds(titleLabel, textBounds, TITLE_LABEL_PAINT);
        // Centres the title horizontally; its baseline sits one text height below the top padding.
        canvas.drawText(titleLabel, (w / 2) - (textBounds.width() / 2), EDGE_PADDING + textBounds.height(), TITLE_LABEL_PAINT);
        // Top of the plot area starts below the title plus TITLE_VALUE_PADDING.
        int curTopYPos = EDGE_PADDING + textBounds.height() + TITLE_VALUE_PADDING;
        //Draw x-axis text
        canvas.getTextBounds(xAxisLabel, textBounds, AXIS_LABEL_PAINT);
        canvas.drawText(xAxisLabel, (w / 2) - (textBounds.width() / 2), h - EDGE_PADDING, AXIS_LABEL_PAINT);
        // Bottom of the plot area starts above the x-axis label, whose baseline sits EDGE_PADDING
        // above the canvas bottom.
        int curBotYPos = h - EDGE_PADDING - textBounds.height();
        //Draw y-axis text
        canvas.getTextBounds(yAxisLabel, textBounds, AXIS_LABEL_PAINT);
        final Path path = GraphicsFactory.createPath();
        // The path runs from below the vertical centre up to above it, so the y-axis label reads
        // bottom to top, centred on half the canvas height.
        path.moveTo(EDGE_PADDING + textBounds.height() / 2, (h / 2) + (textBounds.width() / 2));
        path.lineTo(EDGE_PADDING + textBounds.height() / 2, (h / 2) - (textBounds.width() / 2));
        canvas.drawTextOnPath(yAxisLabel, path, AXIS_LABEL_PAINT);
        // Left edge moves right past the rotated label, whose text height is its horizontal
        // footprint.
        int curLeftXPos = EDGE_PADDING + textBounds.height();
        int curRightXPos = w - EDGE_PADDING;
        //Measure x-axis axis value max width
        int xAxisTextMaxWidth = 0;
        // X values are later drawn rotated, so the widest one sets how much vertical space to
        // reserve under the plot.
        for (final long val : xAxisValues) {
            canvas.getTextBounds(Long.toString(val), textBounds, BLACK_STROKE_PAINT);
            xAxisTextMaxWidth = Math.max(textBounds.width(), xAxisTextMaxWidth);
        }
        //Prepare to draw x-axis values
        curBotYPos -= EDGE_PADDING + xAxisTextMaxWidth + LABEL_VALUE_PADDING;
        // Height of the last measured x value's text, used to shift y labels down by half a text
        // height so they sit centred on their grid lines.
        int axisHeight = textBounds.height();
        // Vertical spacing of the five horizontal grid lines: a plot from 70 down to 330 gives a
        // step of 65.
        final double yInc = (double) (curBotYPos - curTopYPos) / (yAxisValues.length - 1);
        double curYPos = curBotYPos + (axisHeight / 2);
        //Draw y-axis values
        int yAxisTextMaxWidth = 0;
        // Labels go bottom to top, so the minimum sits at the plot bottom and the maximum at the
        // top, matching the order of yAxisValues.
        for (final long val : yAxisValues) {
            canvas.getTextBounds(Long.toString(val), textBounds, BLACK_STROKE_PAINT);
            canvas.drawText(Long.toString(val), curLeftXPos + EDGE_PADDING, Math.round(curYPos), BLACK_STROKE_PAINT);
            curYPos -= yInc;
            yAxisTextMaxWidth = Math.max(textBounds.width(), yAxisTextMaxWidth);
        }
        curLeftXPos += EDGE_PADDING + yAxisTextMaxWidth + LABEL_VALUE_PADDING; //Adjust x-axis start to exclude width of y-axis values
        //Draw background
        canvas.drawRect(curLeftXPos, curTopYPos, curRightXPos, curBotYPos, BACKGROUND_FILL_PAINT);
        // Spacing of the ten x labels and vertical grid lines: plot edges at 60 and 490 give about
        // 47.8 pixels.
        double xInc = (double) (curRightXPos - curLeftXPos) / (xAxisValues.length - 1);
        double curXPos = curLeftXPos;
        //Finish up drawing x-axis text
        for (final long val : xAxisValues) {
            canvas.getTextBounds(Long.toString(val), textBounds, BLACK_STROKE_PAINT);
            Path p = GraphicsFactory.createPath();
            // Each path starts below the plot and ends LABEL_VALUE_PADDING under it, so the value
            // reads upward with its end nearest the axis.
            p.moveTo(Math.round(curXPos), (curBotYPos + textBounds.width()) + LABEL_VALUE_PADDING);
            p.lineTo(Math.round(curXPos), curBotYPos + LABEL_VALUE_PADDING);
            canvas.drawTextOnPath(Long.toString(val), p, BLACK_STROKE_PAINT);
            curXPos += xInc;
        }
        //Draw vertical grid lines
        curXPos = curLeftXPos;
        for (int i = 0; i < xAxisValues.length; i++) {
            // Every line starts LINE_OVERSHOOT below the plot; only the first reaches the top to
            // form the y axis, while the rest end at the plot bottom as short ticks.
            canvas.drawLine(Math.round(curXPos), curBotYPos + LINE_OVERSHOOT, Math.round(curXPos), i > 0 ? curBotYPos : curTopYPos, BLACK_STROKE_PAINT);
            curXPos += xInc;
        }
        //Draw Horizontal grid lines
        curYPos = curBotYPos;
        // The first horizontal line lies on the plot bottom, which is the reference for the zero
        // line.
        double startLineChartYPos = curYPos; //Store original Y position to draw zero line later
        for (int i = 0; i < yAxisValues.length; i++) {
            // Horizontal lines start LINE_OVERSHOOT left of the plot so they poke past the y axis.
            canvas.drawLine(curLeftXPos - LINE_OVERSHOOT, Math.round(curYPos), curRightXPos, Math.round(curYPos), BLACK_STROKE_PAINT);
            curYPos -= yInc;
        }
        //Draw main chart data line (actually plotting points)
        final long yValDif = maxValue - minValue;
        // Height in pixels that the full value range is stretched over.
        final int yHeight = curBotYPos - curTopYPos;
        // Spreads the samples so the first lands on the left edge and the last on the right: 100
        // values over 430 pixels are 430/99 apart.
        xInc = (double) (curRightXPos - curLeftXPos) / (values.length - 1);
        curXPos = curLeftXPos;
        Path dataPath = GraphicsFactory.createPath();
        Path dataPathFill = GraphicsFactory.createPath();
        for (final long val : values) {
            // Maps a value linearly from the plot bottom (minimum) to the top (maximum): with min
            // 0, max 100, bottom 300 and height 200, a value of 50 lands at y 200.
            curYPos = curBotYPos - ((double) (val - minValue) / yValDif) * yHeight;
            // While xInc is positive, only the first sample sits exactly at the left edge, so it
            // starts both paths and later samples extend them.
            if (curXPos == curLeftXPos) {
                dataPath.moveTo((float) curXPos, (float) curYPos);
                dataPathFill.moveTo((float) curXPos, (float) curYPos);
            } else {
                dataPath.lineTo((float) curXPos, (float) curYPos);
                dataPathFill.lineTo((float) curXPos, (float) curYPos);
            }
            curXPos += xInc;
        }
        // Closing the fill path down to the bottom corners shades the area beneath the line; the
        // fill is drawn before the outline so the line stays on top.
        dataPathFill.lineTo(curRightXPos, curBotYPos);
        dataPathFill.lineTo(curLeftXPos, curBotYPos);
        dataPathFill.close();
        canvas.drawPath(dataPathFill, GRAPH_FILL_PAINT);
        canvas.drawPath(dataPath, GRAPH_STROKE_PAINT);
        // Draw zero line if applicable
        if (minValue < 0 && maxValue > 0) {
            // Fraction of the value range lying below zero: min -20 and max 80 give 0.2.
            final double zPercentOfAxis = (double) Math.abs(minValue) / (maxValue - minValue);
            // Four y steps span the plot height, so with a 200-pixel plot and 0.2 the zero line
            // sits 40 pixels above the plot bottom.
            final long zeroYPos = Math.round(startLineChartYPos) - (long) (yInc * (yAxisValues.length - 1) * zPercentOfAxis);
            // A 4-pixel white line under a 2-pixel black one draws a black zero line with a white
            // outline, extended HALF_LINE_OVERSHOOT past both plot edges.
            canvas.drawLine(curLeftXPos - HALF_LINE_OVERSHOOT, Math.round(zeroYPos), curRightXPos + HALF_LINE_OVERSHOOT, Math.round(zeroYPos), ZERO_STROKE_PAINT);
            canvas.drawLine(curLeftXPos - HALF_LINE_OVERSHOOT, Math.round(zeroYPos), curRightXPos + HALF_LINE_OVERSHOOT, Math.round(zeroYPos), ZERO_INNER_STROKE_PAINT);
        }
    }

}
