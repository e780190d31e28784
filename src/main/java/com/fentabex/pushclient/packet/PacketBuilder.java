/*
 * Builds the client's XML-style protocol packets (start, login, up, profile, ack, logout, ccu and
 * csu) as text in ByteBuffer objects. Each builder takes a buffer from a shared static ObjectPool
 * through getBuffer, which resets it first, writes the markup into it and returns it, and the
 * caller then owns that buffer until it is handed back with returnBuffer. Escaped attributes and
 * elements go through PacketHelpers, which skips null string attributes and turns empty text into
 * self-closing tags, while session ids, transaction ids and several other values are written raw.
 * create_csu returns null for an unknown action without taking a buffer.
 */
package com.fentabex.pushclient.packet;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.push.PushMessageHelper;
import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.ObjectPool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PacketBuilder {
    /**
     * Static and shared by every builder method; it is created in the static block below before
     * any of them can run.
     */
    private static ObjectPool pool;
    
    public static ByteBuffer getBuffer(){
        // reset empties whatever a previous packet left in a reused buffer.
        ByteBuffer buffer = (ByteBuffer) pool.get(ByteBuffer.class);
        buffer.reset();
        return buffer;
    }
    
    static {
        pool = new ObjectPool(5);
    }
    
    /**
     * key_ex needs at least three entries, written as dh1 to dh3; a null entry or a null
     * encryption leaves that attribute out, and productId is written raw inside name.
     */
    public static ByteBuffer createStartTag(String productId, String encryption, int compression, String[] key_ex){
        ByteBuffer buffer = getBuffer();
        buffer.write("<start name=\"");
        buffer.write(productId);
        buffer.write("\"");
        PacketHelpers.writeAttribute(buffer, "type", encryption);
        PacketHelpers.writeAttribute(buffer, "comp", compression);
        PacketHelpers.writeAttribute(buffer, "dh1", key_ex[0]);
        PacketHelpers.writeAttribute(buffer, "dh2", key_ex[1]);
        PacketHelpers.writeAttribute(buffer, "dh3", key_ex[2]);
        buffer.write("/>");
        return buffer;
    }
    
    public static ByteBuffer createLogin(String username, String password, String phone, String ccode, String version, boolean initial_sync, boolean resources, boolean init, boolean incr_sync) {
        // TODO: how to get phone number
        if (phone == null) {
            phone = "NokiaN93-1/20.0.041";
        }
        
        // A null version still yields app_ver="", since writeAttribute skips only null strings.
        version = version == null? "" : version;
        
        ByteBuffer packet = getBuffer();
        packet.write("<login");
        PacketHelpers.writeAttribute(packet, "app_ver", version);
        // Booleans are written as 1 or 0 by PacketHelpers.writeAttribute.
        PacketHelpers.writeAttribute(packet, "rim", incr_sync);
        PacketHelpers.writeAttribute(packet, "init", (initial_sync = true));
        PacketHelpers.writeAttribute(packet, "res", (resources? true: false));
        PacketHelpers.writeAttribute(packet, "sms", "false");
        PacketHelpers.writeAttribute(packet, "mi", "1");
        // The zone field holds the local offset from UTC as +HH:MM or -HH:MM.
        int off = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        int abs = Math.abs(off);
        // E.g. an offset of -330 minutes gives abs 330, 5 hours and 30 minutes, so z is '-05:30';
        // an offset of zero gives '+00:00'.
        String z = (off < 0 ? "-" : "+") + (abs / 60 < 10 ? "0" : "") + (abs / 60) + ":" + (abs % 60 < 10 ? "0" : "") + (abs % 60);
        PacketHelpers.writeAttribute(packet, "z", z);
        // The dt attribute is added only when the 'registration_id' property is non-empty.
        String device_token = ApplicationContext.getProperty("registration_id", "");
        System.out.println("device token = " + device_token);
        if (device_token.length() > 0) {
            PacketHelpers.writeAttribute(packet, "dt", device_token);
        }        
        packet.write(">");
        // username, password and ccode must not be null because trim is called on them; name, pass
        // and phone_ccode go as escaped text, and phone goes as Base64 with a cs length.
        PacketHelpers.writeText(packet, "name", username.trim());
        PacketHelpers.writeText(packet, "pass", password.trim());
        PacketHelpers.writeBase64(packet, "phone", phone.trim());
        PacketHelpers.writeText(packet, "phone_ccode", ccode.trim());
       
        // Each of access_token, refresh_token and expires_in is sent as a Base64 element only when
        // its property is non-empty.
        String access_token = ApplicationContext.getProperty("access_token", "");
        if (access_token.length() > 0) {
            PacketHelpers.writeBase64(packet, "access_token", access_token.trim());    
        }
        
        String refresh_token = ApplicationContext.getProperty("refresh_token", "");
        if (refresh_token.length() > 0) {
            PacketHelpers.writeBase64(packet, "refresh_token", refresh_token.trim());
        }
        
        String expires_in = ApplicationContext.getProperty("expires_in", "");
        if (expires_in.length() > 0) {
            PacketHelpers.writeBase64(packet, "expires_in", expires_in.trim());
        }
        packet.write("</login>");
        return packet;
    }
    
    /**
     * Writes one alert block per category, always in the order mail, usr, sys, each with push 1 or
     * 0 and its max count; session_id is written raw.
     */
    public static ByteBuffer create_up( String session_id,
            boolean push_mail, int max_mail, 
            boolean push_usr, int max_usr,
            boolean push_sys, int max_sys ){
        ByteBuffer packet = getBuffer();
        
        packet.write( "<up sid=\"" ).write( session_id ).write( "\">");
        packet.write( "<alert type=\"" ).write( "mail" ).write( "\"><set push=\"" ).write( push_mail? "1" : "0" ).write( "\" max=\"" ).writeInt( max_mail ).write( "\"/></alert>");
        packet.write( "<alert type=\"" ).write( "usr" ).write( "\"><set push=\"" ).write( push_usr? "1" : "0" ).write( "\" max=\"" ).writeInt( max_usr ).write( "\"/></alert>");
        packet.write( "<alert type=\"" ).write( "sys" ).write( "\"><set push=\"" ).write( push_sys? "1" : "0" ).write( "\" max=\"" ).writeInt( max_sys ).write( "\"/></alert>");
        packet.write( "</up>");
        
        return packet;
    }
    
    public static ByteBuffer createProfileRequest(String session_id, int width, int height){
        // The size is width and height joined by 'x', e.g. 64 and 64 give '64x64', and the info
        // text is the literal 'url'.
        return profile_photo0(session_id, "photo", width + "x" + height, "url");
    }
    
    public static ByteBuffer createPhotoRequest(String session_id, byte[] binaries_ppu){
        // binaries_ppu must not be null; its Base64 text becomes the info, and the null size
        // leaves the size attribute out.
        return profile_photo0(session_id, "ppu", null, Base64.encode2(binaries_ppu, 0, binaries_ppu.length));
    }
    
    /**
     * Shared body of the two profile requests; info is written raw, and both callers pass either
     * 'url' or Base64 text, neither of which holds characters that need escaping.
     */
    private static ByteBuffer profile_photo0(String session_id, String type, String size, String info){
        ByteBuffer packet = getBuffer();
        
        packet.write("<profile");
        PacketHelpers.writeAttribute(packet, "sid", session_id);
        packet.write(">").write("<item");
        PacketHelpers.writeAttribute(packet, "type", type);
        PacketHelpers.writeAttribute(packet, "size", size);
        packet.write("><info>");
        packet.write(info);
        packet.write("</info></item></profile>");
        
        return packet;
    }
    
    /**
     * session_id, type and id are all written raw between quotes.
     */
    public static ByteBuffer createAck( String session_id, String type, String id ){
        ByteBuffer packet = getBuffer()
            .write( "<ack sid=\"" ).write( session_id ).write( "\"><alert type=\"" ).write( type ).write( "\" id=\"" ).write( id ).write( "\"/></ack>" )
            ;
        
        return packet;
    }
    
    public static ByteBuffer createLogout(String session_id) {
        // A null session id yields sid="".
        if (session_id == null) {
            session_id = "";
        }
        ByteBuffer packet = getBuffer()
            .write( "<logout sid=\"" ).write( session_id ).write( "\"/>" );
        return packet;
    }
    
    /**
     * Counterpart of getBuffer; each buffer returned by the builders comes back here once its
     * bytes are no longer needed.
     */
    public static void returnBuffer( ByteBuffer packet ){
        pool.ret( packet );
    }
    
    public static ByteBuffer create_ccu( String session_id, String transaction_id, int add_update_del, String username, DataMap contents ){
        ByteBuffer packet = getBuffer();
        
        // add_update_del 2 maps to Update, 3 to Del, and any other value to Add; e.g. 0 or 1 both
        // give Add.
        String act = add_update_del == 2? "Update" : add_update_del == 3? "Del" : "Add";
        
        // A null username falls back to contents key 2, the same value later sent as ea.
        if( username == null )
            username = contents.get( 2, "" );
        
        packet.write( "<ccu sid=\"" ).write( session_id ).write( "\" id=\"" ).write( transaction_id ).write( "\" type=\"" ).write( "mail" ).write( "\"" );
        PacketHelpers.writeAttribute( packet, "info", username );
        PacketHelpers.writeAttribute( packet, "act", act );
        packet.write( ">" );
        
        // A Del packet carries only the header; the account fields below are sent for Add and
        // Update.
        if( add_update_del != 3 ){
            PacketHelpers.writeBase64( packet, "an", contents.get( 1, "" ) );
            PacketHelpers.writeText( packet, "ea", contents.get( 2, "" ) );
            PacketHelpers.writeText( packet, "eu", contents.get( 6, "" ) );
            int type = contents.get( 3, 0 );
            String server_type;
            
            // Key 3 picks the server type, and -5 defers to key 23, whose cases 1 and 3 also set
            // key 8 to 1 in the caller's map before il is written from key 8; e.g. key 3 at -5
            // with key 23 at 3 gives st 'imap', with il then reflecting key 8 at 1, and the
            // caller's map stays changed.
            switch( type ){
            case -5:
                type = contents.get( 23, 0 );
                switch( type ){
                    case 1:
                        server_type = "pop";
                        contents.set( 8, 1 );
                        break;
                    case 2:
                        server_type = "imap";
                        break;
                    case 3:
                        server_type = "imap";
                        contents.set( 8, 1 );
                        break;
                    default:
                        server_type = "pop";
                }
                break;
            case -4:
                server_type = "imapa";
                break;
            case -3:
                server_type = "popa";
                break;
            default:
                // Any other type is read back from key 3 as a string.
                server_type = contents.get( 3, "" );
            }
            PacketHelpers.writeText( packet, "st", server_type );
            PacketHelpers.writeText( packet, "ip", contents.get( 4, "" ) );
            PacketHelpers.writeText( packet, "is", contents.get( 5, "" ) );
            packet.write("<ep pc=\"");
            // ep carries key 7 and pw key 13, raw with no escaping; their pc attributes come from
            // keys 18 and 19.
            packet.write(String.valueOf(contents.get(18, 0L)));
            packet.write("\">");
            packet.write(contents.get(7, ""));
            packet.write("</ep>");
            PacketHelpers.writeText(packet, "il", contents.get( 8, "" ) );
            PacketHelpers.writeText(packet, "ss", contents.get( 9, "" ) );
            PacketHelpers.writeText(packet, "sa", contents.get( 10, "" ) );
            PacketHelpers.writeText(packet, "sp", contents.get( 11, "" ) );
            PacketHelpers.writeText(packet, "su", contents.get( 12, "" ) );
            packet.write("<pw pc=\"");
            packet.write(String.valueOf(contents.get(19, 0L)));
            packet.write("\">");
            packet.write(contents.get(13, ""));
            packet.write("</pw>");
            PacketHelpers.writeText(packet, "sl", contents.get( 14, "" ) );
            PacketHelpers.writeText(packet, "as", contents.get( 15, "" ) );
            PacketHelpers.writeText(packet, "ds", contents.get( 16, "" ) );
            PacketHelpers.writeText(packet, "sd", contents.get( 17, "" ) );
        }
        
        packet.write( "</ccu>" );
        
        return packet;
    }
    
    /**
     * Actions 1 to 5 map to read, unread, del, spam and save; any other value returns null before
     * a buffer is taken, so callers must check for null.
     */
    public static ByteBuffer create_csu( String session_id, String transaction_id, int action, int folder_type, String items ){
        String act;
        
        switch( action ){
            case 1:
                act = "read";
                break;
            case 2:
                act = "unread";
                break;
            case 3:
                act = "del";
                break;
            case 4:
                act = "spam";
                break;
            case 5:
                act = "save";
                break;
            default:
                return null;        
        }
        ByteBuffer buffer = getBuffer()
            .write( "<csu" );
        
        PacketHelpers.writeAttribute( buffer, "sid", session_id );
        PacketHelpers.writeAttribute( buffer, "id", transaction_id );
        buffer.write( "><item" );
        PacketHelpers.writeAttribute( buffer, "type", PushMessageHelper.folderToType( folder_type ) );
        PacketHelpers.writeAttribute( buffer, "act", act );
        buffer.write( ">" );
        // skip the first character
        items = items.substring( 1 );
        
        buffer.write( items ).write( "</item></csu>" );
        
        return buffer;
    }
}
