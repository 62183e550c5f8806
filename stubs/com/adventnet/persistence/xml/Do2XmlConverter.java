// Stand-in for the persistence framework's Do2XmlConverter: writes a DataObject as XML, one element per row with its columns as attributes.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

public class Do2XmlConverter
{
    public static void transform(DataObject dataObject, OutputStream out, String rootTag, boolean declaration) throws Exception
    {
        transform(dataObject, out, rootTag, declaration, null, false, null);
    }

    /**
     * Writes &lt;rootTag&gt; with an element per row, named by its table, in table order. With
     * declaration an XML declaration comes first, with a dtd a DOCTYPE naming it, and with
     * writeNulls null columns appear as empty attributes.
     */
    public static void transform(DataObject dataObject, OutputStream out, String rootTag, boolean declaration, String dtd, boolean writeNulls, String encoding) throws Exception
    {
        String charset = encoding == null ? "UTF-8" : encoding;
        Writer w = new OutputStreamWriter(out, charset);
        if (declaration) {
            w.write("<?xml version=\"1.0\" encoding=\"" + charset + "\"?>\n");
        }
        if (dtd != null) {
            w.write("<!DOCTYPE " + rootTag + " SYSTEM \"" + escape(dtd) + "\">\n");
        }
        w.write("<" + rootTag + ">\n");
        if (dataObject != null) {
            for (String table : dataObject.getTableNames()) {
                Iterator it = dataObject.getRows(table);
                while (it.hasNext()) {
                    writeRow(w, (Row) it.next(), writeNulls);
                }
            }
        }
        w.write("</" + rootTag + ">\n");
        w.flush();
    }

    private static void writeRow(Writer w, Row row, boolean writeNulls) throws IOException
    {
        w.write("  <" + row.getTableName());
        for (String col : row.getColumns()) {
            Object v = row.get(col);
            if (v != null || writeNulls) {
                w.write(" " + col + "=\"" + (v == null ? "" : escape(v.toString())) + "\"");
            }
        }
        w.write("/>\n");
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
    }
}
