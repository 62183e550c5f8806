// Stand-in for the outside library class com.adventnet.persistence.xml.Do2XmlConverter.
package com.adventnet.persistence.xml;

public class Do2XmlConverter
{
}
