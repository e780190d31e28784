package com.fentabex.pushclient.struct;

import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.Persistable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One mail address with its display name.
 */
public class RecipientInfo implements Persistable
{
    public String name;
    public String email;

    public RecipientInfo() { }

    public RecipientInfo(String name, String email)
    {
        this.name = name;
        this.email = email;
    }

    /**
     * Parses an RFC 822 style list ("Name" <a@b>, Name <a@b>, a@b; separated by ',' or ';').
     * With validate, an entry that is no address throws; with unique, a repeated address is
     * dropped. The exception carries what was parsed before the fault.
     */
    public static RecipientInfo[] parse(String list, boolean validate, boolean unique) throws AddressException
    {
        FastList out = new FastList(4);
        StringBuffer token = new StringBuffer();
        boolean quoted = false;
        int angle = 0;
        for (int i = 0; i <= list.length(); i++) {
            char c = i < list.length() ? list.charAt(i) : ',';
            if (c == '"') quoted = !quoted;
            else if (!quoted && c == '<') angle++;
            else if (!quoted && c == '>') angle--;
            if (quoted || angle > 0 || (c != ',' && c != ';')) {
                token.append(c);
                continue;
            }
            if (angle < 0 || (i == list.length() && token.length() > 0 && quoted))
                throw new AddressException(toArray(out));
            String text = token.toString().trim();
            token.setLength(0);
            if (text.length() == 0) continue;
            RecipientInfo info = parseOne(text);
            if (info == null || (validate && !valid(info.email)))
                throw new AddressException(toArray(out));
            if (unique && out.contains(info)) continue;
            out.addElement(info);
        }
        if (quoted || angle != 0) throw new AddressException(toArray(out));
        return toArray(out);
    }

    private static RecipientInfo parseOne(String text)
    {
        int open = text.lastIndexOf('<');
        if (open < 0) return new RecipientInfo("", text);
        int close = text.indexOf('>', open);
        if (close < 0) return null;
        String name = text.substring(0, open).trim();
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
            name = name.substring(1, name.length() - 1);
        return new RecipientInfo(name, text.substring(open + 1, close).trim());
    }

    private static boolean valid(String email)
    {
        int at = email.indexOf('@');
        return at > 0 && at == email.lastIndexOf('@') && email.indexOf('.', at) > at + 1
            && !email.endsWith(".") && email.indexOf(' ') < 0;
    }

    private static RecipientInfo[] toArray(FastList list)
    {
        RecipientInfo[] out = new RecipientInfo[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = (RecipientInfo) list.elementAt(i);
        return out;
    }

    /**
     * "name" <email>, or the bare email when there is no name; parses back to the same recipient.
     */
    public String get_display()
    {
        return System2.not_empty(name) ? "\"" + name + "\" <" + email + ">" : email;
    }

    public boolean equals(Object o)
    {
        return o instanceof RecipientInfo && email != null && email.equalsIgnoreCase(((RecipientInfo) o).email);
    }

    public int hashCode()
    {
        return email == null ? 0 : email.toLowerCase().hashCode();
    }

    public void readObject(DataInputStream in) throws IOException
    {
        name = in.readUTF();
        email = in.readUTF();
    }

    public void writeObject(DataOutputStream out) throws IOException
    {
        out.writeUTF(name == null ? "" : name);
        out.writeUTF(email == null ? "" : email);
    }
}
