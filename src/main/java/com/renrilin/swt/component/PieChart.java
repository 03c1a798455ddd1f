package com.renrilin.swt.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A most basic and naive implementation of a PieChart
 */
public class PieChart extends Canvas {

	private Color[] colors;
	private double[] dataSet;

	private final int diameter;

	private static int PADDING = 5;

	private boolean dataChanged;
	private double dataTotal = 0;
	private final List<PieSlice> pieSlices = new ArrayList<PieSlice>();

	/**
	 * Creates a pie chart widget
	 *
	 * @param parent The parent composite
	 * @param diameter The diameter of the pie chart
	 */
	public PieChart(Composite parent, int diameter) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.diameter = diameter;
		this.addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent event) {
				PieChart.this.paintControl(event);
			}
		});
	}

	public Color[] getColors() {
		return colors;
	}

	/**
	 * Sets the colors of the pie chart, one for each value of the data set.
	 */
	public void setColors(Color... colors) {
		this.colors = colors;
		this.dataChanged = true;
		this.redraw();
	}

	/**
	 * Returns the data set the pie chart is built with
	 */
	public double[] getDataSet() {
		return dataSet;
	}

	/**
	 * Sets the data set to be used to build the pie chart
	 */
	public void setDataSet(double[] dataSet) {
		this.dataSet = dataSet;
		this.dataChanged = true;
		this.redraw();
	}

	/**
	 * Renders the control
	 */
	private void paintControl(PaintEvent event) {
		// Slices are rebuilt lazily, on the first paint after the data or colors change. colors
		// must have at least as many entries as dataSet.
		if (dataChanged && dataSet != null) this.sortData();

		GC gc = event.gc;
		gc.setAntialias(SWT.ON);

		Point size = this.getSize();
		// These coordinates center the circle in the control.
		int x = size.x / 2 - diameter / 2;
		int y = size.y / 2 - diameter / 2;
		synchronized (pieSlices) {
			// Drawing starts at -90 degrees and each slice is added on from there.
			int currentAngle = -90;
			for (PieSlice pieSlice : pieSlices) {
				gc.setBackground(pieSlice.getColor());
				// Each slice's angle is truncated to a whole number of degrees, so the slices can
				// add up to less than 360 and leave a small gap. If the total is zero, the
				// division gives NaN or infinity.
				int angle = (int) ((pieSlice.getValue() / dataTotal) * 360);
				gc.fillArc(x, y, diameter, diameter, currentAngle, angle);
				currentAngle += angle;
			}
		}
	}

	/**
	 * Take the raw data set and colors and sort it for the control.
	 */
	private void sortData() {
		synchronized (pieSlices) {
			dataTotal = 0.0;
			pieSlices.clear();
			for (int i = 0; i < dataSet.length; ++i) {
				dataTotal += dataSet[i];
				pieSlices.add(new PieSlice(dataSet[i], colors[i]));
			}
			Collections.sort(pieSlices);
			dataChanged = false;
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return new Point(diameter + PADDING, diameter + PADDING);
	}

	public class PieSlice implements Comparable {

		private final double value;
		private final Color color;

		public PieSlice(double value, Color color) {
			this.value = value;
			this.color = color;
		}

		public double getValue() {
			return value;
		}

		public Color getColor() {
			return color;
		}

		@Override
		public int compareTo(Object o) {
			PieSlice that = (PieSlice) o;
			// Equal values are reported as greater, never as 0, so this ordering is not symmetric.
			if (value - that.getValue() == 0) return 1; // equal values are treated as greater
			return Double.compare(value, that.getValue());
		}
	}
}
