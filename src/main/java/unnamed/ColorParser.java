/*
 * Turns a colour string into a packed 0xRRGGBB int: "#"-prefixed hex such as "#ff0000" gives
 * 0xFF0000, and the names red, green and blue are matched without regard to case. Null, empty,
 * unknown or unparsable input gives -1.
 */
package unnamed;

import java.util.Hashtable;

public final class ColorParser {
	
	private static Hashtable colorTable = null;
	
	private static final String[] colorNames = {
		"red", "green", "blue"
	};
	private static final int[] colorValues = {
		0xFF0000, 0x00FF00, 0x0000FF
	};
	
	public static final int parseColor( String color ) {
		if( color != null && color.length() > 0 ) {
			if( color.charAt( 0 ) != '#' )
				return lookupNamedColor( color );
			else
				return parseHexColor( color );
		}
		
		return -1;
	}
	
	private final static int lookupNamedColor( String color ) {
		initColorNames();
		
		Integer value = (Integer) colorTable.get( color.toLowerCase() );
		if( value != null )
			return value.intValue();
		else
			return -1;
	}
	
	private final static int parseHexColor( String color ) {
		try {
			return Integer.parseInt( color.substring( 1 ) , 16 );
		}
		catch( Exception e ) { }
		
		return -1;
	}
	
	/**
	 * Synchronized so concurrent first lookups build the name table only once.
	 */
	private final static synchronized void initColorNames() {
		if( colorTable == null ) {
			colorTable = new Hashtable();
			
			for( int i = 0 ; i < colorNames.length ; i++ )
				colorTable.put( colorNames[ i ] , new Integer( colorValues[ i ] ) );
		}
	}
}
