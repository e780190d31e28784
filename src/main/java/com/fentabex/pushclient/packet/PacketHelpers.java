/*
 * Low-level writers that append XML-style attributes and elements to a ByteBuffer for
 * PacketBuilder. String attributes and text elements are escaped through escape, while the Base64
 * variants encode the value's UTF-8 bytes, which then need no escaping.
 */
package com.fentabex.pushclient.packet;

import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.System2;

public class PacketHelpers {
    
    /**
     * Writes ' name="1"' or ' name="0"', and the leading space separates it from the previous
     * attribute.
     */
    public static void writeAttribute( ByteBuffer packet, String name, boolean flag ){
        packet.write(" ");
        packet.write(name);
        packet.write("=\"");
        packet.writeInt( 
                flag ? 1 : 0
                );
        packet.write( "\"");
    }
    
    public static void writeAttribute( ByteBuffer packet, String name, int flag ){
        packet.write(" ");
        packet.write(name);
        packet.write("=\"");
        packet.writeInt( 
                flag
                );
        packet.write( "\"");
    }
    
    public static void writeAttribute( ByteBuffer packet, String name, String flag ){
        // A null value writes nothing, so optional attributes can be passed straight through; an
        // empty string still writes name="".
        if( null == flag )
            return;
        packet.write(" ");
        packet.write(name);
        packet.write("=\"");
        packet.write( 
                escape( flag )
                );
        packet.write( "\"");
    }
    
    /**
     * Works like the string form, but the value is UTF-8 encoded and Base64-encoded instead of
     * escaped; null again writes nothing.
     */
    public static void writeAttributeBase64( ByteBuffer packet, String name, String value ){
        if( null == value )
            return;
        packet.write(" ");
        packet.write(name);
        packet.write("=\"");
        
        byte[] bytes = System2.getBytes(value, "UTF-8");
        String base64 = Base64.encode2(bytes, 0, bytes.length);
        
        packet.write(base64);
        packet.write( "\"");
    }      
    
    public static void writeText( ByteBuffer packet, String name, String value ){
        // Null and empty values both become a self-closing <name/> element.
        if( null == value || "".equals( value ) )
            packet.write( "<" ).write( name ).write( "/>" );
        else
            packet.write( "<" ).write( name ).write( ">" ).write( escape( value ) ).write( "</" ).write( name ).write( ">" );
    }      
    
    /**
     * Replaces the five XML special characters with entities, e.g. a<b becomes a&lt;b; all other
     * characters pass through unchanged.
     */
    private static String escape( String value ){
        StringBuffer sb = new StringBuffer( value.length() );
        for( int i = 0; i < value.length(); i++ ){
            char c = value.charAt( i );
            switch( c ){
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&apos;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }
    
    public static void writeBase64( ByteBuffer packet, String name, String value ){
        if( null == value || "".equals( value ) ){
            packet.write( "<" ).write( name ).write( "/>" );
        }else{
            byte[] bytes = System2.getBytes( value, "UTF-8" );
            String base64 = Base64.encode2( bytes, 0, bytes.length );
            
            // cs is the length of the Base64 text, not of the raw bytes; e.g. 'abc' is 3 bytes,
            // encodes to 'YWJj' and gets cs="4".
            packet.write( "<" ).write( name ).write( " cs=\"" ).writeInt( base64.length() ).write( "\">" ).write( base64 ).write( "</" ).write( name ).write( ">" );
        }
    }      
}
