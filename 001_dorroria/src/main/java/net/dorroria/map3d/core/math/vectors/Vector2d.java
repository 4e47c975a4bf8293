package net.dorroria.map3d.core.math.vectors;

import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.util.ScratchPool;
import net.dorroria.map3d.util.threads.ThreadLocal;
import net.dorroria.map3d.util.threads.ThreadLocalFactory;

/**
 * Double-precision 2D vector with a per-thread pool of scratch instances.
 */
public class Vector2d implements Disposable {
	/** Per-thread pools, created on first use so ThreadLocalFactory.IMPL can be set first. */
	private static class Pool {
		static final ThreadLocal<ScratchPool<Vector2d>> POOL = ThreadLocalFactory.getInstance()
				.createThreadLocal(() -> new ScratchPool<Vector2d>(1000, Vector2d::new));
	}

	public double x, y;

	public Vector2d() {
	}

	public Vector2d(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Vector2d(Vector2d v) {
		this(v.x, v.y);
	}

	/** Returns a scratch vector from the current thread's pool; its value is arbitrary. */
	public static Vector2d getPooledInstance() {
		return Pool.POOL.get().obtain();
	}

	@Override
	public void dispose() {
		Pool.POOL.get().release(this);
	}

	/** Returns this vector to the pool and hands it back for use in the same expression. */
	public Vector2d disposeAndReturn() {
		dispose();
		return this;
	}

	public Vector2d set(double x, double y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Vector2d set(Vector2d v) {
		return set(v.x, v.y);
	}

	public static double len2(double x, double y) {
		return x * x + y * y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
