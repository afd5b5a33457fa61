package com.belnezo.indoor.locating.sdk;

/**
 * Helpers of the grid filter in LocatingManager. Grids are w x h, row-major.
 */
public class GaussianUtils {

	/**
	 * Gaussian blur of radius r (sigma r / 2), first along rows, then along columns. Each cell
	 * spreads its value over the neighbours inside the grid, so the grid keeps its mass.
	 */
	public static double[] doBlur(double[] grid, int r, int w, int h) {
		double sigma = Math.max(r, 1) / 2.0;
		double[] kernel = new double[2 * r + 1];
		for (int i = -r; i <= r; i++) {
			kernel[i + r] = Math.exp(-i * i / (2 * sigma * sigma));
		}
		return blur(blur(grid, kernel, w, h, 1, w), kernel, h, w, w, 1);
	}

	// Blurs n lines of len cells; step is the distance between cells and line between lines
	static double[] blur(double[] grid, double[] kernel, int len, int n, int step, int line) {
		int r = kernel.length / 2;
		double[] out = new double[grid.length];
		for (int l = 0; l < n; l++) {
			for (int i = 0; i < len; i++) {
				double sum = 0;
				for (int k = Math.max(-r, -i); k <= Math.min(r, len - 1 - i); k++) {
					sum += kernel[k + r];
				}
				double v = grid[l * line + i * step] / sum;
				for (int k = Math.max(-r, -i); k <= Math.min(r, len - 1 - i); k++) {
					out[l * line + (i + k) * step] += v * kernel[k + r];
				}
			}
		}
		return out;
	}

	public static double[] normalization(double[] grid, double sum) {
		double[] out = new double[grid.length];
		for (int i = 0; i < grid.length; i++) {
			out[i] = grid[i] / sum;
		}
		return out;
	}

	// Normal probability density
	public static double pdf(double x, double mean, double std) {
		return Math.exp(-(x - mean) * (x - mean) / (2 * std * std)) / (std * Math.sqrt(2 * Math.PI));
	}
}
