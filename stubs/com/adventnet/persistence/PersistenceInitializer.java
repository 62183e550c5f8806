// Stand-in for the persistence framework's PersistenceInitializer: start-up facts about the database and the loading of error codes.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PersistenceInitializer
{
    /** True when this start found an empty database (the schema was created now). */
    public static boolean isColdStart() throws Exception
    {
        return RelationalAPI.getInstance().isColdStart();
    }

    /**
     * Loads an error-code file: every element with a numeric "code" attribute becomes an entry of
     * the map named by its tag, with its "name" and "message" attributes.
     */
    public static void loadErrorCodes(String fileName) throws Exception
    {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (e.getAttribute("code").matches("-?\\d+")) {
                int code = Integer.parseInt(e.getAttribute("code"));
                ErrorCodes.getErrorCodeMap(e.getTagName()).put(code, new ErrorCodes.AdventNetErrorCode(code, e.getAttribute("name"), e.getAttribute("message")));
            }
        }
    }

    /** "DBName" is the database product of the JDBC URL (h2); other keys are read from the system properties. */
    public static String getConfigurationValue(String key) throws Exception
    {
        if ("DBName".equals(key)) {
            try (java.sql.Connection con = RelationalAPI.getInstance().getConnection()) {
                return con.getMetaData().getDatabaseProductName().toLowerCase();
            }
        }
        return System.getProperty(key);
    }

    public static String getDBParamsFilePath()
    {
        return System.getProperty("sd.db.params", "conf" + File.separator + "database_params.conf");
    }

    /** The database parameters in the file; empty when there is no such file. */
    public static Properties getDBProps(String fileName) throws Exception
    {
        Properties props = new Properties();
        if (new File(fileName).isFile()) {
            try (InputStream in = new FileInputStream(fileName)) {
                props.load(in);
            }
        }
        return props;
    }
}
