/*
 * Shows a byte count as whole kibibytes: toControl divides by 1024, so 3000 bytes shows as 2, and
 * fromControl multiplies back to 2048.
 */
package com.renrilin.swt.form.converter;

public class DisplayBinaryKiloBytesNotBytes implements IConverter<Integer> {

	@SuppressWarnings("boxing")
	@Override
	public Integer fromControl(Integer kb) {
		if (kb == null) {
			kb = 0;
		}
		return kb * 1024; // in bytes
	}

	@SuppressWarnings({ "boxing", "unused" })
	@Override
	public Integer toControl(Integer b) {
		if (b == null) {
			return 0;
		}
		int kb = b / 1024;
		if (kb < 0) {
			kb = 0;
		}
		return kb;
	}
}
