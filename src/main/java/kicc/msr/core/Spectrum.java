/*
 * Keeps a reference to the caller's array; normalize divides it in place by its largest value.
 */
package kicc.msr.core;

public class Spectrum {
	private double[] spectrum;
	private int length;

	public Spectrum(double[] spectrum) {
		this.spectrum = spectrum;
		this.length = spectrum.length;
	}

	public void normalize() {
		// norm starts at 0, so an array with no positive value stays unchanged.
		double norm = 0;
		for (int i = 0; i < this.length; ++i) {
			if (norm < this.spectrum[i]) {
				norm = this.spectrum[i];
			}
		}

		if (norm != 0) {
			for (int i = 0; i < this.length; ++i) {
				this.spectrum[i] /= norm;
			}
		}
	}

	public double get(int index) {
		return this.spectrum[index];
	}

	public int length() {
		return this.length;
	}
}
