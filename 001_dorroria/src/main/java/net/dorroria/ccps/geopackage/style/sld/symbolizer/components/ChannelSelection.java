package net.dorroria.ccps.geopackage.style.sld.symbolizer.components;

/**
 * An SE ChannelSelection: the source bands used as red, green and blue, or one grey band.
 */
public class ChannelSelection {

    private Channel redChannel;
    private Channel greenChannel;
    private Channel blueChannel;
    private Channel grayChannel;

    public void setRedChannel(Channel redChannel) {
        this.redChannel = redChannel;
    }

    public void setGreenChannel(Channel greenChannel) {
        this.greenChannel = greenChannel;
    }

    public void setBlueChannel(Channel blueChannel) {
        this.blueChannel = blueChannel;
    }

    public void setGrayChannel(Channel grayChannel) {
        this.grayChannel = grayChannel;
    }
}
