/*
 * Holds a typed block of text for an option, either the text and type attribute of an XML node or
 * the contents of a file. File contents are escaped one character at a time for use inside an XML
 * attribute. Both factories return null when there is no text or the file cannot be read, and the
 * type falls back to "rulelist" when none is given.
 */
package com.ti.ccstudio.builddefinitions.generator.internal.model;

import com.ti.ccstudio.builddefinitions.generator.internal.util.XMLUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;

import org.w3c.dom.Node;

public class MetaData
{

    public static final String TYPE__RULELIST = "rulelist";
    public static final String TYPE__CHOICELIST = "choicelist";
    public static final String TYPE__VALUE = "value";

    public final String type;
    public final String data;

    static public MetaData create(Node node)
    {
        String type = extractType(node);
        String data = extractData(node);

        // An element with no text, or with empty text, yields null instead of an object.
        if (data == null)
            return null;
        return new MetaData(type, data);
    }

    static public MetaData create(File file)
    {
        FileReader r = null;
        StringWriter w = new StringWriter();
        try
        {
            // FileReader decodes with the platform default charset.
            r = new FileReader(file);

            int c = -1;
            // Escapes the four characters " & < >, so a"b<c becomes a&quot;b&lt;c; every other
            // character is copied unchanged.
            while ((c = r.read()) != -1)
                switch (c)
                {
                case '"':
                    w.write("&quot;"); //$NON-NLS-1$
                    break;

                case '&':
                    w.write("&amp;"); //$NON-NLS-1$
                    break;

                case '<':
                    w.write("&lt;"); //$NON-NLS-1$
                    break;

                case '>':
                    w.write("&gt;"); //$NON-NLS-1$
                    break;

                default:
                    w.write(c);
                    break;
                }
        }
        catch (Exception e)
        {
            // Any failure while opening or reading gives null; the finally block still closes the
            // reader.
            return null;
        }
        finally
        {
            if (r != null)
            {
                try
                {
                    r.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        // An empty file also yields null, the same as a missing element text in create(Node).
        if (w.getBuffer().length() == 0)
            return null;
        return new MetaData(null, w.toString());
    }

    public MetaData(String type, String data)
    {
        // A null type becomes "rulelist"; the file factory always passes null, so file-based data
        // is always of that type.
        if (type == null)
            type = TYPE__RULELIST;

        this.type = type;
        this.data = data;
    }

    @Override
    public String toString()
    {
        return data;
    }

    private static String extractType(Node node)
    {
        return XMLUtils.getAttribute(node, "type"); //$NON-NLS-1$
    }

    private static String extractData(Node node)
    {
        String text = XMLUtils.getText(node);

        if (text == null)
            return null;
        if (text.length() == 0)
            return null;
        return text;
    }
}
