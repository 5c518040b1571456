/*
 * Spinner item that pairs an integer value with its label; toString returns the label, which is
 * what an ArrayAdapter displays.
 */
package com.quadevan.met.activity;

import android.widget.Spinner;

/**
 * A spinner item: a value and the label shown for it.
 */
public final class SpinnerEntry
{
	public final Integer value;
	private final String label;

	public SpinnerEntry(int value, String label)
	{
		this.value = value;
		this.label = label;
	}

	@Override
	public final String toString()
	{
		return label;
	}

	/**
	 * Selects the spinner's entry that holds the value; nothing changes when none does.
	 */
	public static void selectItem(Spinner spinner, int value)
	{
		// Every item must be a SpinnerEntry. Values are compared after unboxing, and when several
		// items match, the last one stays selected.
		for (int i = 0; i < spinner.getCount(); i++)
			if (((SpinnerEntry) spinner.getItemAtPosition(i)).value == value)
				spinner.setSelection(i);
	}
}
