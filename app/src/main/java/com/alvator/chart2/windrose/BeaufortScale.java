package com.alvator.chart2.windrose;

/**
 * The Beaufort wind force scale: wind speed in metres per second to force 0 (calm) to 12
 * (hurricane), with the same bands as the wind rose legend.
 */
public class BeaufortScale
{
	/**
	 * Lowest speed of forces 1 to 12.
	 */
	private static final double[] LOWER_BOUNDS = {
		0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7
	};

	public int getBucket(double velocity)
	{
		int bucket = 0;
		while (bucket < LOWER_BOUNDS.length && velocity >= LOWER_BOUNDS[bucket])
			bucket++;
		return bucket;
	}
}
