/*
 * A task that loads a media item's thumbnail bitmap, rotates it by the item's EXIF orientation
 * when one is present, and places the result in the given ImageView. If the task is cancelled
 * before call starts, nothing is loaded.
 */
package net.dorroria.ccps.media.camera;

import java.awt.image.BufferedImage;

import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.media.v2.CapturedMedia;

public class JavaGuiMediaGridViewThumbnailRetriever extends Task<Void> {


	private CapturedMedia mediaItem;
	private ImageView imageView;

	public JavaGuiMediaGridViewThumbnailRetriever(ImageView imageView, CapturedMedia mediaItem) {
		this.imageView = imageView;
		this.mediaItem = mediaItem;
	
	}
	@Override
	protected Void call() throws Exception {
		if(!isCancelled()){
			JavaGuiBitmap bitmap = (JavaGuiBitmap) mediaItem.getThumbnailBitmap();
			// A null or zero orientation means the thumbnail is shown as stored.
			if (mediaItem.getMetadata().getOrientation()!=null && mediaItem.getMetadata().getOrientation() != 0) {
				BufferedImage result = ((JavaGuiBitmap) GraphicsFactory.rotateExif(bitmap,
						mediaItem.getMetadata().getOrientation())).getBufferedImage();
				imageView.setImage(SwingFXUtils.toFXImage(result, null));
			} else {
				imageView.setImage(SwingFXUtils.toFXImage(bitmap.getBufferedImage(), null));
			}
		}
		
		return null;
	}

}
