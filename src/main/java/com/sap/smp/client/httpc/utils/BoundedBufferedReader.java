package com.sap.smp.client.httpc.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads text from a character-input stream in such a way that text lines are read with O(n) complexity
 * and their length is bounded.
 */
public class BoundedBufferedReader extends BufferedReader
{
	private static final int CAPACITY = 128;
	/**
	 * 50 << 20 = 52,428,800 characters.
	 */
	private static final long MAX_LINE_SIZE = 50 << 20;
	private boolean lastCharacterWasCarriageReturn;
	private boolean markedLastCharacterWasCarriageReturn;
	
	public BoundedBufferedReader(Reader in, int sz)
	{
		super(in, sz);
	}

	public BoundedBufferedReader(Reader in)
	{
		super(in);
	}
	
	/**
	 * Not to break lines that end with the CR+LF delimiters into two lines, we need to
	 * keep track of the last read character in all kinds of read() operations. 
	 * @throws IOException 
	 */
	@Override
	public int read() throws IOException
	{
		int rt = super.read();
		if(rt >= 0)
		{
			// Only a real character updates the flag; the end-of-stream value -1 leaves it as it
			// was.
			lastCharacterWasCarriageReturn = (char)(0xffff & rt) == '\r';
		}
		return rt;
	}
	
	/**
	 * Not to break lines that end with the CR+LF delimiters into two lines, we need to
	 * keep track of the last read character in all kinds of read() operations. 
	 * @throws IOException 
	 */
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		int rt = super.read(cbuf, off, len);
		if(rt > 0)
		{
			// Only the last character of the chunk decides whether a following '\n' belongs to a
			// CR+LF pair.
			lastCharacterWasCarriageReturn = cbuf[off+rt-1] == '\r';
		}
		return rt;
	}
	
	/**
	 * Read a line of text.  A line is considered to be terminated by any
	 * combination of
	 * <ul>
	 * <li> a carriage return ({@code '\r'} char),
	 * <li> a line feed ({@code '\n'} char) or
	 * <li> a carriage return followed immediately by a line feed.
	 * </ul>
	 * <p>
	 * The returned lines are stored in a {@code StringBuilder} that has been constructed with
	 * a predetermined initial capacity. Appending is performed character by character with
	 * complexity significantly lower than O(n<sup>2</sup>).
	 *
	 * @return  A String containing the contents of the line, or a {@code null}
	 *          if the end of the stream has been reached
	 *
	 * @exception  IOException
	 *             Thrown if a line tries to grow beyond {@code MAX_LINE_SIZE} characters
	 *             or if an I/O error occurs
	 */
	@Override
	public String readLine() throws IOException
	{
		StringBuilder sb = new StringBuilder(CAPACITY);
		
		int c;
		boolean dataWasRead = false;
		
		// super.read() bypasses the overridden read(), so the flag is kept up to date by hand in
		// this loop.
		while((c = super.read()) >= 0)
		{
			dataWasRead = true;
			char ch = (char)(0xffff & c);
			
			if(ch == '\r')
			{
				// a carriage return ends the line; a line feed right after it is skipped by the next call
				lastCharacterWasCarriageReturn = true;
				break;
			} else if(ch == '\n')
			{
				// check if this is the second part of the newline delimiter
				if(lastCharacterWasCarriageReturn)
				{
					lastCharacterWasCarriageReturn = false;
					// A '\n' right after a '\r' that ended the previous line is part of that
					// line's delimiter, so "a\r\nb" gives "a" and "b", not an extra empty line.
					// dataWasRead is cleared so that a stream ending in "\r\n" gives null next,
					// not "".
					if(sb.length() == 0)
					{
						dataWasRead = false;
						continue;
					}
				}
				break;
			}
			
			// Checked before appending, so a line of exactly MAX_LINE_SIZE characters is accepted
			// and one more character throws.
			if (sb.length() == MAX_LINE_SIZE)
				throw new IOException("Input line is longer than the allowed " + MAX_LINE_SIZE + " characters.");

			sb.append(ch);
			lastCharacterWasCarriageReturn = false;
		}
		
		// null only when the stream ended before any character: "abc" at the end of the stream
		// gives "abc", and a lone "\n" gives "".
		return dataWasRead ? sb.toString() : null;
	}
	
	/**
	 * Besides marking the stream, saves the "lastCharacterWasCarriageReturn" flag so that reset()
	 * can restore it.
	 * @throws IOException 
	 */
	@Override
	public void mark(int readAheadLimit) throws IOException
	{
		super.mark(readAheadLimit);
		// The flag is saved with the mark so that after reset() it matches the restored stream
		// position.
		markedLastCharacterWasCarriageReturn = lastCharacterWasCarriageReturn; 
	}
	
	/**
	 * Besides resetting the stream, restores the "lastCharacterWasCarriageReturn" flag saved by mark().
	 * @throws IOException 
	 */
	@Override
	public void reset() throws IOException
	{
		super.reset();
		lastCharacterWasCarriageReturn = markedLastCharacterWasCarriageReturn;
	}
	
}
