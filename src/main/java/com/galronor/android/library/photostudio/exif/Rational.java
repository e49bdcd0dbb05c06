package com.galronor.android.library.photostudio.exif;

/**
 * Class used to represent a <tt>rational</tt> type in an EXIF header.
 */
public class Rational {

	private final long mNumerator;
	private final long mDenominator;

	/**
	 * Copy constructor.
	 * @param source	Source is used to create new Rational object.
	 */
	public Rational(final Rational source) {
		mNumerator = source.mNumerator;
		mDenominator = source.mDenominator;
	}

	/**
	 * Constructor.
	 * @param numerator		Rational.numerator.
	 * @param denominator	Rational.denominator.
	 */
	public Rational(final long numerator, final long denominator) {
		mNumerator = numerator;
		mDenominator = denominator;
	}

	/**
	 * Returns a value of {@link #mNumerator}
	 */
	public long getNumerator() {
		return mNumerator;
	}

	/**
	 * Returns a value of {@link #mDenominator}.
	 */
	public long getDenominator() {
		return mDenominator;
	}

	/**
	 * Performs division on parameters specified in constructor.
	 * @return Returns (double)( numerator / denominator ).
	 */
	public double toDouble() {
		// The denominator is not checked: zero gives Infinity, or NaN when the numerator is also
		// zero.
		return (double)mNumerator / (double)mDenominator;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == null) {
			return false;
		}

		if (this == o) {
			return true;
		}

		if (o instanceof Rational) {
			Rational rational = (Rational) o;
			// Fields are compared as stored, without reducing, so 1/2 and 2/4 are not equal.
			if ((mNumerator == rational.mNumerator) && (mDenominator == rational.mDenominator)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public String toString() {
		// Prints the stored values unreduced, e.g. 2/4 stays "2/4".
		return mNumerator + "/" + mDenominator;
	}
}
