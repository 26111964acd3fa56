/*
 * Reads and writes named fixed-width fields inside one character array. Subclasses declare fields
 * in makeFields, each placed right after the previous one. The constructor then sizes the array to
 * the total width and fills it with spaces. Text is cut or space-padded to the field width, and
 * numbers are zero-padded with no sign. Each numeric write reconfigures one shared formatter.
 */
package com.dortabex.android.roe;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class RecordBuffer {

	/**
	 * Unchecked, so callers need not declare it; thrown for unknown field names and for a scale
	 * wider than its field.
	 */
	public class RecordBufferException extends RuntimeException {
		private static final long serialVersionUID = -6803311322766426782L;

		public RecordBufferException(String msg) {
			super(msg);
		}
	}

	protected class field {
		protected int offset = 0;
		protected int length = 0;
	}

	protected char[] buffer = null;
	protected Map<String, field> fields = new HashMap<String, field>();
	/**
	 * Holds the running total of widths while makeFields runs, then the array size that length()
	 * reports.
	 */
	protected int recl = 0;

	/**
	 * The US locale makes the decimal separator '.', which the scaled setField searches for.
	 */
	protected NumberFormat numberFormatter = NumberFormat.getNumberInstance(Locale.US);

	/**
	 * Order matters: makeFields must set recl before the array is allocated, and the array must
	 * exist before initRecord fills it.
	 */
	protected RecordBuffer() {
		makeFields();
		buffer = new char[recl];
		initRecord();
	}

	protected abstract void makeFields();

	/**
	 * Fields are laid out in call order with no gaps. A repeated name replaces the map entry, but
	 * its old width still counts in recl.
	 */
	protected void makeField(String name, int length) {
		field f = new field();
		f.offset = recl;
		f.length = length;
		fields.put(name, f);
		recl += length;
	}

	public RecordBuffer initRecord(char value) {
		Arrays.fill(buffer, value);
		return this;
	}

	public RecordBuffer initRecord(byte value) {
		initRecord((char) value);
		return this;
	}

	public RecordBuffer initRecord() {
		initRecord(' ');
		return this;
	}

	@Override
	public String toString() {
		return new String(buffer);
	}

	public String getData(int offset, int length) {
		return new String(buffer, offset, length);
	}

	/**
	 * An offset outside the buffer is ignored without error, and a range past the end is clipped:
	 * on a 27-char record, offset 25 with length 10 writes 2 chars. Shorter data is space-padded
	 * and null blanks the range.
	 */
	public RecordBuffer setData(int offset, int length, char[] data) {
		if (offset < 0 || offset >= buffer.length)
			return this;
		if ((offset + length) > buffer.length)
			length = buffer.length - offset;
		if (data != null) {
			System.arraycopy(data, 0, buffer, offset,
					(length <= data.length ? length : data.length));
			if (length > data.length) {
				Arrays.fill(buffer, (offset + data.length), (offset + length),
						' ');
			}
		} else {
			Arrays.fill(buffer, offset, (offset + length), ' ');
		}
		return this;
	}

	public RecordBuffer setData(int offset, int length, String data) {
		setData(offset, length, (data != null ? data.toCharArray() : null));
		return this;
	}

	/**
	 * Returns the live array, so writing to it changes this record.
	 */
	public char[] getBuffer() {
		return buffer;
	}

	/**
	 * Copies as much as fits, and spaces fill any remainder so no stale data survives.
	 */
	public RecordBuffer setBuffer(char[] buffer) {
		System.arraycopy(buffer, 0, this.buffer, 0, (buffer.length <= this.buffer.length ? buffer.length : this.buffer.length));
		if (buffer.length < this.buffer.length) {
			Arrays.fill(this.buffer, buffer.length, this.buffer.length, ' ');
		}
		return this;
	}
	
	public String getField(String name) {
		return getField(name, true);
	}
	
	public String getField(String name, boolean doTrim) {
		field f = fields.get(name);
		if (f == null)
			throw new RecordBufferException("Invalid field name (" + name + ")");
		return (doTrim ? getData(f.offset, f.length).trim() : getData(f.offset, f.length));
	}

	public RecordBuffer setField(String name, String data) {
		field f = fields.get(name);
		if (f == null)
			throw new RecordBufferException("Invalid field name (" + name + ")");
		setData(f.offset, f.length, data);
		return this;
	}

	/**
	 * Writes the absolute value, zero-padded to the width, so the sign is lost: width 6 turns 42
	 * into 000042 and keeps only 234567 of 1234567.
	 */
	public RecordBuffer setField(String name, long data) {
		field f = fields.get(name);
		if (f == null)
			throw new RecordBufferException("Invalid field name (" + name + ")");
		numberFormatter.setGroupingUsed(false);
		numberFormatter.setMinimumIntegerDigits(f.length);
		numberFormatter.setMaximumIntegerDigits(f.length);
		numberFormatter.setMinimumFractionDigits(0);
		numberFormatter.setMaximumFractionDigits(0);
		setData(f.offset, f.length, numberFormatter.format(Math.abs(data)));
		return this;
	}
	
	public RecordBuffer setField(String name, int data) {
		setField(name, (long) data);
		return this;
	}
	
	/**
	 * The point is implied: with width 7 and scale 2, 12.5 formats as 00012.50 and is stored as
	 * 0001250.
	 */
	public RecordBuffer setField(String name, double data, int scale) {
		field f = fields.get(name);
		if (f == null)
			throw new RecordBufferException("Invalid field name (" + name + ")");
		if (scale > f.length)
			throw new RecordBufferException("Scale exceeds size on field (" + name + ")");
		numberFormatter.setGroupingUsed(false);
		numberFormatter.setMinimumIntegerDigits(f.length - scale);
		numberFormatter.setMaximumIntegerDigits(f.length - scale);
		numberFormatter.setMinimumFractionDigits(scale);
		numberFormatter.setMaximumFractionDigits(scale);
		if (scale == 0) 
			setData(f.offset, f.length, numberFormatter.format(Math.abs(data)));
		else {
			String sv = numberFormatter.format(Math.abs(data));
			int dp = sv.indexOf('.');
			setData(f.offset, f.length, sv.substring(0, dp) + sv.substring(dp+ 1));
		}
		return this;
	}
	
	public RecordBuffer setField(String name, float data, int scale) {
		setField(name, (double) data, scale);
		return this;
	}
	
	public RecordBuffer initField(String name, char value) {
		field f = fields.get(name);
		if (f == null)
			throw new RecordBufferException("Invalid field name (" + name + ")");
		Arrays.fill(buffer, f.offset, (f.offset + f.length), value);
		return this;
	}

	public RecordBuffer initField(String name, byte value) {
		initField(name, (char) value);
		return this;
	}

	public RecordBuffer initField(String name) {
		initField(name, ' ');
		return this;
	}
	
	public int length() {
		return recl;
	}

	public int getFieldLength(String name) {
		field f = fields.get(name);
		if (f == null)
			throw new RecordBufferException("Invalid field name (" + name + ")");
		return f.length;
	}

	public int getFieldOffset(String name) {
		field f = fields.get(name);
		if (f == null)
			throw new RecordBufferException("Invalid field name (" + name + ")");
		return f.offset;
	}
}
