package com.alvator.chart2.windrose;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.AbstractXYDataset;

public class WindRoseDataset extends AbstractXYDataset {

	/**
	 * Calm records are only counted, not kept, so items, directions and shares exclude them while
	 * the total still includes them.
	 */
	public WindRoseDataset(List<Datum> data) {
		m_Data = new ArrayList<Datum>();
		int calmCount = 0;
		int maxBucket = 0;
		for (Datum datum : data) {
			if (datum.isCalm()) {
				calmCount++;
			}
			else {
				// Stays 0 when every record is calm or the list is empty.
				maxBucket = Math.max(maxBucket, datum.bucket);
				m_Data.add(datum);
			}
		}
		m_CalmCount = calmCount;
		// Counts calm records too, so calm share is calmCount over this total.
		m_TotalCount = data.size();
		m_MaxBucket = maxBucket;
	}

	public int getCalmCount() {
		return m_CalmCount;
	}

	public int getTotalCount() {
		return m_TotalCount;
	}

	public int getMaxBucket() {
		return m_MaxBucket;
	}

	/**
	 * Returns the number of series in the dataset.
	 *
	 * @return The number of series in the dataset.
	 */
	@Override
	public int getSeriesCount() {
		return 1;
	}

	/**
	 * Returns the key for a series.
	 *
	 * @param series
	 *            the series index.
	 *
	 * @return The key for the series.
	 */
	@Override
	public Comparable<?> getSeriesKey(int series) {
		return "Series 1";
	}

	/**
	 * Returns the number of items in the specified series.
	 *
	 * @param series
	 *            the series index (in the range <code>0</code> to <code>getSeriesCount() - 1</code>).
	 *
	 * @return The item count.
	 */
	@Override
	public int getItemCount(int series)
	{
		return m_Data.size();
	}

	public Datum getDatum(int index) {
		return m_Data.get(index);
	}

	/**
	 * Helper to return all velocities in one direction (like NE)
	 */
	public List<Datum> getData(int direction) {
		List<Datum> result = new ArrayList<Datum>();
		for (Datum d : m_Data) {
			if (d.direction == direction) {
				result.add(d);
			}
		}
		return result;
	}

	/**
	 * Returns the x-value for one item
	 */
	@Override
	public Number getX(int series, int item) {
		return m_Data.get(item).direction;
	}

	/**
	 * Returns the y-value for one item
	 */
	@Override
	public Number getY(int series, int item) {
		return m_Data.get(item).velocity;
	}

	/**
	 * Simple debug test
	 */
	public void verify() {
		int cnt = 0;
		// Fails if any kept datum falls outside sectors 0 to 15.
		for (int i = 0; i < 16; i++) {
			List<Datum> list = getData(i);
			int size = list.size();
			System.out.println(i + ": " + size);
			cnt += size;
		}

		if (cnt != m_Data.size()) {
			throw new RuntimeException("Oops");
		}
	}

	public static class Datum {
		public Datum(BeaufortScale bs, double velocity, int angle) {
			this.velocity = velocity;
			// nearest of the 16 sectors, each 22.5 degrees wide and centered on its angle
			this.direction = (int)(((angle + 11.25) % 360) / 22.5);
			// Bucket 0 counts as calm.
			this.bucket = bs.getBucket(this.velocity);

			assert(direction < 16);
		}

		public boolean isCalm() { return bucket == 0; }

		public final double velocity;
		public final int direction;
		public final int bucket;
	}

	private final List<Datum>  m_Data;
	private final int m_CalmCount;
	private final int m_TotalCount;
	private final int m_MaxBucket;

}
