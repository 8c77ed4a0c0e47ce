/*
 * Base for handlers that read one category of a backup XML file. Subclasses implement
 * startElementBase and endElementBase for element start and end events, and they can convert
 * element text with the lenient number parsers here.
 */
package jp.zalrevan.alarmclock.tokiko.backup;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class CategoryBase {

    private static final String LOG_TAG = "CategoryBase";

    public CategoryBase() {}

    /**
     * Returns 0 and logs an error when str is null, not numeric or out of int range, for example
     * "12a" or "3000000000". A bad value therefore cannot be told apart from a real "0".
     */
    protected int stringToInt( String str ) {
        int ret = 0;
        try {
            ret = Integer.parseInt( str );
        }catch( NumberFormatException e ) {
            Log.e( LOG_TAG, "Can't parse int : " + str );
        }
        return ret;
    }
    
    protected long stringToLong( String str ) {
        long ret = 0L;
        try {
            ret = Long.parseLong( str );
        }catch( NumberFormatException e ) {
            Log.e( LOG_TAG, "Can't parse long : " + str );
        }
        return ret;
    }

    /**
     * END_ELEMENT イベント発生時に呼び出される
     * @param localName   ローカルネーム
     * @throws SAXException 
     */
    public abstract void endElementBase( String localName ) throws SAXException;

    /**
     * START_ELEMENT イベント発生時に呼び出される．
     * @param localName   ローカルネーム
     * @param attributes  アトリビュート
     * @throws SAXException 
     */
    public abstract void startElementBase( String localName, Attributes attributes ) throws SAXException;
}
