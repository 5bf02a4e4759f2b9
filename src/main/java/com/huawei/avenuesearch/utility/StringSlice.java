/*
 * Wraps a main string with a half-open range [sp, ep) so text can be cut, searched and compared
 * without copying characters. Indexes given to the CharSequence and search methods are relative to
 * the slice and are shifted by sp before the main string is read. Equality and hashing go by the
 * visible characters only.
 */
package com.huawei.avenuesearch.utility;

public class StringSlice implements CharSequence, Comparable<StringSlice> {
	
	String s;
	/**
	 * Start (inclusive) and end (exclusive) positions of the slice in s; the length is ep-sp.
	 */
	int sp, ep;
	
	public StringSlice(String s) {
		this(s,0);
	}
	
	public StringSlice(String s, int sp) {
		this(s,sp,s.length());
	}
	
	public StringSlice(String s, int sp, int ep) {
		this.s = s;
		this.sp = sp;
		this.ep = ep;
	}

	@Override
	public String toString() {
		// A slice covering the whole main string returns that string itself instead of building a
		// substring.
		if (sp==0 && ep==s.length())
			return s;
		return s.substring(sp, ep);
	}

	public String getMainString() {
		return s;
	}

	public int getStartPosition() {
		return sp;
	}

	public int getEndPosition() {
		return ep;
	}

	@Override
	public int length() {
		return ep-sp;
	}

	@Override
	public char charAt(int index) {
		return s.charAt(sp+index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		// start and end are relative to this slice, so both are shifted by sp, and the result is a
		// slice of the same main string.
		return new StringSlice(s,sp+start,sp+end);
	}

	@Override
	public int compareTo(StringSlice o) {
		// Orders character by character, like String.compareTo; when one slice is a prefix of the
		// other, the shorter comes first, e.g. "ab" against "abc" gives 2-3 = -1.
		int len1 = length();
        int len2 = o.length();
        int lim = Math.min(len1, len2);
        
        for (int k = 0; k < lim; k++) {
            char c1 = charAt(k);
            char c2 = o.charAt(k);
            if (c1 != c2) {
                return Character.compare(c1,c2);
            }
        }
        return len1 - len2;
	}

	public boolean equals(Object obj) {
		return equalTo(obj);
	}
	
	public boolean equalTo(Object obj) {
		if (this == obj)
			return true;
		// Any CharSequence with the same characters counts as equal, including a plain String.
		if (obj instanceof CharSequence) {
			CharSequence cs = (CharSequence)obj;
			if (length() != cs.length())
				return false;
			for (int i=0; i<length(); i++)
				if (charAt(i)!= cs.charAt(i))
					return false;
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same base-31 polynomial as String.hashCode over the slice characters, so slice
		// "ab" hashes to 97*31+98 = 3105, the same as the String "ab".
		int hash = 0;
		for (int i=sp; i<ep; i++)
			hash=hash*31+s.charAt(i);
		return hash;
	}
	
	public boolean startsWith(CharSequence cs) {
		if (cs==null)
			return false;
		if (cs instanceof String) {
			// the prefix must also fit inside this slice, not just the main string
			return cs.length()<=length() && s.startsWith((String)cs, sp);
		}
		if (cs.length()>length())
			return false;
		for (int i=0; i<cs.length(); i++)
			if (charAt(i) != cs.charAt(i))
				return false;
		return true;
	}

	public boolean endsWith(CharSequence cs) {
		if (cs==null)
			return false;
		if (cs.length()>length())
			return false;
		for (int i=0; i<cs.length(); i++) {
			// Walks backward from ep-1 in the main string and from the end of cs, e.g. slice
			// "hello" and cs "lo" compare 'o' with 'o', then 'l' with 'l'.
			if (s.charAt(ep-i-1) != cs.charAt(cs.length()-i-1))
				return false;
		}
		return true;
	}
	
	public int indexOf(int ch) {
		return indexOf(ch,0);
	}

	public int indexOf(int ch, int sp) {
		for (int p=sp; p<length(); p++)
			if (charAt(p)==ch)
				return p;
		return -1;
	}

	public int lastIndexOf(int ch) {
		return lastIndexOf(ch,length()-1);
	}
	
	public int lastIndexOf(int ch, int ep) {
		for (int p=ep; p>=0; p--)
			if (charAt(p)==ch)
				return p;
		return -1;
	}

	public int indexOf(CharSequence cs) {
		return indexOf(cs,0);
	}
	
	public int indexOf(CharSequence cs, int sp) {
		if (cs==null)
			return -1;
		// The last start that leaves room for cs is length()-cs.length(); an empty cs matches at
		// the given start.
		for (int p=sp; p<length()-cs.length()+1; p++) {
			boolean found = true;
			for (int i=0; i<cs.length(); i++) {
				if (charAt(p+i)!=cs.charAt(i)) {
					found = false;
					break;
				}
			}
			if (found)
				return p;
		}
		return -1;
	}

	public int lastIndexOf(CharSequence cs) {
		return lastIndexOf(cs,length()-1);
	}
	
	public int lastIndexOf(CharSequence cs, int ep) {
		if (cs==null)
			return -1;
		// ep is the last index a match may cover, so the scan starts at ep-cs.length()+1 and moves
		// left.
		for (int p=ep-cs.length()+1; p>=0; p--) {
			boolean found = true;
			for (int i=0; i<cs.length(); i++) {
				if (charAt(p+i)!=cs.charAt(i)) {
					found = false;
					break;
				}
			}
			if (found)
				return p;
		}
		return -1;
	}

	public StringSlice subslice(int beginIndex) {
		if (beginIndex < 0 || beginIndex>length()) {
			throw new StringIndexOutOfBoundsException(beginIndex);
		}
		return new StringSlice(s,sp+beginIndex,ep);
	}

	public StringSlice subslice(int beginIndex, int endIndex) {
		if (beginIndex < 0 || beginIndex>length()) {
			throw new StringIndexOutOfBoundsException(beginIndex);
		}
		// Both indexes are slice-relative; endIndex may equal length(), and equal indexes give an
		// empty slice.
		if (endIndex < beginIndex || endIndex>length()) {
			throw new StringIndexOutOfBoundsException(endIndex);
		}
		return new StringSlice(s,sp+beginIndex,sp+endIndex);
	}

	public boolean contains(CharSequence cs) {
		return indexOf(cs)>-1;
	}

	public boolean isEmpty() {
		return length()==0;
	}

}
