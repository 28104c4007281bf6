/*
 * Loads a subtitle package from a file path or stream into the fields of a BTExplorerController
 * and returns "OK" or a message string. The stream is read in fixed order: a 6-char signature, 3
 * version chars, a 6-digit decimal image length, 6 colour bytes, text records up to a byte below
 * 1, then the image bytes. The records are split on 0x01, and each has the form
 * text;start,end,x,y.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class SubtitleParser {
	
	/**
	 * Each byte becomes one char; end of stream stops early, so a result shorter than count
	 * signals a truncated input.
	 */
	private static String readChars( InputStream is , final int count ) throws IOException {
        String result="";
        
        for (int i=1;i<=count;i++) {
             int c = is.read();
             if( c < 0 )
               break;
             result = result + ""+((char)c);
         }

        return result;
	}
	
	/**
	 * Returns a message string rather than throwing, and always closes the connection in finally.
	 */
	static String loadFromPath( BTExplorerController context , String path ) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open( path , Connector.READ );
			if( fc.exists() )
				return parseSubtitles( context , fc.openInputStream() );
			else
				return "Súbor neexistuje";
		}
		catch( Exception e ) {
			return "Chyba " + e;
		}
		finally {
			MiscUtils.closeConnection( fc );
		}
	}
	
	static String parseSubtitles( BTExplorerController context , InputStream isub ) {
		try {
			String istream="";
			
			String i = readChars( isub , 6 );
			if( i.length() < 6 )
				return "inputstream chyba";
			
			if( !i.equals( "ftp_bt" ) )
				return "zlý typ súboru";
			
			String verze = readChars( isub , 3 );
			int velIm = Integer.parseInt( readChars( isub , 6 ) );
			
			// The first version char must be 0x01 and the third must be 1 or 2.
			if( verze.charAt( 0 ) != 0x01 )
				return "zlá verzia";
			if( verze.charAt( 2 ) > 0x02 )
				return "zlá verzia súboru iba 1,2 (v" + verze.charAt( 2 ) + ")";
			if( verze.charAt( 2 ) == 0x00 )
				return "zlý súbor (0x00..)";
			
			int cbak = context.graphics.getColor();
			final String colrb = readChars( isub , 6 );
			// Each byte is one RGB channel; setColor followed by getColor packs it into an int,
			// and the original colour is restored afterwards.
			context.graphics.setColor( colrb.charAt( 0 ) , colrb.charAt( 1 ) , colrb.charAt( 2 ) );
			context.textColor = context.graphics.getColor();            //farba textu
			context.graphics.setColor( colrb.charAt( 3 ) , colrb.charAt( 4 ) , colrb.charAt( 5 ) );
			context.frameColor = context.graphics.getColor();            //farba ramu
			context.graphics.setColor( cbak );
			
			int readed=0;
			// Text runs until a 0x00 byte or the end of the stream; that terminator is consumed,
			// and the image bytes follow it.
			while( (readed = isub.read() ) >= 0x01 ) {
				istream = istream + ""+((char)readed);
			}

			int celkemPreLen = 0;
			byte[] buffer = new byte[velIm];
			while( celkemPreLen < velIm-1 ) {
				byte[] buff = new byte[velIm - celkemPreLen];
				int nocPre = 0;
				nocPre = isub.read(buff);
				celkemPreLen += nocPre;
				System.arraycopy(buff, 0, buffer, celkemPreLen-nocPre, buff.length);
			}

			String workingIstream = istream;

			Vector vec = new Vector();
			String buffS;
			while( workingIstream.indexOf( (char) 0x01 ) != -1 ) {
				buffS = workingIstream.substring( 0 , workingIstream.indexOf( (char) 0x1 ) );
				vec.addElement( buffS );
				workingIstream = workingIstream.substring( workingIstream.indexOf( (char) 0x1 ) + 1 );
			}
 
			vec.addElement( workingIstream );
			context.subtitleTexts = new String[vec.size()]; 
			context.subtitleStarts = new int[vec.size()];
			context.subtitleEnds = new int[vec.size()];
			context.subtitleXs = new int[vec.size()];
			context.subtitleYs = new int[vec.size()];
			context.subtitleShown = new boolean[vec.size()];
			buffS = null;

			for( int ii=0; ii <= vec.size() - 1 ;ii++ ) {
				workingIstream = (String)vec.elementAt(ii);

				// For "Hi;1000,2000,10,20" this yields the text "Hi", start 1000, end 2000, x 10
				// and y 20; 0x02 and 0x03 inside the text become ';' and ','.
				context.subtitleTexts[ii]=workingIstream.substring(0,workingIstream.indexOf(";"));
				context.subtitleTexts[ii]=context.subtitleTexts[ii].replace( (char) 0x02 , ';' );
				context.subtitleTexts[ii]=context.subtitleTexts[ii].replace( (char) 0x03 , ',' );

				workingIstream=workingIstream.substring(workingIstream.indexOf(";")+1);

				context.subtitleStarts[ii] = Integer.parseInt( workingIstream.substring( 0 , workingIstream.indexOf( "," ) ) );
				workingIstream = workingIstream.substring( workingIstream.indexOf( "," ) + 1 );

				context.subtitleEnds[ii] = Integer.parseInt( workingIstream.substring( 0 , workingIstream.indexOf( "," ) ) );
				workingIstream = workingIstream.substring( workingIstream.indexOf( "," ) + 1 );

				context.subtitleXs[ii] = Integer.parseInt( workingIstream.substring( 0 , workingIstream.indexOf(",") ) );
				workingIstream = workingIstream.substring( workingIstream.indexOf(",") + 1 );

				context.subtitleYs[ii] = Integer.parseInt( workingIstream );
			}
          
			try {
				// A 1×1 image stands in if the bytes fail to decode, so subtitleImage is never
				// left null after a successful parse.
				context.subtitleImage = Image.createImage( buffer , 0 , buffer.length );
			}
			catch( Exception e ) {
				context.subtitleImage = Image.createImage(1,1);
				
				System.out.println( "imge " + e ); 
			}

			return "OK";
		}
		catch(Exception e) {
			return "" + e ;
		}
		finally {
			MiscUtils.closeInputStream( isub );
		}
	}
}
