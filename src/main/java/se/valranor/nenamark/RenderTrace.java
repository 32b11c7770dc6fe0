package se.valranor.nenamark;

/**
 * Class that holds timing data from a benchmark run.
 */
public class RenderTrace {
	/** The frame number */
	public int[] frames;
	/** When the frame was finished rendering. */
	public long[] walltimes;
	/** Length of each frame. */
	public long[] rendertimes;
    /** CPU time for each frame. */
	public long[] cputimes;
	/** The number of cubes that were rendered per frame. */
	public int[] cube;
	/** The number of reflection objects rendered per frame. */
	public int[] reflection;
	/** The number of shadows rendered per frame. */
	public int[] shadow;
	/** The number of Bump maps rendered per frame. */
	public int[] normal;
	/** The number of metaball objects rendered per frame. */
	public int[] meta;

	/**
	 * Full constructor.
	 * @param frames The frame number
	 * @param walltime When the frame was finished rendering.
	 * @param rendertime Length of each frame.
	 * @param cputime CPU time spent rendering each frame.
	 * @param cube The number of cubes that were rendered per frame.
	 * @param reflection The number of reflection objects rendered per frame.
	 * @param shadow The number of shadows rendered per frame.
	 * @param normal The number of Bump maps rendered per frame.
	 * @param meta The number of metaball objects rendered per frame.
	 */
	public RenderTrace(int[] frames, long[] walltime,
			           long[] rendertime, long[] cputime,
			           int[] cube, int[] reflection, int[] shadow,
                       int[] normal, int[] meta) {
		// The arrays are stored by reference, not copied; index i in every array describes the
		// same frame, so all should have equal length.
		this.frames = frames;
		this.walltimes = walltime;
		this.rendertimes = rendertime;
		this.cputimes = cputime;
		this.cube = cube;
		this.reflection = reflection;
		this.shadow = shadow;
        this.normal = normal;
		this.meta = meta;
	}
}
