/*
 * Abstract widget that holds an ordered list of frames, each an image with a duration, and lets
 * scripts start and stop the animation. Both calls go through ThreadDispatcher.runOnUiThread, so
 * the subclass hooks _start and _stop run on the UI thread rather than on the caller's thread.
 */
package net.dorroria.ccps.obj.widget;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.obj.image.Image;

public abstract class AnimationWidget extends Widget {

	private List<Frame> frames = new LinkedList<Frame>();
	
	/**
	 * Returns the live list, so frames are added by changing it directly.
	 */
	public List<Frame> getFrames() {
		return frames;
	}
	
	@ScriptCallable
	public void start() {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_start();
			}
		});
	}
	
	protected abstract void _start();
	
	@ScriptCallable
	public void stop() {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_stop();
			}
		});
	}
	
	protected abstract void _stop();
	
	public static class Frame {
		
		private int duration;
		private Image image;
		
		public int getDuration() {
			return duration;
		}
		public void setDuration(int duration) {
			this.duration = duration;
		}
		public Image getImage() {
			return image;
		}
		public void setImage(Image image) {
			this.image = image;
		}
		
	}
}
