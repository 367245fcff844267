/*
 * Holds a localized string table read from a resource, a word-wrap helper and empty screen hooks
 * with fixed screen sizes. The wrapper breaks lines at spaces, at newlines or between CJK
 * characters, and measures width with the given Font. loadStrings must run before any lookup,
 * because every lookup reads the static table it fills. Ids are 1-based.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Strings
{
	public static Game game;

	// game screen size
	public int screenWidth  = 0x000000b0;
	public int screenHeight = 0x000000cd;
	public int centerX      = screenWidth / 2;
	public int centerY      = screenHeight / 2;

	public Strings()
	{
	}                                              

	public void update()
	{
	}

	public void onKey( int key )
	{
	}

	public void tick() throws IOException
	{
	}

	public void render( final Graphics g )
	{
	}

	/**
	 * line wrap helper
	 */
	public static String[] wrapText ( String input, int lineWidth, Font font, boolean rtlCanvas )
	{
		Vector output = new Vector();
		int beginLine = 0;
		int len = input.length();
		String substr = null;
		int j;

		// Each outer pass builds one line from beginLine: the inner loop pushes j forward break by
		// break while the text fits lineWidth, and then falls back to the last break that fitted.
		while( beginLine < len )
		{
			j = beginLine;
			int newline = input.indexOf( '\n', j );
			do
			{
				int prevSubIndex = j;
				String prevSubstr = substr;

				j = findBreak( input, j );
				if ( newline > -1 && newline < j )
				{
					j = newline;
				}
				substr = input.substring( beginLine, j ).trim();

				if ( font.stringWidth( substr ) > lineWidth )
				{
					// If even the first word is too wide, it is cut to the longest prefix narrower
					// than lineWidth; if no prefix fits, the whole wide word stays on the line.
					if ( prevSubIndex == beginLine ) /* A break was not found */
					{
						for ( int len2 = substr.length() - 1; len2 > 0; len2-- )
						{
							String shorter = substr.substring( 0, len2 );
							if ( font.stringWidth( shorter ) < lineWidth )
							{
								j = prevSubIndex + len2;
								substr = shorter;
								break;
							}
						}
						break;
					}
					// Back up to the previous break, so the word that overflowed starts the next
					// line.
					j = prevSubIndex;
					substr = prevSubstr;
					break;
				}

				// A newline ends the line, and j steps past it so the newline does not start the
				// next line.
				if ( j == newline )
				{
					j++;
					break;
				}

			}
			while ( j < len );

			output.addElement( substr );
			beginLine = j;
		}

		String[] arrayOut = new String[output.size()];
		output.copyInto( arrayOut );

		return arrayOut;
	}

	private static int findBreak( String lineText, int startIdx )
	{
		int endIdx = 0;
		// Returns where the current segment ends. That is just past the first character if it is
		// CJK, otherwise at the first CJK character before the next space, or one past that space.
		char testChar = lineText.charAt( startIdx );

		// check if first char is an Asian character
		if ( isCjkChar( testChar ) )
			return startIdx + 1;

		// skip whitespace present at start of the line
		while ( (endIdx = lineText.indexOf ( ' ', startIdx ) ) == 0 )
			startIdx++;

		// With no further space, the segment runs to the end of the text; otherwise it ends one
		// past the space. For example, "ab cd" from 0 gives 3, and the trimmed line is "ab".
		if ( endIdx == -1 )
			endIdx = lineText.length();
		else
			endIdx++;

		testChar = 0;
		for ( int i = startIdx + 1; i < endIdx; i++ )
		{
			testChar = lineText.charAt( i );
			if ( isCjkChar( testChar ) )
				return i;
		}

		return endIdx;
	}

	private static boolean isCjkChar( int testChar )
	{
		// CJK characters, compatibility ideographs and fullwidth forms;
		// a line may break between any two of them
		return ( ( testChar >= 0x2e80 && testChar < 0xac00 ) || ( testChar >= 0xf900 && testChar < 0xfb00 ) || ( testChar >= 0xff00 && testChar < 0xffe0 ) );
	}

	// == Strings ==
	private static String[] table;

	public static int loadStrings( String name ) throws IOException
	{
		// The resource holds an int count followed by that many strings in the
		// DataOutputStream.writeUTF format.
		DataInputStream in = new DataInputStream( GameMidlet.instance.getClass().getResourceAsStream( name ) );

		int tableSize = in.readInt();
		table = new String[tableSize];

		for( int i = 0, len = table.length; i < len; i++)
		{
			table[i] = in.readUTF();
		}

		in.close();
		in = null;

		return table.length;
	}
	
	public static String getString( int id )
	{
		return lookupString( id );
	}
	
	public static String lookupString( int stringIndex )
	{
		int stringsNum = table.length;

		// Id 1 reads table[0]; an id above the table size returns a "?: id" marker rather than
		// throwing.
		if ( stringIndex < stringsNum + 1 )
		{
			return table[stringIndex - 1];
		}

		return "?: " + stringIndex;
	}

	// replaces "%U" in string 35 with the given text
	public static String fillPlaceholder( int entryIndex, String replacement )
	{
		String fullStr = lookupString( 35 );

		String placeholder = "%U";

		// Only the first "%U" is replaced; a string without it is returned unchanged.
		int placeholderPos = fullStr.indexOf( placeholder );
		if ( placeholderPos != -1 )
		{
			fullStr = fullStr.substring( 0, placeholderPos ) + replacement + fullStr.substring( placeholderPos + placeholder.length() );
		}

		return fullStr;
	}

}
